/*
 * AST node for an ALTER TABLE statement that holds the table and the action subtrees. accept walks
 * the table, then the action, only when the visitor's visit returns true. toString rebuilds the
 * text as "alter table <table> <action>".
 */
package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAlterTableStatement;
import dbedit.parser.ast.IAst;

public class AlterTableStatement extends Expression implements IAlterTableStatement
{
	public Ast table, action;
	
	public AlterTableStatement(Ast table, Ast action)
	{
		this.table = table;
		this.action = action;
	}
	
	/* (non-Javadoc)
	 * @see dbedit.parser.ast.IAlterTableStatement#getTable()
	 */
	public IAst getTable()
	{
		return table;
	}

	/* (non-Javadoc)
	 * @see dbedit.parser.ast.IAlterTableStatement#getAction()
	 */
	public IAst getAction()
	{
		return action;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(table, visitor);
			acceptSingle(action, visitor);
		}
		// endVisit runs even when visit returned false, so each visit call is paired with an end
		// call.
		visitor.endVisit(this);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer("alter table ");
		sb.append(table);
		sb.append(' ');
		sb.append(action);
		
		return sb.toString();
	}
}
