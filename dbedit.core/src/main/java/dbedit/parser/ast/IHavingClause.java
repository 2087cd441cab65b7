package dbedit.parser.ast;

/** Represents a 'having' clause of a sql statement.*/
public interface IHavingClause extends IExpression {
    /**
     * Same shape as IWhereClause: a single search condition subtree.
     */
    IAst getSearchCondition();
}
