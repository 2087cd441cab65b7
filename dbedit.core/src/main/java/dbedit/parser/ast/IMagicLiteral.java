package dbedit.parser.ast;

/** Represents magic literal in sql statements.*/
public interface IMagicLiteral extends IExpression {
    /**
     * Sequential codes, not bits: 3 equals 1 | 2, so compare with == rather than masks.
     */
    final static int NULL = 1;
    final static int TRUE = 2;
    final static int FALSE = 3;
    
    int getType();
}
