/*
 * Holds display settings for the table viewer, read once from a preference store in the
 * constructor. As a property listener it then tracks changes to only the null literal and the
 * binary prefix, so the other fields keep their first values.
 */
package dbedit.ui.editor.table;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Display settings of the table viewer, read from the preference store.
 */
public class DisplayOptions implements IPropertyChangeListener {
	
	public boolean fShowRowNumberRuler;
	
	public String fBinaryPrefix;
	public String fNullString;
	
	public boolean fStringAsHex;
	public boolean fBinaryAsHex;
	
	public String fEncoding;
	
	/**
	 * Reads the configuration from the preference store once.
	 */
	public DisplayOptions(IPreferenceStore store) {

		fNullString = store.getString("literal_as_SQL_NULL");
		
		fStringAsHex = store.getBoolean("string_as_hex");
		// The stored flag is inverted: showing binary as string means not showing it as hex.
		fBinaryAsHex = !store.getBoolean("binary_as_string");
		fBinaryPrefix = store.getString("binary_prefix");
		
		fShowRowNumberRuler = store.getBoolean("show_row_ruler");
		
		// When encoding is disabled, the stored encoding name is ignored and
		// EncodingSupport.NO_ENCODING is used.
		fEncoding = (
			store.getBoolean("encoding_enabled") ? 
				store.getString("encoding") :
				EncodingSupport.NO_ENCODING);
	}
	
	/**
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event) {
		String property = event.getProperty();
		if ("literal_as_SQL_NULL".equals(property))
			fNullString = (String)event.getNewValue();
		else if ("binary_prefix".equals(property))
			fBinaryPrefix = (String)event.getNewValue();
	}
}
