package dbedit.parser.ast;

/** Represents a function in sql statements.*/
public interface IFunction extends IExpression {
     /**
      * The name is plain text, while the arguments are AST subtrees.
      */
     String getName();
     IAst[] getArguments();
}
