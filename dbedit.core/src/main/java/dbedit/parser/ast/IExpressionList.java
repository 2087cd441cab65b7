package dbedit.parser.ast;

/** Represents sql expression list.*/
public interface IExpressionList extends IExpression {
      /**
       * Group by, order by and query expression lists all extend this.
       */
      IAst[] getExpressions();
}
