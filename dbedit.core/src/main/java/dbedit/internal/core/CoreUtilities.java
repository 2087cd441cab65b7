package dbedit.internal.core;

import dbedit.core.ContentHolder;
import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IDbElement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;

/**
 * Offers several functions in context to the core stuff.
 */
public class CoreUtilities {

    /** The data type constants */
    public static final int[] TYPES = { Types.ARRAY, Types.BIGINT,
            Types.BINARY, Types.BIT, Types.BLOB, Types.BOOLEAN, Types.CHAR,
            Types.CLOB, Types.DATALINK, Types.DATE, Types.DECIMAL,
            Types.DISTINCT, Types.DOUBLE, Types.FLOAT, Types.INTEGER,
            Types.JAVA_OBJECT, Types.LONGVARBINARY, Types.LONGVARCHAR,
            Types.NULL, Types.NUMERIC, Types.OTHER, Types.REAL, Types.REF,
            Types.SMALLINT, Types.STRUCT, Types.TIME, Types.TIMESTAMP,
            Types.TINYINT, Types.VARBINARY, Types.VARCHAR };

    /** Type string constants */
    public static final String[] TYPESTRINGS = { "array", "bigint", "binary",
            "bit", "blob", "boolean", "char", "clob", "datalink", "date",
            "decimal", "distinct", "double", "float", "integer",
            "java_object", "longvarbinary", "longvarchar", "null", "numeric",
            "other", "real", "ref", "smallint", "struct", "time", "timestamp",
            "tinyint", "varbinary", "varchar" };

    /**
     * The class only has static members, so the constructor is private to keep it from being
     * instantiated.
     */
    private CoreUtilities() {
        // Utility class constructor would be private.
    }

    /**
     * Adds an <code>src</code> array of <code>Object</code>s to another
     * array of <code>Object</code>s.
     * 
     * <p>
     * All entries from <code>src</code> get appended.
     * </p>
     * 
     * @param src
     *            the source <code>Object</code> array to append
     * @param dest
     *            the destination <code>Object</code> array to append to
     * @return the new created or the initial <code>Object</code> array with
     *         all <code>Object</code>s from <code>src</code> appended
     */
    public static Object[] addAll(Object[] src, Object[] dest) {
        // A null src returns dest itself, which may also be null. In every other case a new array
        // is returned and neither input is modified.
        if (src == null)
            return dest;

        // Entries of dest come first, then those of src. A dest of length 2 and a src of length 3
        // give a new array of length 5, with src starting at index 2.
        Object[] tmp = new Object[src.length
                + (dest != null ? dest.length : 0)];

        if (dest != null)
            System.arraycopy(dest, 0, tmp, 0, dest.length);

        System.arraycopy(src, 0, tmp, dest != null ? dest.length : 0,
                src.length);

        return tmp;
    }

    /**
     * Creates a uniqe value of type <code>Integer</code>.
     * 
     * @param column
     *            the <code>IColumn</code> to report for
     * @return the last value of the column increased by one, or zero when
     *         the column has no content
     * @throws DataException
     *             On errors
     */
    private static Integer createUniqueInt(IColumn column) throws DataException {
        ContentHolder holder = new ContentHolder();
        column.getContent(holder, null, true, -1, -1, new int[1],
                new boolean[] { true }, 0, false);

        // The holder's status must be checked before its content is read. A failed fetch becomes a
        // DataException carrying the first exception found in the status.
        if (!holder.getStatus().isOK())
            throw new DataException(
                    getExceptionFromStatus(holder.getStatus()));

        Object[][] entries = holder.getContent();

        // Only the first value of the last returned row is used, and it must be a Number. A last
        // value of 41 yields 42, and no rows yield 0.
        return new Integer((entries.length > 0) ? ((Number) entries[entries.length - 1][0])
                .intValue() + 1
                : 0);
    }

