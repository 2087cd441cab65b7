package dbedit.parser.ast;

/** Represents a 'where' clause in a sql statement.*/
public interface IWhereClause extends IExpression {
    /**
     * The whole condition is one subtree, however many predicates it joins.
     */
    IAst getSearchCondition();
}
