/*
 * Data type node with base type codes 1 to 6.
 */
package dbedit.parser.ast;

/** Represents data type in sql statements.*/
public interface IDataType extends IExpression {
      final static int REAL = 1;
      final static int CHAR = 2;
      final static int INT = 3;
      final static int SMALLINT = 4;
      final static int BIT = 5;
      final static int DECIMAL = 6;
      /**
       * VARYING is 4096, above every base code, so VARYING | CHAR gives 4098.
       */
      final static int VARYING = 1 << 12;

      int getType();
      int getLength();
      int getScale();
}
