package dbedit.parser.ast;

/** Represents a 'group by' clause in a sql statement.*/
public interface IGroupByClause extends IExpressionList {
}