    /**
     * Creates a uniqe value of type <code>BigDecimal</code>.
     * 
     * @param column
     *            the <code>IColumn</code> to report for
     * @return the last value of the column increased by one, or zero when
     *         the column has no content
     * @throws DataException
     *             On errors
     */
    private static BigDecimal createUniqueDecimal(IColumn column)
            throws DataException {
        ContentHolder holder = new ContentHolder();
        column.getContent(holder, null, true, -1, -1, new int[1],
                new boolean[] { true }, 0, false);

        if (!holder.getStatus().isOK())
            throw new DataException(
                    getExceptionFromStatus(holder.getStatus()));

        Object[][] entries = holder.getContent();

        // The last value is converted to double before the BigDecimal is built. A last value of 41
        // gives 42, and no rows give 0.
        return new BigDecimal(
                ((entries.length > 0) ? ((Number) entries[entries.length - 1][0])
                        .doubleValue() + 1
                        : 0));
    }

    /**
     * Creates a uniqe value of type <code>String</code>.
     * 
     * @param column
     *            the <code>IColumn</code> to report for
     * @return the value following the last value of the column, or an empty
     *         string when the column has no content
     * @throws DataException
     *             On errors
     */
    private static String createUniqueChar(IColumn column) throws DataException {
        ContentHolder holder = new ContentHolder();
        column.getContent(holder, null, true, -1, -1, new int[1],
                new boolean[] { true }, 0, false);

        if (!holder.getStatus().isOK())
            throw new DataException(
                    getExceptionFromStatus(holder.getStatus()));

        Object[][] entries = holder.getContent();

        // No rows give an empty string. Otherwise the first value of the last row is advanced by
        // getNext.
        return entries.length > 0 ? getNext(entries[entries.length - 1][0])
                : "";
    }

    /**
     * Extracts the common <code>Throwable</code> from a multi status.
     * 
     * @param status
     *            the <code>IStatus</code> to determine the
     *            <code>Throwable</code> for
     * @return the <code>Throwable</code> from within the <code>IStatus</code>
     *         or <code>null</code> when non was found
     */
    private static Throwable getExceptionFromStatus(IStatus status) {
        // A plain status yields its own exception. For a multi status only the first child's
        // exception is used, and a multi status without children yields null.
        if (!status.isMultiStatus())
            return status.getException();

        IStatus[] children = status.getChildren();
        return children.length > 0 ? children[0].getException() : null;
    }

    /**
     * Creates the next string by increasing the last character.
     * 
     * @param object
     *            the object to use for conversion
     * @return the string
     */
    private static String getNext(Object object) {
        // A null value has no characters to advance, so the sequence starts at "0".
        if (object == null)
            return "0";

        String string = String.valueOf(object);
        // An empty value has no characters to advance either, so it also starts at "0".
        if (string.length() == 0)
            return "0";

        // Only the last character is raised; earlier characters are never carried into, so "ab1"
        // becomes "ab2". Characters that are neither letters nor digits are passed over, so "a9"
        // becomes "aA" and "Z" becomes "a".
        char next = (char) (string.charAt(string.length() - 1) + 1);

        // next will always be a digit or a char
        while (!Character.isLetter(next) && !Character.isDigit(next))
            next++;

        // The prefix is kept unchanged, so the result has the same length as the input.
        return new StringBuffer().append(string.substring(0, string.length() - 1)).append(next).toString();
    }

