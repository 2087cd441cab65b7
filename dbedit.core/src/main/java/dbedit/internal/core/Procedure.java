/*
 * Describes a stored procedure by its catalog, schema, owning database, procedure type and
 * remarks, and reports the nearest enclosing container; catalog or schema may be null, and the
 * name getters then return null.
 */
package dbedit.internal.core;

import dbedit.core.IContainer;
import dbedit.core.IProcedure;

/**
 * Procedure
 */
public class Procedure extends DbElement implements IProcedure {
	protected Database database;

	protected Catalog catalog;

	protected Schema schema;

	protected int procedureType;

	protected String remarks;

	/**
	 * Create a procedure
	 */
	public Procedure(String name, Catalog catalog, Schema schema, int type,
		Database database) {
		// The element's space is taken from the database, or null when no database is given.
		super(name, database != null ? database.space : null);
		this.catalog = catalog;
		this.schema = schema;
		this.procedureType = type;
		this.database = database;
	}

	/**
	 * @see IProcedure#getCatalogName()
	 */
	public String getCatalogName() {
		return catalog != null ? catalog.getName() : null;
	}

	/**
	 * @see IProcedure#getSchemaName()
	 */
	public String getSchemaName() {
		return schema != null ? schema.getName() : null;
	}

	/**
	 * @see IProcedure#getRemarks()
	 */
	public String getRemarks() {
		return remarks;
	}

	/**
	 * @see IProcedure#getProcedureType()
	 */
	public int getProcedureType() {
		return procedureType;
	}

	/**
	 * @see IProcedure#getContainer()
	 */
	public IContainer getContainer() {
		// Picks the innermost non-null owner: schema first, then catalog, then database, so the
		// result is null only when all three are null.
		return schema != null ? schema : (IContainer) (catalog != null
			? catalog : database);
	}

	/**
	 * @see dbedit.internal.core.DbElement#getType()
	 */
	public int getType() {
		return 65536;
	}
}
