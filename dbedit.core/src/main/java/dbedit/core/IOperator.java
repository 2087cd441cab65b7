package dbedit.core;

/**
 * An operator which processes boolean expressions (terms).
 */
public interface IOperator {
	
// CONSTANTS

	/** operator concatenation of terms **/
	public static final int AND = 1;
	/** operator concatenation of terms **/
	public static final int OR = 2;
	
	/** term comparision (binary) (term1 = term2) **/
	public static final int EQ = 3;
	/** term comparision (term1 != term2) **/
	public static final int NE = 4;
	/** term comparision (term1 < term2) **/
	public static final int LT = 5;
	/** term comparision (term1 > term2) **/
	public static final int GT = 6;
	/** term comparision (term1 <= term2) **/
	public static final int LTE = 7;
	/** term comparision (term1 >= term2) **/
	public static final int GTE = 8;
	
	/** term filtering (term1.toString() like term2.toString()) **/
	public static final int LIKE = 9;
	/** term filtering (term1 in (term2[]|subselect())) **/
	public static final int IN = 10;
	/** term filtering (term1 is {null | empty} ) **/
	public static final int IS = 11;
	
// ATTRIBUTES

	/** string-based array of logical and relational operator description. 
			Indices of the operators defined within this interface are suitable to map the operator type values to operator strings. **/
	public static final String [] TYPE_STRING = {"", "and", "or", "=", "!=", "<", ">", "<=", ">=", "like", "in", "is"};

// METHODS

	/**
	 * Determines whether this opertor is unary or not.
	 * @return boolean true if this operator is unary, false otherwise (binary)
	 */
	public boolean isUnary();
	
	/**
	 * Determines whether this operator is binary or not.
	 * @return boolean true if this operator is binary, false otherwise (unary)
	 */
	public boolean isBinary();

	/**
	 * Applies the operator to the supplied arguments and determines the result i.e. performs the operation.
	 * @param term1 the first term
	 * @param term2 the second term
	 * @return Object the result 
	 */
	public Object evaluate(ITerm term1, ITerm term2);
}
