package dbedit.parser.ast;

/** Represents a query expression list of a sql statement.*/
public interface IQueryExpressionList extends IExpressionList {
    /**
     * Bit flags combined in getType. For example, UNION | ALL = 9 for union all.
     */
    int UNION = 1;
    int EXCEPT = 2;
    int INTERSET = 4;
    int ALL = 8;
    int CORRESPONDING = 16;

    IAst getLeftTerm();
    IAst getRightTerm();
    int getType();
}
