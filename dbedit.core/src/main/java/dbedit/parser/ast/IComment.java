/*
 * Comment node; it extends IAst directly, so it is not an IExpression.
 */
package dbedit.parser.ast;

/** Sql comment.*/
public interface IComment extends IAst {
      String getValue();
}
