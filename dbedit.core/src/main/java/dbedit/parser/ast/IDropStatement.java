/*
 * Drop node; the object kinds 1 to 5 sit below the CASCADE (16) and RESTRICT (32) bits, so TABLE |
 * CASCADE gives 18.
 */
package dbedit.parser.ast;

/** Represents 'drop' sql statement.*/
public interface IDropStatement extends IExpression {
      static final int SCHEMA = 1;
      static final int TABLE = 2;
      static final int VIEW = 3;
      static final int DOMAIN = 4;
      static final int INDEX = 5;

      static final int CASCADE = 16;
      static final int RESTRICT = 32;

      int getType();

      IAst getObject();
}
