package dbedit.internal.parser.ast;

import dbedit.parser.ast.AstVisitor;
import dbedit.parser.ast.IAst;
import dbedit.parser.ast.IOperatorExpression;

/**
 * A unary (prefix) or binary operation; the operator is one of the IOperatorExpression codes.
 */
public class OperatorExpression extends Expression implements IOperatorExpression
{
	static final String[] OPERATORS = {
		null, "is", "not", "or", "and", "<>", "=", "<", ">", "<=", ">=", "like", "in", "*" };

	public int operator;
	/**
	 * The left operand is null for a unary operation.
	 */
	public Ast leftOperand, rightOperand;

	/**
	 * Creates a unary operation; the operand follows the operator.
	 */
	public OperatorExpression(int operator, Ast operand)
	{
		this(null, operator, operand);
	}

	public OperatorExpression(Ast leftOperand, int operator, Ast rightOperand)
	{
		this.leftOperand = leftOperand;
		this.operator = operator;
		this.rightOperand = rightOperand;
	}

	public int getType()
	{
		return leftOperand == null ? UNARY : BINARY;
	}

	public IAst getLeftOperand()
	{
		return leftOperand;
	}

	public IAst getRightOperand()
	{
		return rightOperand;
	}

	public int getOperator()
	{
		return operator;
	}

	public void accept(AstVisitor visitor)
	{
		if (visitor.visit(this))
		{
			acceptSingle(leftOperand, visitor);
			acceptSingle(rightOperand, visitor);
		}
		visitor.endVisit(this);
	}

	/**
	 * Example: "a = 1", "not b".
	 */
	public String toString()
	{
		String op = operator > 0 && operator < OPERATORS.length ? OPERATORS[operator] : "?";
		if (leftOperand == null)
			return op + " " + rightOperand;
		return leftOperand + " " + op + " " + rightOperand;
	}
}
