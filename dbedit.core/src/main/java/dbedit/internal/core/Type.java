package dbedit.internal.core;

import dbedit.core.IType;

/**
 * A data type.
 * @see dbedit.core.IType
 */
public class Type implements IType
{

    private String name;
    
    private int dataType;

    private int precision;

    private String params;

    private boolean nullable;

    /**
     * Constructs a data type with the given parameters.
     * @param nullable true if the data type allows nulls
     */
    public Type(String name, int dataType, int precision, String createParams,
            boolean nullable)
    {
        // No argument is checked. createParams is kept as params, so getParams returns exactly
        // what was passed, null included.
        this.name = name;
        this.dataType = dataType;
        this.precision = precision;
        this.params = createParams;
        this.nullable = nullable;
    }

    public int getDataType()
    {
        return dataType;
    }

    /* (non-Javadoc)
     * @see dbedit.core.IType#getName()
     */
    public String getName()
    {
        return name;
    
    }

    /**
     * Returns the createParams.
     * @return String
     */
    public String getParams()
    {
        return params;
    }

    /**
     * Returns the precision.
     * @return int
     */
    public int getPrecision()
    {
        return precision;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public String toString()
    {
        // Shows dataType through getTypeString instead of the raw number. Precision, params and
        // nullability are left out.
        return super.toString()+"[name="+name+",type="+
        CoreUtilities.getTypeString(dataType)+
        "]";
    }
}
