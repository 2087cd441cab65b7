package dbedit.parser.ast;

/** Represents a unary or binary operator expression in sql statements.*/
public interface IOperatorExpression extends IExpression {
    /**
     * Sequential operator codes from getOperator, not bit flags.
     */
    int IS = 1;
    int NOT = 2;
    int OR = 3;
    int AND = 4;
    int NE = 5;
    int EQ = 6;
    int LT = 7;
    int GT = 8;
    int LTE = 9;
    int GTE = 10;
    int LIKE = 11;
    int IN = 12;
    int ASTERISK = 13;

    /**
     * UNARY shares the value 1 with IS, so never mix getType and getOperator values.
     */
    int UNARY = 1;
    int BINARY = 2;

    int getType();

    IAst getLeftOperand();

    IAst getRightOperand();

    int getOperator();
}
