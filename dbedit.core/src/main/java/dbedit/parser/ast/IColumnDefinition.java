package dbedit.parser.ast;

/** Definition of the column in a table.*/
public interface IColumnDefinition extends IExpression {
      /**
       * Constraints come back as a single IAst here, not as an array.
       */
      IAst getDataType();
      IAst getColumn();
      IAst getConstraints();
      IAst getDefaultClause();
      IAst getCollation();
}
