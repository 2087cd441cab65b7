package dbedit.internal.parser.ast;

import dbedit.parser.ast.IExpression;

/**
 * Base class of the syntax tree nodes that stand for a SQL expression or statement.
 */
public abstract class Expression extends Ast implements IExpression
{
}
