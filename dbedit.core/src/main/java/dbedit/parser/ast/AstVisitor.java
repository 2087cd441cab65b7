/*
 * Gives a do-nothing default for every node interface that has its own overload here: each visit
 * returns true and each endVisit returns without effect, so a subclass overrides only the node
 * types it cares about. Because visit and endVisit are overloaded, Java picks the method from the
 * static type of the argument at compile time, so a node's accept must pass itself typed as its
 * own interface to reach the matching pair. Some node interfaces, such as IFunction, IArgument,
 * IGrantStatement and IRevokeStatement, have no overload here.
 */
package dbedit.parser.ast;

/** AST visitor. */
public class AstVisitor {

    /**
     * Each visit overload returns true by default; the flag goes back to the node's accept, which
     * decides how to continue.
     */
    public boolean visit(ISelectStatement node) {
        return true;
    }

    public boolean visit(ISelectClause node) {
        return true;
    }

    public boolean visit(IWhereClause node) {
        return true;
    }

    public boolean visit(IOperatorExpression node) {
        return true;
    }

    public boolean visit(ICharLiteral node) {
        return true;
    }

    public boolean visit(INumLiteral node) {
        return true;
    }

    public boolean visit(IQualifiedName node) {
        return true;
    }

    public boolean visit(IReference node) {
        return true;
    }

    public boolean visit(IReferenceSpec node) {
        return true;
    }

    public boolean visit(IColumnDefinition node) {
        return true;
    }

    public boolean visit(IColumnReference node) {
        return true;
    }

    public boolean visit(IConstraint node) {
        return true;
    }

    public boolean visit(IDataType node) {
        return true;
    }

    public boolean visit(IExpressionList node) {
        return true;
    }

    public boolean visit(IFromClause node) {
        return true;
    }

    /**
     * IGroupByClause extends IExpressionList, so a group-by node passed with the static type
     * IExpressionList would reach visit(IExpressionList) instead of this overload.
     */
    public boolean visit(IGroupByClause node) {
        return true;
    }

    public boolean visit(IHavingClause node) {
        return true;
    }

    public boolean visit(IInsertStatement node) {
        return true;
    }


    public boolean visit(IDeleteStatement node) {
        return true;
    }

    public boolean visit(IDropStatement node) {
        return true;
    }


    public boolean visit(IUpdateStatement node) {
        return true;
    }

    public boolean visit(IJoin node) {
        return true;
    }

    public boolean visit(IMagicLiteral node) {
        return true;
    }

    public boolean visit(IOrderByClause node) {
        return true;
    }

    /**
     * Also a subtype of IExpressionList, like IGroupByClause and IOrderByClause; the static type
     * at the call site picks which overload runs.
     */
    public boolean visit(IQueryExpressionList node) {
        return true;
    }

    public boolean visit(ITableDefinition node) {
        return true;
    }

    public boolean visit(ITableExpression node) {
        return true;
    }

    public boolean visit(ITableReference node) {
        return true;
    }

    public boolean visit(IAlterTableStatement node) {
        return true;
    }

    /**
     * IComment extends IAst directly rather than IExpression, yet it still has its own overload
     * pair here.
     */
    public boolean visit(IComment node) {
        return true;
    }


    /**
     * endVisit overloads have no body and return nothing; an override receives the same node type
     * as the matching visit overload, so state opened in visit can be closed here.
     */
    public void endVisit(ISelectStatement node) {
    }

    public void endVisit(ISelectClause node) {
    }

    public void endVisit(IWhereClause node) {
    }

    public void endVisit(IOperatorExpression node) {
    }

    public void endVisit(ICharLiteral node) {
    }

    public void endVisit(INumLiteral node) {
    }

    public void endVisit(IQualifiedName node) {
    }

    public void endVisit(IReference node) {
    }

    public void endVisit(IReferenceSpec node) {
    }

    public void endVisit(IColumnDefinition node) {
    }

    public void endVisit(IColumnReference node) {
    }

    public void endVisit(IConstraint node) {
    }

    public void endVisit(IDataType node) {
    }

    public void endVisit(IExpressionList node) {
    }

    public void endVisit(IFromClause node) {
    }

    public void endVisit(IGroupByClause node) {
    }

    public void endVisit(IHavingClause node) {
    }

    public void endVisit(IInsertStatement node) {
    }

    public void endVisit(IDeleteStatement node) {
    }

    public void endVisit(IDropStatement node) {
    }

    public void endVisit(IUpdateStatement node) {
    }

    public void endVisit(IJoin node) {
    }

    public void endVisit(IMagicLiteral node) {
    }

    public void endVisit(IOrderByClause node) {
    }

    public void endVisit(IQueryExpressionList node) {
    }

    public void endVisit(ITableDefinition node) {
    }

    public void endVisit(ITableExpression node) {
    }

    public void endVisit(ITableReference node) {
    }

    public void endVisit(IAlterTableStatement node) {
    }

    public void endVisit(IComment node) {
    }
}
