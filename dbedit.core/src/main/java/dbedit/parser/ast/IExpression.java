package dbedit.parser.ast;

/** Interface for an sql expression.*/
public interface IExpression extends IAst {
}
