package dbedit.parser.ast;

/** Represents a 'select' sql statement.*/
public interface ISelectStatement extends IExpression {
      
      /**
       * Order by sits outside the query expression, so in SQL it applies to the whole result.
       */
      IAst getQueryExpression();

      IOrderByClause getOrderByClause();
}