    /**
     * Returns a default value for a <code>Column</code>.
     * 
     * <p>
     * At first, it is tried to use the database's default value as
     * suggestion.<br>
     * If that fails, the method tries to detect the column's data type.<br>
     * Then a proper, zero value is returned however, with some sorts of
     * modifications depending on the kind of the column e.g. Primary Key /
     * Unique / Default.
     * </p>
     * 
     * @param column
     *            the <code>Column</code> to detect the default value for
     * @return a default value for <code>column</code>
     * @throws DataException
     *             On errors
     */
    public static Object getDefaultValue(IColumn column) throws DataException {
        // A non-empty database default always wins and is returned as a String, whatever the
        // column type.
        String defValue = column.getDefaultValue();
        // Quotes are stripped only when both the first and the last character are single quotes.
        // "'abc'" becomes "abc", while "'abc" stays as it is.
        if (defValue != null && defValue.length() > 0) {
            // try and strip out leading and ending single quotes.
            if (defValue.charAt(0) == '\''
                    && defValue.charAt(defValue.length() - 1) == '\'')
                defValue = defValue.substring(1, defValue.length() - 1);
            return defValue;
        }

        try {
            // User data under key 516 on the column or any of its containers overrides the
            // column's own data type. Integer.MAX_VALUE means no usable entry was found.
            int dataType = CoreUtilities.getIntUserData(column, 516);
            if (dataType == Integer.MAX_VALUE)
                dataType = column.getDataType();

            // detect the column's data type
            switch (dataType) {
                // java.lang.Double
                case Types.REAL:
                // Key and unique columns get a random value in [0, 1) instead of zero.
                case Types.DOUBLE: {
                    if (column.isPrimaryKey() || column.isUnique())
                        return new Double(Math.random());
                    else
                        return new Double(0);
                }

                // java.lang.Boolean
                case Types.BIT: {
                    return new Boolean(false);
                }

                // java.lang.Short
                case Types.SMALLINT: {
                    // Math.random() * 32768 is truncated to 0..32767, which stays within the
                    // positive short range.
                    if (column.isPrimaryKey() || column.isUnique())
                        return new Short((short) (Math.random() * 32768));
                    else
                        return new Short((short) 0);
                }

                // java.lang.Byte
                case Types.TINYINT: {
                    // Math.random() * 128 is truncated to 0..127, which stays within the positive
                    // byte range.
                    if (column.isPrimaryKey() || column.isUnique())
                        return new Byte((byte) (Math.random() * 128));
                    else
                        return new Byte((byte) 0);
                }

                // java.lang.Float
                case Types.FLOAT: {
                    if (column.isPrimaryKey() || column.isUnique())
                        return new Float((float) Math.random());
                    else
                        return new Float(0);
                }

                // binary and large object data
                case Types.BINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                case Types.CLOB: {
                    // Key and unique columns get a string of binary digits, so a random value of 5
                    // becomes "101". Other columns get "00".
                    if (column.isPrimaryKey() || column.isUnique())
                        return Long.toBinaryString((long) (Math.random() * 100000));
                    else
                        return "00";
                }

                // java.lang.Integer
                case Types.INTEGER: {
                    // Integer key and unique columns continue from the last value in the column
                    // instead of using a random number.
                    if (column.isPrimaryKey() || column.isUnique())
                        return createUniqueInt(column);
                    else
                        return new Integer(0);
                }

                // java.math.BigDecimal
                case Types.BIGINT:
                case Types.NUMERIC:
                case Types.DECIMAL: {
                    // BIGINT, NUMERIC and DECIMAL all map to BigDecimal. Key and unique columns
                    // continue from the last value in the column.
                    if (column.isPrimaryKey() || column.isUnique())
                        return createUniqueDecimal(column);
                    else
                        return new BigDecimal(0.0);
                }

                // java.sql.Date
                case Types.DATE: {
                    // Date, time and timestamp columns always default to the current time, whether
                    // they are keys or not.
                    return new Date(System.currentTimeMillis());
                }

                // java.sql.Time
                case Types.TIME: {
                    return new java.sql.Time(System.currentTimeMillis());
                }

                // java.sql.Timestamp
                case Types.TIMESTAMP: {
                    return new Timestamp(System.currentTimeMillis());
                }

                // Every other type, including CHAR and VARCHAR, gets a String value below.
                default: {
                    // fall through to default
                }
            }

            // make it a string
            if (column.isPrimaryKey() || column.isUnique())
                return createUniqueChar(column);
            else
                return "0";
        } catch (Exception e) {
            // Every failure, including a DataException from the createUnique methods, is passed to
            // ErrorHandler and then wrapped again with the column in the message.
            ErrorHandler.handle(e);
            throw new DataException(
                    new StringBuffer().append("Couldn't create a default value for ").append(column).toString(), e);
        }
    }

