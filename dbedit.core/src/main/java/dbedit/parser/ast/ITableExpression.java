package dbedit.parser.ast;

/** Represents a table expression (from ... clause).*/
public interface ITableExpression extends IExpression {

    /**
     * The clauses after from come back together in one array.
     */
    IFromClause getFromClause();

    IExpression[] getProjectionClauses();
}
