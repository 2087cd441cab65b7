/*
 * Holds one from-clause entry as three child nodes: the table or subquery, an optional correlation
 * name and an optional derived column list. accept walks them in that order only when the
 * visitor's visit returns true, and calls endVisit either way. toString rebuilds the entry as SQL
 * text.
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.ITableReference;

/**
 * A table (or subquery) in a from clause, with its correlation name and derived column list.
 */
public class TableReference extends Expression implements ITableReference
{
	public Ast table, correlation, derivedColumns[];

	public TableReference(Ast table, Ast correlation, Ast[] derivedColumns)
	{
		this.table = table;
		this.correlation = correlation;
		this.derivedColumns = derivedColumns;
	}

	public IAst getTable()
	{
		return table;
	}

	public IAst getCorrelation()
	{
		return correlation;
	}

	public IAst[] getDerivedColumns()
	{
		return derivedColumns;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(table, visitor);
			acceptSingle(correlation, visitor);
			acceptArray(derivedColumns, visitor);
		}
		visitor.endVisit(this);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(table);
		// The correlation and the column list are optional, and null parts are skipped, so a plain
		// table prints as just its name.
		if (correlation != null)
			sb.append(' ').append(correlation);
		if (derivedColumns != null)
			sb.append(" (").append(toListString(derivedColumns, ", ")).append(')');
		return sb.toString();
	}
}
