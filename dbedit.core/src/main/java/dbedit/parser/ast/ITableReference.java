package dbedit.parser.ast;

/** Represents a reference to a table in a sql statement.*/
public interface ITableReference extends IExpression {
      /**
       * Correlation and derived columns name the table and its columns, as in t AS x(a, b).
       */
      IAst getTable();

      IAst getCorrelation();

      IAst[] getDerivedColumns();
}
