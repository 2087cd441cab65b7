package dbedit.parser.ast;

/** Represents numeric literal in sql statements.*/
public interface INumLiteral extends IExpression {
    /**
     * Every number comes back as a double, so integers above 2^53 lose precision.
     */
    double getValue();
}
