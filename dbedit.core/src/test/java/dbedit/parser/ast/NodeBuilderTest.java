/*
 * Builds syntax trees by hand, placing each node at the offsets the parser would give it in the
 * sample SQL text. It then checks the outline Node tree that NodeBuilder.convert makes from them:
 * the root, the node types and labels, and the source positions and lengths. select(start) builds
 * the same query at any offset, so it can also serve as the second operand of a union.
 */
package dbedit.parser.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dbedit.core.dom.Node;
import dbedit.internal.parser.ast.Ast;
import dbedit.internal.parser.ast.Expression;
import dbedit.internal.parser.ast.FromClause;
import dbedit.internal.parser.ast.NumLiteral;
import dbedit.internal.parser.ast.OperatorExpression;
import dbedit.internal.parser.ast.OrderByClause;
import dbedit.internal.parser.ast.QualifiedName;
import dbedit.internal.parser.ast.QueryExpList;
import dbedit.internal.parser.ast.Reference;
import dbedit.internal.parser.ast.SelectClause;
import dbedit.internal.parser.ast.SelectStatement;
import dbedit.internal.parser.ast.TableExpression;
import dbedit.internal.parser.ast.TableReference;
import dbedit.internal.parser.ast.WhereClause;

import org.junit.jupiter.api.Test;

/** The outline tree NodeBuilder makes of syntax trees built as the parser builds them. */
class NodeBuilderTest {

	/**
	 * Sets both offsets and returns the same node, so construction can nest. The end is the offset
	 * of the last character, so length is end minus start plus one.
	 */
	private static <T extends Ast> T at(T ast, int start, int end) {
		ast.sourceStart = start;
		ast.sourceEnd = end;
		return ast;
	}

	/** "select a from t where a = 1" starting at offset start. */
	private static SelectClause select(int start) {
		// Offsets in "select a from t where a = 1": a at 7, from at 9, t at 14, where at 16, the
		// second a at 22 and 1 at 26.
		FromClause from = at(new FromClause(new Ast[] { at(new TableReference(
			at(new QualifiedName(null, null, at(new Reference("t"), start + 14, start + 14)), start + 14, start + 14),
			null, null), start + 14, start + 14) }), start + 9, start + 14);
		WhereClause where = at(new WhereClause(at(new OperatorExpression(at(new Reference("a"), start + 22, start + 22),
			IOperatorExpression.EQ, at(new NumLiteral(1), start + 26, start + 26)), start + 22, start + 26)), start + 16, start + 26);
		TableExpression tableExp = at(new TableExpression(from, new Expression[] { where }), start + 9, start + 26);
		return at(new SelectClause(0, new Ast[] { at(new Reference("a"), start + 7, start + 7) }, tableExp), start, start + 26);
	}

	@Test
	void selectWithOrderByBecomesOneSelectNodeSpanningTheStatement() {
		// select a from t where a = 1 order by a
		SelectClause query = select(0);
		// After the query ends at 26, a space at 27 puts order at 28 and its column a at 37.
		OrderByClause order = at(new OrderByClause(new Ast[] { at(new Reference("a"), 37, 37) }), 28, 37);
		SelectStatement stmt = at(new SelectStatement(query, order), 0, 37);
		assertEquals("select a from t where a = 1 order by a", stmt.toString());

		Node root = new NodeBuilder().convert(stmt);
		assertEquals("Root", root.getValue());
		assertEquals(1, root.getChildren().length);
		Node select = root.getChildren()[0];
		assertEquals(Node.TYPE_SELECT, select.getType());
		assertEquals("select", select.getValue());
		assertEquals(0, select.getSourcePosition());
		// 38 is 37 minus 0 plus one, so the select node covers the order by too, not just the
		// query ending at 26.
		assertEquals(38, select.getSourceLength());
	}

	@Test
	void unionAllHoldsBothSelects() {
		// select a from t where a = 1 union all select a from t where a = 1
		QueryExpList union = at(new QueryExpList(select(0), select(38), IQueryExpressionList.UNION | IQueryExpressionList.ALL, null), 0, 64);
		Node root = new NodeBuilder().convert(new SelectStatement(union));
		Node set = root.getChildren()[0];
		assertEquals("union all", set.getValue());
		assertEquals(2, set.getChildren().length);
		assertEquals(38, set.getChildren()[1].getSourcePosition());
		// 27 is 64 minus 38 plus one.
		assertEquals(27, set.getChildren()[1].getSourceLength());
	}
}
