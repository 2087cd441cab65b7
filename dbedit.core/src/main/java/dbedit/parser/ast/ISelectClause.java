package dbedit.parser.ast;

/** Represents 'select' clause of a sql statement. */
public interface ISelectClause extends IExpression {
      /**
       * DISTINCT and ALL exclude each other in SQL, so these are plain codes.
       */
      final static int DISTINCT = 1;
      final static int ALL = 2;

      int getSetQuantifier();

      IAst[] getSelectList();

      /** Returns the table expression of this select clause.*/
      IAst getTableExpression();

      /** Returns true if this select clause is a sub query. */
      boolean isSubQuery();

      /**
       * Compound bounds are int positions, like the source offsets in IAst.
       */
      int getCompoundStart();

      int getCompoundEnd();
}
