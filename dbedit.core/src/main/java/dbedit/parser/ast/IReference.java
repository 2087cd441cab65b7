package dbedit.parser.ast;

/** Represents a reference to a database object in a sql statement.*/
public interface IReference extends IExpression {
}
