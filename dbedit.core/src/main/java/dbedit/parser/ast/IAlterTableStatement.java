package dbedit.parser.ast;

/** Represents 'alter table' sql statement.*/
public interface IAlterTableStatement extends IExpression {
      
      /**
       * Both parts are plain IAst, so callers check a node's interface before casting.
       */
      IAst getTable();

      IAst getAction();
}
