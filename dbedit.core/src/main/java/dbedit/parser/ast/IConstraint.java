/*
 * Constraint node whose type codes are separate bits: 1 to 8 cover deferral timing and 0x100 to
 * 0x800 the constraint kind, so both fit in one int, e.g. UNIQUE | DEFERRABLE = 0x204.
 */
package dbedit.parser.ast;

/** Definition of a constraint in a table.*/
public interface IConstraint extends IExpression {
    final static int INITIALLY_DEFERRABLE = 1;
    final static int INITIALLY_IMMEDIATE = 2;
    final static int DEFERRABLE = 4;
    final static int NOT_DEFERRABLE = 8;

    final static int NOT_NULL = 0x100;
    final static int UNIQUE = 0x200;
    final static int PRIMARY_KEY = 0x400;
    final static int FOREIGN_KEY = 0x800;

    int getType();

    IAst getName();

    IAst getConstraint();

    IAst getCheckCondition();

    IAst[] getValues();

    IAst[] getColumns();

    IAst getReference();
}
