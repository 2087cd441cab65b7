/*
 * Converts a parsed SQL syntax tree into a tree of Node objects by walking it as a visitor. A
 * stack holds the current parent. The constructor seeds a root Node. Visits for statements, select
 * clauses, set operations and table definitions create a child of the top Node, record its source
 * range and push it. The matching endVisit pops it, so later siblings attach to the same parent.
 * convert runs the walk and returns the popped top node.
 */
package dbedit.parser.ast;

import dbedit.core.dom.Node;

import java.util.Stack;

public class NodeBuilder extends AstVisitor {
	/**
	 * The top entry is the parent for each new Node; the bottom entry is the root pushed by the
	 * constructor.
	 */
	private Stack stack = new Stack();
	
	public NodeBuilder() {
		stack.push(new Node());
	}
	
	public Node convert(IAst ast) {
		if (ast == null) return null;
		ast.accept(this);
		// When every push during the walk was matched by a pop, this returns the seeded root
		// holding the built tree.
		return pop();
	}
	
	private Node peek() {
		return (Node) stack.peek();
	}
	
	private Node pop() {
		return (Node) stack.pop();
	}
	
	private void push(Node n, IAst ast) {
		// The length counts both ends: start 10 and end 19 give length 10.
		n.setSourcePosition(ast.getSourceStart(), 
				ast.getSourceEnd() - ast.getSourceStart() + 1);
		stack.push(n);
	}

	public boolean visit(IReference node) {
		return super.visit(node);
	}

	public void endVisit(IReference node) {
		
	}

	public boolean visit(IQueryExpressionList node) {
		// The label is built from flag bits; EXCEPT is tested after UNION, so it wins if both are
		// set. For example, UNION plus ALL gives "union all".
		Node parent = peek();
		String text = null;
		// set operation flags: 1 union, 2 except, 8 all, 0x10 corresponding
		if ((node.getType() & IQueryExpressionList.UNION) > 0)
			text = "union"; //$NON-NLS-1$
		if ((node.getType() & IQueryExpressionList.EXCEPT) > 0)
			text = "except"; //$NON-NLS-1$
		if ((node.getType() & IQueryExpressionList.ALL) > 0)
			text += " all"; //$NON-NLS-1$
		if ((node.getType() & IQueryExpressionList.CORRESPONDING) > 0)
			text += " corresponding"; //$NON-NLS-1$
		Node n = new Node(parent, text);
		push(n, node);
		return super.visit(node);
	}

	public void endVisit(IQueryExpressionList node) {
		pop();
	}

	public boolean visit(IOrderByClause node) {
		// No node is pushed here. Instead, the parent's last child is widened to end where the
		// order-by clause ends: a child starting at 5 with the clause ending at 40 gets length 36.
		Node[] children = peek().getChildren();
		if (children != null && children.length > 0) {
			Node child = children[children.length - 1];
			int p = child.getSourcePosition();
			child.setSourcePosition(p, node.getSourceEnd() - p + 1);
		}
		return super.visit(node);
	}

	public boolean visit(ISelectClause node) {
		Node parent = peek();
		String text = "select"; //$NON-NLS-1$
		// Any other quantifier leaves the label as plain "select".
		switch (node.getSetQuantifier()) {
			case ISelectClause.DISTINCT: text += " distinct"; break; //$NON-NLS-1$
			case ISelectClause.ALL: text += " all"; break; //$NON-NLS-1$
		}
		Node n = new Node(parent, Node.TYPE_SELECT, text);
		push(n, node);
		return super.visit(node);
	}

	public void endVisit(ISelectClause node) {
		pop();
	}

	public boolean visit(IFromClause node) {
		// No node is pushed and endVisit does nothing, so the clause's contents attach to the
		// enclosing node.
		return super.visit(node);
	}

	public void endVisit(IFromClause node) {
	
	}

	public boolean visit(IWhereClause node) {
		return super.visit(node);
	}

	public void endVisit(IWhereClause node) {
	
	}

	public boolean visit(IInsertStatement node) {
		Node parent = peek();
		Node n = new Node(parent, Node.TYPE_INSERT, "insert"); //$NON-NLS-1$
		push(n, node);
		return super.visit(node);
	}
	
	public boolean visit(IDeleteStatement node) {
		Node parent = peek();
		Node n = new Node(parent, Node.TYPE_DELETE, "delete"); //$NON-NLS-1$
		push(n, node);
		return super.visit(node);
	}
	
	public boolean visit(IDropStatement node) {
		Node parent = peek();
		Node n = new Node(parent, Node.TYPE_DROP, "drop"); //$NON-NLS-1$ 
		push(n, node);
		return super.visit(node);
	}
	
	public boolean visit(IUpdateStatement node) {
		Node parent = peek();
		Node n = new Node(parent, Node.TYPE_UPDATE, "update"); //$NON-NLS-1$
		push(n, node);
		return super.visit(node);
	}

	public void endVisit(IInsertStatement node) {
		// Each statement endVisit pops the node its visit pushed, restoring the previous parent.
		pop();
	}
	
	public void endVisit(IDeleteStatement node) {
		pop();
	}

	public void endVisit(IDropStatement node) {
		pop();
	}
	
	public void endVisit(IUpdateStatement node) {
		pop();
	}

	public boolean visit(ITableDefinition node) {
		Node parent = peek();
		Node cmt = new Node(parent, Node.TYPE_CREATE, "create table"); //$NON-NLS-1$ 
		push(cmt, node);
		return super.visit(node);
	}

	public void endVisit(ITableDefinition node) {
		pop();
	}

	public boolean visit(IAlterTableStatement node) {
		Node parent = peek();
		Node cmt = new Node(parent, Node.TYPE_ALTER, "alter table"); //$NON-NLS-1$ 
		push(cmt, node);
		return super.visit(node);
	}

	public void endVisit(IAlterTableStatement node) {
		pop();
	}

	public boolean visit(IComment node) {
		Node parent = peek();
		Node cmt = new Node(parent, Node.TYPE_ALTER, "alter table"); //$NON-NLS-1$ 
		push(cmt, node);
		return super.visit(node);
	}

	public void endVisit(IComment node) {
		// This pop balances the push in visit(IComment), keeping later siblings under the right
		// parent.
		pop();
	}
	
}
