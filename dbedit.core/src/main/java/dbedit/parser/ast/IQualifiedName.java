package dbedit.parser.ast;

/** Sql name in a form of <catalog*>.<schema*>.<table>.
 *  @see IReference
 */
public interface IQualifiedName extends IExpression {
      /**
       * The starred catalog and schema parts of the name are optional.
       */
      IAst getCatalogPart();
      IAst getSchemaPart();
      IAst getTablePart();
}
