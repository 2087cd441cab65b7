package dbedit.parser.ast;

/** Represents useage of a column in a sql statement.*/
public interface IColumnReference extends IExpression {
      /**
       * getColumnName is typed IReference, while the expression is a plain IAst.
       */
      IAst getValueExpression();
      IReference getColumnName();
      boolean isAlias();
}
