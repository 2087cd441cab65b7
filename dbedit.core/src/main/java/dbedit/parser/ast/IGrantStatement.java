package dbedit.parser.ast;

/** Represents a 'grant' sql statement.*/
public interface IGrantStatement extends IPrivilegeStatement {
};
