package dbedit.parser.ast;

/** Represents a 'revoke' sql statement.
 *
 */
public interface IRevokeStatement extends IPrivilegeStatement  {
    
}
