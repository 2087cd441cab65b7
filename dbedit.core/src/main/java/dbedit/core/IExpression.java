package dbedit.core;

/**
 * A condition built by a query builder from two terms and an operator. Being a term itself,
 * it can be nested into further expressions; its value is the condition's SQL text.
 */
public interface IExpression extends ITerm {
}
