package dbedit.parser.ast;

/** Represents a 'order by' clause in a sql statement.*/
public interface IOrderByClause extends IExpressionList {
}
