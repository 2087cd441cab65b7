package dbedit.parser.ast;

/** Represents a 'update' sql statement.*/
public interface IUpdateStatement extends IExpression {

      /**
       * Holds a single column and value, not a list of assignments.
       */
      IAst getTable();

      IAst getColumn();

      IAst getValue();

      IAst getCondition();
}
