/*
 * Base for grant and revoke nodes, which share its privilege bits and its grantee accessor.
 */
package dbedit.parser.ast;

/** Abstract interface for privilege definition statements (grant, revoke)
 *
 */
public interface IPrivilegeStatement extends IExpression {
    public static final int RIGHT_ALTER = 1;
    public static final int RIGHT_DELETE = 1 << 1;
    public static final int RIGHT_INDEX = 1 << 2;
    public static final int RIGHT_INSERT = 1 << 3;
    public static final int RIGHT_REFERENCES = 1 << 4;
    public static final int RIGHT_SELECT = 1 << 5;
    public static final int RIGHT_UPDATE = 1 << 6;
    public static final int RIGHT_USAGE = 1 << 7;

    /**
     * RIGHT_ALL ORs all eight bits from 1 to 128, giving 255; a new right added beyond bit 7 must
     * also be added here.
     */
    public static final int RIGHT_ALL =
            RIGHT_ALTER | RIGHT_DELETE | RIGHT_INDEX | RIGHT_INSERT
            | RIGHT_REFERENCES | RIGHT_SELECT | RIGHT_UPDATE
            | RIGHT_USAGE;

    int getPrivilege();
    IAst getGrantee();
}
