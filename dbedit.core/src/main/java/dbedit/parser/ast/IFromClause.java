package dbedit.parser.ast;

/** Represents 'from' clause of a sql statement.*/
public interface IFromClause extends IExpression {

      /**
       * One array entry for each item listed after from.
       */
      IAst[] getTables();

}
