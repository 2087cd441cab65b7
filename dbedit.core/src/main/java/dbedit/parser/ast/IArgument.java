package dbedit.parser.ast;

/** Describes an argument of a sql function or procedure.*/
public interface IArgument extends IExpression {
    /**
     * The only operator constant here, compared against getOperator.
     */
    static final int OPERATOR_OR = 1;

    Object[] getParts();
    Class getType();
    boolean isOptional();
    int getOperator();
}
