package dbedit.parser.ast;

/** Base interface for AST  node.*/
public interface IAst {
    /**
     * Position of this node in the parsed text; accept hands the node to a visitor.
     */
    int getSourceStart();
    int getSourceEnd();
    void accept(AstVisitor visitor);
}
