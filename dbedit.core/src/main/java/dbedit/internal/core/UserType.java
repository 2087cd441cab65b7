package dbedit.internal.core;

import dbedit.core.IContainer;
import dbedit.core.IType;
import dbedit.core.IUserType;

/**
 * A user-defined data type.
 * @see dbedit.core.IUserType
 */
public class UserType extends DbElement implements IUserType
{

    /**
     * This field hides the inherited name. The constructor sets both to the same value, so they
     * stay in step only if both are updated.
     */
    protected String name;
    protected Catalog catalog;
    protected Schema schema;
    protected int dataType;
    protected String className;
    protected String remarks;
    protected IType baseType;

    /**
     * Constructs a user-defined type with the given parameters.
     * @param name the type's name
     * @param catalog the catalog where the type is located
     *  or null
     * @param schema the schema where the type is located
     *  or null
     */
    public UserType(String name, Catalog catalog, Schema schema,
            int dataType, String className)
    {
        // The space comes from the schema first, then the catalog, and is null when neither is
        // given.
        super(name, schema != null ? schema.space :
            (catalog != null ? catalog.space : null));
        this.name = name;
        this.catalog = catalog;
        this.schema = schema;
        this.dataType = dataType;
        this.className = className;
    }

    /**
     * Gets the catalog name of this type.
     * @return catalog's name or null if there is no catalog
     */
    public String getCatalogName()
    {
        return catalog != null ? catalog.name : null;
    }

    /**
     * Gets the schema name of this type.
     * @return type's schema name, or null if there is no schema
     */
    public String getSchemaName()
    {
        return schema != null ? schema.name : null;
    }

    public String getRemarks()
    {
        return remarks;
    }

    public int getDataType()
    {
        return dataType;
    }

    public String getClassName()
    {
        return className;
    }
    
    public IType getBaseType()
    {
        return baseType;
    }
    
    public IContainer getContainer()
    {
        // Schema takes precedence here, as the constructor takes the space from the schema
        // first. The result is null when neither is set.
        return schema != null ? schema : catalog;
    }
    
    public int getType()
    {
        return 131072;
    }
}
