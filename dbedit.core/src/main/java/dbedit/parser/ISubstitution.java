package dbedit.parser;

/**
 * A parameter placeholder <code>${name}</code> or <code>${name,Type}</code> in SQL text.
 */
public interface ISubstitution {

	public String getName();

	/**
	 * Answers whether the placeholder names a type.
	 */
	public boolean isTypeSpecified();

	/**
	 * Returns the SQL type (java.sql.Types) named by the placeholder.
	 */
	public int getSQLType();

	/**
	 * Returns the value to substitute.
	 */
	public Object getValue();

	public void setValue(Object value);
}
