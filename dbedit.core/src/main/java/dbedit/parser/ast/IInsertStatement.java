package dbedit.parser.ast;

/** Represents a 'insert' sql statement.*/
public interface IInsertStatement extends IExpression {

      /**
       * Values and a query are the two SQL sources of inserted rows.
       */
      IAst getTable();

      IAst[] getColumns();

      IAst[] getValues();

      IAst getQuery();
}