    /**
     * Returns the <code>String</code> representation of the given column
     * type.
     * 
     * @param type
     *            the data type constant
     * @return the <code>String</code> representation of the column's type or
     *         <code>undefined</code> if the type is unknown
     */
    public static String getTypeString(int type) {
        // TYPES and TYPESTRINGS are parallel arrays: entry i of one names entry i of the other.
        // Both must be changed together and kept in the same order.
        for (int i = 0; i < TYPES.length; i++) {
            if (type == TYPES[i])
                return TYPESTRINGS[i];
        }
        return "undefined";
    }

    /**
     * Returns the <code>int</code> representation of the given column
     * type.
     * 
     * @param typeString
     *            the <code>String</code> type
     * @return the <code>int</code> representation of the column's type or
     *         <code>Integer.MAX_VALUE</code> if the type is unknown
     */
    public static int getType(String typeString) {
        // The match is exact and case-sensitive. "integer" gives Types.INTEGER, while "INTEGER" or
        // null gives Integer.MAX_VALUE.
        for (int i = 0; i < TYPESTRINGS.length; i++) {
            if (TYPESTRINGS[i].equals(typeString))
                return TYPES[i];
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Replaces a string with another one.
     * 
     * @param value
     *            the source <code>String</code>
     * @param oldSub
     *            the <code>String</code> to replace
     * @param newSub
     *            the <code>String</code> used for replacing
     * @param fromIndex
     *            the index inside the <code>String</code>
     * @return the new <code>String</code>
     */
    public static String replace(String value, String oldSub, String newSub,
            int fromIndex) {
        // Text before fromIndex is copied unchanged, so replace("a.b.c", ".", "-", 2) gives
        // "a.b-c".
        StringBuffer sb = new StringBuffer();
        int lastEnd = 0;
        int searchFrom = fromIndex;
        int valueLength = value.length();
        int oldLength = oldSub.length();
        // Matches do not overlap because the search resumes after each one, so replacing "aa" in
        // "aaa" gives "ba". oldSub must be non-empty, since the search advances by its length.
        while (searchFrom < valueLength) {
            int index = value.indexOf(oldSub, searchFrom);
            if (index == -1)
                break;
            // A match at index 0 has nothing before it, since lastEnd is still 0 then.
            if (index > 0)
                sb.append(value.substring(lastEnd, index));
            sb.append(newSub);
            searchFrom = index + oldLength;
            lastEnd = searchFrom;
        }
        // Whatever follows the last match is appended, or the whole string when nothing matched.
        sb.append(value.substring(lastEnd));
        return sb.toString();
    }

    /**
     * Tries to find the <code>Statement</code> inside the given
     * <code>ResultSet</code> and closes it.
     * 
     * @param resultSet
     *            the <code>ResultSet</code> to close
     * @throws DataException
     *             If an error occurred when closing <code>resultSet</code>
     */
    public static void closeResultSetAndStatement(ResultSet resultSet)
            throws DataException {
        if (resultSet == null)
            return;

        Statement statement = null;
        try {
            try {
                // The statement is fetched before the result set is closed, because JDBC lets
                // getStatement throw on a closed result set. Any failure here just leaves no
                // statement to close.
                statement = resultSet.getStatement();
            } catch (Throwable e) {
                // No statement present
            }

            resultSet.close();
        } catch (SQLException e) {
            // Only a SQLException from closing the result set reaches the caller.
            throw new DataException(e);
        } finally {
            // The statement is closed even when closing the result set failed. Errors from this
            // close are dropped so they cannot replace the DataException thrown above.
            try {
                if (statement != null)
                    statement.close();
            } catch (SQLException e) {
                // Silently ignored
            } catch (Throwable e) {
                // Whatever thrown is ignored silently
            }
        }
    }

    /**
     * Determines whether the given <code>columnType</code> is 8-/16-/32-/64-
     * bit long integer or not.
     * 
     * @param columnType
     *            the type of the value
     * @return <code>true</code> if it is an integer type
     */
    public static boolean isInteger(int columnType) {
        // DECIMAL counts as an integer type here, whereas NUMERIC counts as floating point in
        // isFloatingPoint.
        switch (columnType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.DECIMAL: {
                return true;
            }

            default: {
                // not an integer type
            }
        }
        return false;
    }

    /**
     * Determines whether the given <code>columnType</code> is a floating
     * point data type.
     * 
     * @param columnType
     *            the type of the value
     * @return <code>true</code> if it is a floatin point type
     */
    public static boolean isFloatingPoint(int columnType) {
        switch (columnType) {
            case Types.NUMERIC:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE: {
                return true;
            }

            default: {
                // not a floating point type
            }
        }
        return false;
    }

    /**
     * Determines whether the given <code>columnType</code> is a date value.
     * 
     * @param columnType
     *            the type of the value
     * @return <code>true</code> if it is a date
     */
    public static boolean isDate(int columnType) {
        switch (columnType) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP: {
                return true;
            }

            default: {
                // not a date
            }
        }
        return false;
    }

    /**
     * Determines whether the given <code>columnType</code> is a character
     * field.
     * 
     * @param columnType
     *            the type of the value
     * @return <code>true</code> if it is a character field
     */
    public static boolean isChar(int columnType) {
        // Only CHAR and VARCHAR count; LONGVARCHAR and CLOB do not.
        switch (columnType) {
            case Types.CHAR:
            case Types.VARCHAR: {
                return true;
            }

            default: {
                // not a character field
            }
        }
        return false;
    }

    /**
     * Determines whether the given <code>columnType</code> is a binary data
     * type.
     * 
     * @param columnType
     *            the type of the value
     * @return <code>true</code> if it is a binary data type
     */
    public static boolean isBinary(int columnType) {
        // VARBINARY and CLOB are not included.
        switch (columnType) {
            case Types.BINARY:
            case Types.BLOB:
            case Types.LONGVARBINARY: {
                return true;
            }

            default: {
                // not a binary data type
            }
        }
        return false;
    }

    /**
     * Determines whether the given <code>string</code> starts with another
     * <code>String</code> called <code>prefix</code>.
     * 
     * <p>
     * In contrary to <code>String</code> there is no difference detected
     * between both cases.
     * </p>
     * 
     * @param string
     *            the source <code>String</code>
     * @param prefix
     *            the prefix
     * @return <code>true</code> if the <code>string</code> starts with
     *         <code>prefix</code>
     */
    public static boolean startsWithIgnoreCase(String string, String prefix) {
        // Characters are compared one by one after Character.toLowerCase. An empty prefix always
        // matches. A prefix longer than the string never matches, since the loop stops at the
        // string's end before i reaches prefixLength.
        int i = 0;
        int prefixLength = prefix.length();
        int stringLength = string.length();
        while (i < prefixLength && i < stringLength) {
            if (Character.toLowerCase(string.charAt(i)) != Character.toLowerCase(prefix
                    .charAt(i)))
                break;
            i++;
        }
        if (i == prefixLength)
            return true;
        return false;
    }

    /**
     * Returns the first found object associated from a recursive scan of all
     * <code>IDbElement</code>'s within a parent tree.
     * 
     * <p>
     * This method scans from the given <code>IDbElement</code> up to the root
     * of the implied tree to look for the <code>Object</code> to return.<br>
     * If an <code>Object</code> was found, it is immediately returned and no
     * further scanning is done. If no object could be found, <code>null</code>
     * is returned as such.
     * </p>
     * 
     * @param element
     *            the <code>IDbElement</code> to start the search from
     * @param key
     *            the key to pass for looking up the <code>Object</code>
     * @return the <code>Object</code> or <code>null</code>
     */
    public static Object getRecursiveUserData(IDbElement element, int key) {
        // The walk goes from the element up through its containers until getContainer returns
        // null. The nearest non-null value wins, so a value set on the element hides values set on
        // its containers.
        IDbElement dbElement = element;
        while (dbElement != null) {
            Object data = dbElement.getUserData(key);
            if (data != null)
                return data;
            dbElement = dbElement.getContainer();
        }
        return null;
    }

    /**
     * This method scans through all user data associated with a
     * <code>IColumn</code> for an <code>int</code> value.
     * 
     * <p>
     * An <code>Integer</code> user data is returned as such. A
     * <code>String</code> user data is parsed by
     * {@link #parseUserData(String, String, int)} with the column's type name
     * and data type, and the result is converted to an <code>int</code>.
     * </p>
     * 
     * <p>
     * Precedence is for <code>Integer</code> over whatever <code>String</code>
     * values.
     * </p>
     * 
     * @param column
     *            the column to grab the value from
     * @param key
     *            the key to pass for looking up the <code>Object</code>
     * @return the value as <code>int</code> or <code>Integer.MAX_VALUE</code>
     *         if none could be determined
     */
    public static int getIntUserData(IColumn column, int key) {
        // Integer data is used as it is, and String data is resolved for this column's type and
        // must parse as an int. Any other type, a non-numeric string or no match yields
        // Integer.MAX_VALUE, so a stored Integer.MAX_VALUE reads the same as no value.
        Object data = getRecursiveUserData(column, key);
        if (data instanceof Integer)
            return ((Integer) data).intValue();
        if (data instanceof String) {
            String value = parseUserData((String) data, column.getTypeName(),
                    column.getDataType());
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                // ignore.
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * This method scans through all user data associated with a
     * <code>IColumn</code> for a <code>String</code> value.
     * 
     * <p>
     * A <code>String</code> user data is parsed by
     * {@link #parseUserData(String, String, int)} with the column's type name
     * and data type.
     * </p>
     * 
     * @param column
     *            the column to grab the value from
     * @param key
     *            the key to pass for looking up the <code>Object</code>
     * @return the <code>String</code> as such or <code>null</code>
     */
    public static String getStringUserData(IColumn column, int key) {
        // Data stored as an Integer is not converted and gives null here.
        Object data = getRecursiveUserData(column, key);
        if (data instanceof String)
            return parseUserData((String) data, column.getTypeName(), column
                    .getDataType());
        return null;
    }

    /**
     * Parses the given user data <code>String</code> into its internal
     * representations.
     * 
     * <p>
     * The string is split by ',' into entries, each entry by '=' into a key
     * and a value. A key has the form <code>typeName(dataType)</code> or
     * simply <code>typeName</code>. The first entry whose key has no
     * parentheses, or whose type name (ignoring case) and data type match, is
     * taken. Its value is returned, or the key itself if there is no '='.<br>
     * An example can be: <code>int(4)=Integer,OtherValue</code>.
     * </p>
     * 
     * @param string
     *            the <code>String</code> to parse
     * @param defaultDataTypeString
     *            the name of the data type to scan for; if <code>null</code>
     *            the first entry is taken
     * @param defaultDataType
     *            the data type from {@link Types} to scan for
     * @return the entry or <code>null</code> if it is missing
     */
    public static String parseUserData(String string,
            String defaultDataTypeString, int defaultDataType) {
        // Empty entries are dropped by parseString, so "a,,b" has two entries.
        String[] values = parseString(string, ","); //$NON-NLS-1$
        for (int i = 0; i < values.length; i++) {
            // The text before the first '=' is the key and the text after it is the value, so
            // "a=b=c" yields "b".
            String[] pairs = parseString(values[i], "="); //$NON-NLS-1$
            String[] keys = pairs.length > 0 ? parseDataTypeKey(pairs[0])
                    : null;
            String key = keys.length > 0 ? keys[0] : null;
            int dataType = defaultDataType;
            try {
                // Without a parenthesised part keys[1] does not exist, and a non-numeric one fails
                // to parse. Either way dataType stays defaultDataType, so only the name decides.
                dataType = Integer.parseInt(keys[1]);
            } catch (Exception e) {
                // ignore, just make sure, right data type is set.
            }
            // Entries are tried in order and the first match wins, so an entry without parentheses
            // hides any later, more specific entry. With "int(4)=Integer,OtherValue", type name
            // "INT" and data type 4 give "Integer", while "varchar" and 12 give "OtherValue".
            if (defaultDataTypeString == null
                    || keys.length == 1
                    || (dataType == defaultDataType && defaultDataTypeString
                            .equalsIgnoreCase(key)))
                return pairs.length > 1 ? pairs[1] : pairs[0];
        }
        return null;
    }

    /**
     * Creates a <code>String</code> from the given parameters.
     * 
     * <p>
     * The <i>typeName </i> is separated from the <i>(datatype)</i> by an
     * parenthesis pair. The <i>datatype</i> is separated from the value by
     * a <i>=</i> character.<br>
     * An example can be: <code>int(4)=Integer</code>.
     * </p>
     * 
     * @param sb
     *            the <code>StringBuffer</code> to add all stuff to
     * @param typeName
     *            the <code>String</code>-representation of the type
     * @param dataType
     *            the <code>int</code>-representation of the type
     * @param value
     *            the value to assign to the type; nothing is added if it is
     *            <code>null</code>
     * @param withDataType
     *            <code>true</code> if the type info should be added, else
     *            only the value is added. All info is added in one
     *            <code>StringBuffer</code>.
     */
    public static void createDataTypeKey(StringBuffer sb, String typeName,
            int dataType, String value, boolean withDataType) {
        if (value == null)
            return;
        // "int", 4 and "Integer" produce "int(4)=Integer", which parseUserData reads back. No ','
        // is added between entries, and a value containing ',' or '=' is split apart when parsed.
        if (withDataType) {
            sb.append(typeName);
            sb.append('(');
            sb.append(dataType);
            sb.append(')');
            sb.append('=');
        }
        sb.append(value);
    }

    /**
     * Parses the <code>typeString</code> for the <i>&lt;the ugly
     * name></i>(datatype) and returns each stuff in a <code>String</code>
     * <i>pair</i>.
     * 
     * @param string
     *            the actual existing content
     * @return an empty array for <code>null</code>, the string alone if it
     *         has no '(', else the name and the text within the parentheses
     */
    public static String[] parseDataTypeKey(String string) {
        if (string == null)
            return new String[0];

        // Only the first '(' counts, so "int(4)" gives {"int", "4"}. A missing ')' takes the rest,
        // so "int(4" also gives {"int", "4"}. Text after ')' is dropped.
        int index1 = string.indexOf('(');
        if (index1 == -1)
            return new String[] { string };

        int index2 = string.indexOf(')', index1);
        return new String[] {
                string.substring(0, index1),
                (index2 != -1) ? string.substring(index1 + 1, index2) : string
                        .substring(index1 + 1) };
    }

    /**
     * Splits the given <code>string</code> by its tokens defined by the
     * <code>delim</code> parameter.
     * 
     * @param string
     *            the <code>String</code> to parse or <code>null</code>
     * @param delim
     *            the delimiter to use for parsing. It can be any number of
     *            characters to represent the delimiter.
     * @return the array (never <code>null</code>)
     */
    public static String[] parseString(String string, String delim) {
        if (string == null)
            return new String[0];
        // Each character of delim is a separate delimiter and empty tokens are skipped.
        // parseString("a,,b", ",") gives {"a", "b"}, and ",=" splits on either character.
        StringTokenizer st = new StringTokenizer(string, delim);
        String[] result = new String[st.countTokens()];
        for (int i = 0; i < result.length; i++) {
            result[i] = st.nextToken();
        }
        return result;
    }
}
