/*
 * Models a name of up to three parts: catalog, schema and table. They are visited in that order
 * when visit returns true, and printed joined by dots.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IQualifiedName;

/**
 * A name with optional catalog and schema parts.
 */
public class QualifiedName extends Expression implements IQualifiedName
{
	public Ast catalog, schema, table;

	public QualifiedName(Ast catalog, Ast schema, Ast table)
	{
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
	}

	public IAst getCatalogPart()
	{
		return catalog;
	}

	public IAst getSchemaPart()
	{
		return schema;
	}

	public IAst getTablePart()
	{
		return table;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(catalog, visitor);
			acceptSingle(schema, visitor);
			acceptSingle(table, visitor);
		}
		visitor.endVisit(this);
	}

	/**
	 * Example: "cat.sch.t", or "t" without catalog and schema.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Each part is printed with its dot only when it is set, so a catalog without a schema
		// gives "cat.t".
		if (catalog != null)
			sb.append(catalog).append('.');
		if (schema != null)
			sb.append(schema).append('.');
		sb.append(table);
		return sb.toString();
	}
}
