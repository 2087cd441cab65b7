package dbedit.parser.ast;

/** Represents 'delete' sql statement.*/
public interface IDeleteStatement extends IExpression {

      /**
       * The where clause is its own subtree, separate from the table.
       */
      IAst getTable();

      IAst getWhereClause();
}
