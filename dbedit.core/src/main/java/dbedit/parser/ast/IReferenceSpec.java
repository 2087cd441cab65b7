/*
 * Foreign-key reference node whose type flags are single bits from 1 to 512, so match and action
 * options can be combined in one int, e.g. DELETE | CASCADE gives 544.
 */
package dbedit.parser.ast;

/** Specification of a foreign key reference.*/
public interface IReferenceSpec extends IExpression {
      static final int PENDANT = 1;
      static final int MATCH = 2;
      static final int PARTIAL = 4;
      static final int FULL = 8;

      static final int UPDATE = 16;
      static final int DELETE = 32;
      static final int NO_ACTION = 64;
      static final int SET_DEFAULT = 128;
      static final int SET_NULL = 256;
      static final int CASCADE = 512;

      int getType();

      IAst getTable();

      IAst[] getColumns();
}
