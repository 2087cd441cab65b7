package dbedit.parser.ast;

/** Represents char-like literal in sql statements.*/
public interface ICharLiteral extends IExpression {
      /**
       * Unlike INumLiteral, the value is kept as text rather than converted.
       */
      String getValue();
}
