package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.ISelectClause;

/**
 * A query specification: select list and table expression.
 */
public class SelectClause extends Expression implements ISelectClause
{
	/**
	 * 0 none, 1 distinct, 2 all.
	 */
	public int setQuantifier;
	public Ast selectList[], tableExpression;
	/**
	 * For a subquery, the source offsets of its opening and closing parentheses.
	 */
	public int compoundStart, compoundEnd;
	/**
	 * True when the query is enclosed in parentheses as a subquery.
	 */
	public boolean subQuery;

	public SelectClause(int setQuantifier, Ast[] selectList, Ast tableExpression)
	{
		this.setQuantifier = setQuantifier;
		this.selectList = selectList;
		this.tableExpression = tableExpression;
	}

	public int getSetQuantifier()
	{
		return setQuantifier;
	}

	public IAst[] getSelectList()
	{
		return selectList;
	}

	public IAst getTableExpression()
	{
		return tableExpression;
	}

	public boolean isSubQuery()
	{
		return subQuery;
	}

	public int getCompoundStart()
	{
		return compoundStart;
	}

	public int getCompoundEnd()
	{
		return compoundEnd;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptArray(selectList, visitor);
			acceptSingle(tableExpression, visitor);
		}
		visitor.endVisit(this);
	}

	/**
	 * Example: "select distinct a, b from t"; a subquery is enclosed in parentheses.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if (subQuery)
			sb.append('(');
		sb.append("select ");
		if (setQuantifier == DISTINCT)
			sb.append("distinct ");
		else if (setQuantifier == ALL)
			sb.append("all ");
		sb.append(toListString(selectList, ", "));
		sb.append(' ');
		sb.append(tableExpression);
		if (subQuery)
			sb.append(')');
		return sb.toString();
	}
}
