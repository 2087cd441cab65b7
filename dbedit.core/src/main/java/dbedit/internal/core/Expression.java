/*
 * Holds a binary expression of two terms and an operator; getValue computes nothing itself but
 * asks the operator to evaluate the left and right operands anew on every call, so no result is
 * cached.
 */
package dbedit.internal.core;

import dbedit.core.IExpression;
import dbedit.core.IOperator;
import dbedit.core.ITerm;

public class Expression implements IExpression {

	private ITerm fLeftOperand;
	private ITerm fRightOperand;
	private IOperator fOperator;

	public Expression(ITerm leftOperand, ITerm rightOperand, IOperator operator) {
		fLeftOperand = leftOperand;
		fRightOperand = rightOperand;
		fOperator = operator;
	}

	public ITerm getLeftOperand() {
		return fLeftOperand;
	}

	public ITerm getRightOperand() {
		return fRightOperand;
	}

	public IOperator getOperator() {
		return fOperator;
	}

	public Object getValue() {
		return fOperator.evaluate(fLeftOperand, fRightOperand);
	}
}
