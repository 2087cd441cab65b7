package dbedit.parser.ast;

/** Represents a table definition clause in a sql statement.*/
public interface ITableDefinition extends IExpression {
    /**
     * Scope and on-commit behaviour are separate bits. For example, GLOBAL | PRESERVE = 9.
     */
    int GLOBAL = 1;
    int LOCAL = 2;

    int DELETE = 4;
    int PRESERVE = 8;

    int getType();

    IAst getTable();

    IAst[] getElements();
}
