package dbedit.internal.parser;

import dbedit.internal.core.CoreUtilities;
import dbedit.parser.ISubstitution;

import java.sql.Types;

/**
 * One placeholder <code>${name}</code> or <code>${name,type}</code> of an SQL statement and the
 * value given for it.
 */
public class Substitution implements ISubstitution {
	private String name;
	private String type;
	private Object value;

	/**
	 * @param name the placeholder's name
	 * @param type the type name after the comma, or null if none was given
	 */
	public Substitution(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public boolean isTypeSpecified() {
		return type != null;
	}

	/**
	 * The java.sql.Types code of the given type name; VARCHAR when no type was given.
	 */
	public int getSQLType() {
		return type != null ? CoreUtilities.getType(type.trim().toLowerCase()) : Types.VARCHAR;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
