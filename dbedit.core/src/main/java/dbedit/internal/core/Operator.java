package dbedit.internal.core;

import dbedit.core.IOperator;
import dbedit.core.ITerm;

/**
 *	Operator
 */
public class Operator implements IOperator{


	private int fType;
	private String fText;


	/**
	 *	Create an Operator
	 */
	public Operator(int type){
		fType = type;
	}

	/**
	 *	Create an Operator
	 */

	public Operator(String operatorText){
		fText = operatorText;
	}

	/**
	 *	@see IOperator#isUnary()
	 */
	public boolean isUnary(){
		return false;
	}

	/**
	 *	@see IOperator#isBinary()
	 */
	public boolean isBinary(){
		return false;
	}



	/**
	 *	Join the values of the given terms with the operator text
	 */
	public Object evaluate(ITerm leftTerm,ITerm rightTerm){
		// A null term is left out, and the operator text appears only between two terms. Values
		// "a" and "b" with "=" give "a = b", while only "a" gives "a".
		return (leftTerm!=null ? String.valueOf(leftTerm.getValue()) : "") +(leftTerm!=null && rightTerm!=null ?" "+getOperatorText()+" " : "")+(rightTerm!=null ? String.valueOf(rightTerm.getValue()) : "");
	}

	private String getOperatorText(){
		// Only an operator built from a type reaches here with fText null. The name from
		// TYPE_STRING is then cached.
		if (fText==null){
			fText = TYPE_STRING[fType];
		}
		return fText;
	}


	public String toString(){
		return getOperatorText();
	}

}
