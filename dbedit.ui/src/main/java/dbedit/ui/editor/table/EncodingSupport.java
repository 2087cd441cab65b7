package dbedit.ui.editor.table;

import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.Utilities;

import java.io.UnsupportedEncodingException;
import java.sql.Types;

import org.eclipse.swt.widgets.Shell;

/**
 * Functions to deal with editor encoding and hex encoding of binary data.
 */
public class EncodingSupport {
	/**
	 * Indicates that no encoding should be used.
	 */
	public static final String NO_ENCODING= new String(new char[] { '\u00ff'});
	/**
	 * This method converts the given cell value from the view format to the DBMS format (and type).
	 * 
	 * @param value The value the has to be converted. This value can be <code>null</code>.
	 * 
	 * @param dataType The data type delivered by the dbms.
	 * @return The converted value.
	 */
	public static Object convertFromView(final DisplayOptions options, final String value, final int dataType) {
		if (value == null)
			return value;
		switch (dataType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
			case Types.LONGVARCHAR:
				// NO_ENCODING is compared by reference, so only that constant disables encoding.
				// An equal one-character string built elsewhere is treated as an encoding name.
				boolean encodingEnabled= options.fEncoding != NO_ENCODING;
				// Character data passes through unchanged only when it is neither shown as hex nor
				// encoded.
				if (!options.fStringAsHex && !encodingEnabled)
					return value;
				// Hex text is first turned back into bytes. Otherwise the displayed string is
				// taken as bytes in the platform default charset.
				byte buffer[]= options.fStringAsHex ? Utilities.fromBinary(value, options.fBinaryPrefix) : value.getBytes();
				return encodingEnabled ? decode(buffer, options.fEncoding) : new String(buffer);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.BLOB:
			case Types.LONGVARBINARY:
				// Binary columns come back as a byte array only in hex mode. Otherwise the view
				// string is returned as is.
				if (options.fBinaryAsHex)
					return Utilities.fromBinary(value, options.fBinaryPrefix);
		}
		return value;
	}

	/**
	 * 
	 * This method converts the given cell value from the DBMS format to the view format.
	 * 
	 * @param value
	 *            The value that has to be converted.
	 * 
	 * @param options
	 *            The display options that control the conversion.
	 * @return The converted value.
	 */
	public static String convertToView(final Object value, final DisplayOptions options) {
		boolean encodingEnabled= options.fEncoding != NO_ENCODING;
		if (value instanceof byte[]) {
			if (options.fBinaryAsHex)
				return Utilities.toBinary((byte[])value, options.fBinaryPrefix);
			// Without hex, binary data is shown as text in the chosen encoding, or in the platform
			// default.
			return encodingEnabled ? decode((byte[])value, options.fEncoding) : new String((byte[])value);
		} else if (value instanceof String) {
			String string= (String)value;
			if (options.fStringAsHex) {
				return Utilities.toBinary(encodingEnabled ? encode(string, options.fEncoding) : string.getBytes(),
					options.fBinaryPrefix);
			}
			// The string's bytes in the chosen encoding are read back with the platform default
			// charset.
			return encodingEnabled ? new String(encode(string, options.fEncoding)) : string;
		}
		// Any other type, including null, goes through String.valueOf, so null shows as "null".
		return String.valueOf(value);
	}

	private static boolean guessIsUnicode(String str) {
		int max= Math.min(3, str.length());
		for (int i= 0; i < max; i++) {
			if ((str.charAt(0) & 0xFF00) > 0)
				return true;
		}
		return false;
	}

	/**
	 * Checks if an encoding is supported.
	 * @param shell The parent shell to use for displaying error messages.
	 * 
	 * @param encoding The encoding or <code>NO_ENCODING</code>
	 * @return True if the given encoding can be used.
	 */
	public static boolean checkEncodingIsSupported(Shell shell, String encoding) {
		if (NO_ENCODING == encoding)
			return true;
		try {
			// Decoding zero bytes is a cheap probe: an unknown charset name throws
			// UnsupportedEncodingException.
			new String(new byte[0], encoding);
			return true;
		} catch (UnsupportedEncodingException e) {
			DbEditPlugin.handleError(shell, new StringBuffer("The chosen encoding ").append(encoding).append(" is not supported by this platform.").toString(), e); //$NON-NLS-2$ //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Attempts to decode the given byte array with the given charset. If the array cannot be decoded with the given
	 * encoding the platform's default encoding is used.
	 * 
	 * @param buffer
	 *            The buffer with the bytes from the DBMS.
	 * @param encoding
	 *            The encoding that has to be used for decoding.
	 * @return A string that was created from the given byte array using the given encoding or the default encoding if
	 *         the array could not be decoded.
	 */
	public static String decode(byte[] buffer, String encoding) {
		try {
			// An unknown charset name falls back to the default. Bytes that don't fit the charset
			// don't throw; the JDK replaces them.
			return new String(buffer, encoding);
		} catch (UnsupportedEncodingException e) {
			return new String(buffer);
		}
	}

	/**
	 * Attempts to encode the given string with the given encoding and returns the byte array. If the string cannot be
	 * encoded with the given encoding the string will be written to the databas with the default encoding.
	 * 
	 * @param value
	 *            The value that has to be written to the database.
	 * @param encoding
	 *            The encoding that has to be used.
	 * @return A byte array that was created from the given value using the given encoding or the default encoding if
	 *         the value could not be encoded.
	 */
	public static byte[] encode(String value, String encoding) {
		try {
			return value.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			return value.getBytes();
		}
	}

}
