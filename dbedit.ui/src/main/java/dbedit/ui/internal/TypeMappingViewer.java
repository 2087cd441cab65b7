package dbedit.ui.internal;

import dbedit.core.IColumn;
import dbedit.core.IDbElement;
import dbedit.core.IType;
import dbedit.internal.core.CoreUtilities;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.table.CellEditorDescriptor;
import dbedit.ui.editor.table.ICellEditor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * A viewer for type mappings.
 * It is input aware for IDbElements and selection aware for
 * IType and IColumn.
 */
public class TypeMappingViewer extends ContentViewer implements Listener {
      
   private Label fDescLabel;
   
   private Composite fControl;
   private Combo fJDBCName;
   private Label fChangeIndicator;
   private Combo fEditors;
   private Button fConfigure;
   
   /**
    * Per-key working state edited in this viewer. A dataTypeOverride of Integer.MAX_VALUE means no
    * override, and such a value is never written out by createUserDataString.
    */
   public class Cache
   {
      /**
       * Holds the original data type of the associated IType or IColumn.
       */
      int originalDataType;
      
      /**
       * Specifies the data type override. Default is <code>Integer.MAX_VALUE</code>.
       */
      int dataTypeOverride = Integer.MAX_VALUE;
      
      /**
       *  Holds the ID of the associated cell editor. Default value is <code>null</code>.
       */
      String associatedEditor;
      
      /** holds the configuration data for the associated cel editor. */
      String editorConfig;
   }
   
   /**
    * A key used for caching.
    */
   private class Key {
      
      /**
       * The type name.
       */
      String typeName;
      
      /**
       * The column name. May be <code>null</code>.
       */
      String columnName;
      
      /** The data type key. */
      int dataType;
      
      /**
       * Creates a new key.
       * @param typeName a type name
       * @param dataType a data type
       * @param columnName a column name or null for type scoped cache
       */
      Key(String typeName, int dataType, String columnName) {
         this.typeName = typeName;
         this.dataType = dataType;
         this.columnName = columnName;
      }
      
      /**
       * @see Object#equals(Object)
       */
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (!(obj instanceof Key)) {
            return false;
         }
         Key key = (Key) obj;
         
         // Names are compared by reference first, so two null column names are equal. A
         // type-scoped key with a null column never equals a column key of the same type.
         if ((typeName != key.typeName && (typeName == null || !typeName.equals(key.typeName))) || 
             dataType != key.dataType ||
             (columnName != key.columnName && (columnName == null || !columnName.equals(key.columnName)))) {
            return false;
         }
         return true;
      }
      
      /**
       * @see Object#hashCode()
       */
      public int hashCode() {
         // Sums the three parts, so keys that are equal by equals hash alike. A null column name
         // contributes 0.
         return typeName.hashCode() + dataType + (columnName != null ? columnName.hashCode() : 0);
      }

   }
   
   /**
    * A cache for mappings, maps from a Key to Cache.
    */
   private Map fCache = new HashMap();
   
   /**
    * The key of the type or column currently selected in this viewer.
    * May be <code>null</code>, that is no selection.
    */
   private Key fSelection;
   
   /** used to indicate that stored user data is ignored when creating cache entries */
   private boolean fResetToDefaults;
   
   /**
    * Creates a type mapping viewer inside the given parent.
    */
   public TypeMappingViewer(Composite parent) {
      createContents(parent);
   }
   
   /**
    * Creates the contents of the mapping viewer. 
    */
   protected void createContents(Composite parent) {
      
      // Three-column grid. Row one holds the JDBC type, row two the editor with its combo spanning
      // two columns, and the configure button and the description group each span all three.
      fControl = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout(3, false);
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      layout.marginHeight = 0;
      fControl.setLayout(layout);
      fControl.setLayoutData(new GridData(GridData.FILL_BOTH));
      
      /*
       *    Label jdbcName
       *    DropDown jdbcDropDown
       *    Label changeIndicator
       */
      
      Label label = new Label(fControl, SWT.NONE);
      label.setText(SharedMessages.getString("TablePropertyPage.jdbc_label"));    //$NON-NLS-1$
      
      fJDBCName = new Combo(fControl, SWT.BORDER);
      fJDBCName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
      // Items are the type strings known to CoreUtilities. doRefresh finds a data type's item by
      // its type string, and handleEvent turns the selected item back into a number.
      fJDBCName.setItems(CoreUtilities.TYPESTRINGS);
      
      fChangeIndicator = new Label(fControl, SWT.LEFT);
      fChangeIndicator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      /*
       *    Label descLabel;
       *    DropDown editors
       *    Option group: descriptionLabel
       */
      
      label = new Label(fControl, SWT.NONE);
      label.setText(SharedMessages.getString("TablePropertyPage.editor_label")); //$NON-NLS-1$

      fEditors = new Combo(fControl, SWT.DROP_DOWN);
      GridData data = new GridData();
      data.horizontalSpan = 2;
      fEditors.setLayoutData(data);
      
      CellEditorDescriptor[] descriptors = CellEditorDescriptor.getContributedCellEditors();
      
      // The blank first item stands for no editor, so item i + 1 shows descriptors[i].
      // setDescLabel and setEnabled rely on it sitting at index 0. With no descriptors the combo
      // stays empty and no data is set.
      if (descriptors.length > 0) {
         fEditors.add(""); //$NON-NLS-1$
      }
      for (int i = 0; i < descriptors.length; i++) {
         /*
          * The descriptors are stored as the combo's data.
          */
         fEditors.setData(descriptors);
         fEditors.add(descriptors[i].getName());
         
      }
      
      fConfigure = new Button(fControl, SWT.PUSH);
      fConfigure.setText(SharedMessages.getString("TablePropertyPage.configure_text")); //$NON-NLS-1$
      data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
      data.horizontalSpan = 3;
      fConfigure.setLayoutData(data);
      
      Group group = new Group(fControl, SWT.NONE);
      layout = new GridLayout();
      layout.marginHeight = 0;
      group.setLayout(layout);
      data = new GridData(GridData.FILL_BOTH);
      data.horizontalSpan = 3;
      data.heightHint = 30;
      group.setLayoutData(data);
      
      fDescLabel = new Label(group, SWT.WRAP);
      fDescLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
      fDescLabel.setBackground(fControl.getBackground());
      
      fEditors.addListener(SWT.Selection, this);
      fJDBCName.addListener(SWT.Selection, this);
      fConfigure.addListener(SWT.Selection, this);
   }
   
   /**
    * Handles selection changes of the controls and stores them in the cache
    * entry of the current selection.
    */
   public void handleEvent(Event evt) {
      // Without a selection there is no key to store the change under, so the event is dropped.
      if (fSelection == null) {
         return;
      }
      // Keys compare by value, so a newly built selection key finds an earlier entry. An entry is
      // created on the first edit and remembers the unchanged data type.
      Cache entry = (Cache)fCache.get(fSelection);
      if (entry == null) {
         entry = new Cache();
         entry.originalDataType = fSelection.dataType;
         fCache.put(fSelection, entry);
      }
      
      /**
       * Handling cases:
       * Configure was selected, editors or the jdbc combo was selected.
       */
      if (evt.widget == fConfigure) {
         // Configure acts on the editor already associated with the entry. Nothing happens when no
         // descriptor exists for that id or it yields no editor.
         CellEditorDescriptor desc = CellEditorDescriptor.getCellEditorById(entry.associatedEditor);
         if (desc == null) {
            return;
         }
         
         ICellEditor editor = desc.createCellEditor();
         if (editor == null) {
            return;
         }
         
         try {
            // The editor receives the current configuration, and its result replaces it. Anything
            // thrown by the contributed editor is reported and leaves the stored configuration as
            // it was.
            entry.editorConfig = editor.configure(getControl(), entry.editorConfig);
         } catch (Throwable t) {
            // be failure resistant
            DbEditPlugin.handleError(getControl().getShell(), SharedMessages.getString("TablePropertyPage.external_error"), t); //$NON-NLS-1$
         }
      } else if (evt.widget == fJDBCName) {
         // Every pick is stored as an override, even the original type, and refresh then shows the
         // changed marker.
         entry.dataTypeOverride = CoreUtilities.getType(fJDBCName.getItem(fJDBCName.getSelectionIndex()));
      } else if (evt.widget == fEditors) {
         setDescLabel(entry);
      }
   }
   
   private void setDescLabel(Cache entry)
   {
      // the first combo item is the empty entry
      int index = fEditors.getSelectionIndex() - 1;
      // The index is the selected position minus the blank item. It is -1 for the blank item and
      // -2 for no selection, and both clear the label and the association.
      CellEditorDescriptor[] descriptors = (CellEditorDescriptor[])fEditors.getData();
      if (index >=0 && entry != null ) {
          if ( index < descriptors.length) {
              fDescLabel.setText(descriptors[index].getDescription());
              entry.associatedEditor = descriptors[index].getId();
          }
      } else {
         fDescLabel.setText(""); //$NON-NLS-1$
         if (entry!=null) entry.associatedEditor = null;
      }
      
      // When called from doRefresh, this state is replaced by the one refresh sets afterwards.
      setEnabled(entry != null);
   }
   
   /**
    * Refreshes the entire viewer.
    */
   protected void inputChanged(Object input, Object oldInput) {
      refresh();
   }
   
   /**
    * @return StructuredSelection.EMPTY
    */
   public ISelection getSelection() {
      // This viewer never reports a selection; selection only flows in through the typed setters.
      return StructuredSelection.EMPTY;
   }
   
   /**
    * Does nothing.
    */
   public void setSelection(ISelection selection, boolean reveal) {
   }
   
   /**
    * Sets the selection of this mapping viewer to a type.
    * @param type the type to select. May be <code>null</code>.
    */
   public void setSelection(IType type) {
      // A null type leaves the current selection and display unchanged.
      if (type != null)
         doSetSelection(type.getName(), type.getDataType(), null);
   }
   
   /**
    * Sets the selection of this mapping viewer to a column.
    * @param column the column to select or <code>null</code>.
    */
   public void setSelection(IColumn column) {
      if (column != null)
         doSetSelection(column.getTypeName(), column.getDataType(), column.getName());
   }
   
   /**
    * Common selection setter internal.
    * @param name the type name
    * @param sqlType the data type
    * @param columnName the column name or <code>null</code>
    */
   private void doSetSelection(String name, int sqlType, String columnName) {
      // A column key includes the column name, so a column caches apart from its type. Every
      // selection change redraws the controls.
      fSelection = new Key(name, sqlType, columnName);
      refresh();
   }
   
   
   /**
    * @return the control of this viewer which is always valid.
    */
   public Control getControl() {
      return fControl;
   }
   
   /**
    * Gets the mapping information of the specified column
    * out of the cache.
    * @param column the column
    * @return the cache.
    */
   public Cache getWorkinCopy(IColumn column) {
      // Builds the same key a column selection would. The result is null if that column was never
      // edited and no stored user data applied.
      Key key = new Key(column.getTypeName(), column.getDataType(), column.getName());
      return (Cache)fCache.get(key);
   }
   
   /**
    * @see ContentViewer#refresh()
    */
   public void refresh() {
      // doRefresh returns whether the controls may be edited. It runs after setDescLabel inside
      // it, so it decides the final enabled state.
      setEnabled(doRefresh());
   }
   
   private boolean doRefresh() {
      /**
       * Cases to handle:
       * input is null or not IDbElement -> disable whole control
       * otherwise the control is enabled only if there is a selection.
       */
      Object input = getInput();
      if (!(input instanceof IDbElement)) {
         return false;
      }
      IDbElement dbElement = (IDbElement) input;
      Cache entry = getCacheEntry(dbElement);
      
      // set the jdbcname first
      int jdbcIndex = entry != null ? fJDBCName.indexOf(CoreUtilities.getTypeString(entry.dataTypeOverride)) : -1;
      if (jdbcIndex != -1) {
         fJDBCName.select(jdbcIndex);
         fChangeIndicator.setText("changed"); //$NON-NLS-1$
      } else {
         if (fSelection != null) {
            fJDBCName.setText(CoreUtilities.getTypeString(fSelection.dataType));
         }
         fChangeIndicator.setText(""); //$NON-NLS-1$
      }
      
      // Cleared first so an editor chosen for a previous selection does not stay selected.
      fEditors.deselectAll();
      
      CellEditorDescriptor descriptor = entry != null ? CellEditorDescriptor.getCellEditorById(entry.associatedEditor) : null;
      if (descriptor != null) {
         int editorIndex = fEditors.indexOf(descriptor.getName());
         if (editorIndex >= 0 && editorIndex < fEditors.getItemCount()) {
            fEditors.select(editorIndex);
         }
      }
      // If the stored editor id has no contributed descriptor, nothing is selected and this call
      // clears the entry's association.
      setDescLabel(entry);
      
      if (fSelection != null) {
         return true;
      }
      return false;
   }
   
   /**
    * Enables the combos; the configure button is enabled only if an editor is selected.
    */
   protected void setEnabled(boolean enabled) {
      
      fJDBCName.setEnabled(enabled);
      fEditors.setEnabled(enabled);
      // Configure also follows the editor combo. Index 0 is the blank item, so it is enabled just
      // when the control is enabled and a real editor is selected.
      fConfigure.setEnabled(enabled && fEditors.getSelectionIndex() > 0);
   }
   
   /**
    * Writes all cached values into the output args.
    *
    * @param dtOverrideValue gets the formatted string as appears to the user for data type overrides
    * @param assEditorValue gets the formatted string as appears to the user for the associated editor
    * @param editorConfigValue gets the formatted string as appears to the user for the editor configuration
    */
   public void createUserDataString(StringBuffer dtOverrideValue, StringBuffer assEditorValue, StringBuffer editorConfigValue) {
      // Each output collects one comma-separated list over all cached keys.
      Iterator it = fCache.keySet().iterator();
      while(it.hasNext()) {
         Key key = (Key)it.next();
         Cache cache = (Cache)fCache.get(key);
         if (cache == null) {
            continue;
         }
         
         if (cache.dataTypeOverride != Integer.MAX_VALUE) {
            appendValue(dtOverrideValue, key, Integer.toString(cache.dataTypeOverride));
         }
         
         appendValue(assEditorValue, key, cache.associatedEditor);
         appendValue(editorConfigValue, key, cache.editorConfig);
      }
   }
   
   private void appendValue(StringBuffer sb, Key key, String value) {
      if (value == null) {
         return;
      }
      if (sb.length() > 0) {
         sb.append(','); //$NON-NLS-1$
      }
      // Type-scoped values get a typeName(dataType)= prefix. For example, VARCHAR with data type
      // 12 and override 1 gives VARCHAR(12)=1. Column-scoped values are written bare.
      if (key.columnName == null) {
         sb.append(key.typeName);
         sb.append('(');
         sb.append(key.dataType);
         sb.append(')');
         sb.append('=');
      }
      sb.append(value);
   }
   
   /**
    * Retrieves the user data value for this selection.
    * <pre>
    *    A) try to retrieve the cache element
    *    B) not found? Create a new cache element
    *    C) analyze the user data string for better results
    * </pre>
    */
   private Cache getCacheEntry(IDbElement dbElement) {
      
      if (fSelection == null) {
         return null;
      }
      
      // Only non-null entries are cached, so a key without stored user data is read again on each
      // refresh until it is edited.
      Cache entry = (Cache)fCache.get(fSelection);
      if (entry == null) {
         entry = createCacheEntry(dbElement, fSelection);
         if (entry != null) {
            fCache.put(fSelection, entry);
         }
      }
      return entry;
   }
   
   /**
    * Reads the user data stored in the system.
    */
   private Cache createCacheEntry(IDbElement dbElement, Key key) {
      // After resetToDefaults, stored user data never produces an entry.
      if (fResetToDefaults) {
         return null;
      }
      
      Object dtOverrideValue = dbElement.getUserData(516);
      
      Object assEditorValue = dbElement.getUserData(517);
      
      Object editorConfigValue = dbElement.getUserData(518);
      
      /* Drop the values which do not concern the key. */
      if (dtOverrideValue instanceof Number) {
         // A numeric override is turned into text so it goes through the same matching as the
         // other values.
         dtOverrideValue = Integer.toString(((Number)dtOverrideValue).intValue());
      }
      
      // For a type key, a value is kept only if it names typeName(dataType). For a column key,
      // matches always returns true.
      if (!matches(key, (String)dtOverrideValue)) {
         dtOverrideValue = null;
      }
      
      if (!matches(key, (String)assEditorValue)) {
         assEditorValue = null;
      }
      
      if (!matches(key, (String)editorConfigValue)) {
         editorConfigValue = null;
      }
      
      // Column keys pass a null type name to parseUserData.
      String typeName = key.columnName == null ? key.typeName : null;
      int dataType = key.dataType; 
      
      int dtOverrideNumber = Integer.MAX_VALUE;
      if (dtOverrideValue instanceof String) {
         String value = CoreUtilities.parseUserData((String)dtOverrideValue, typeName, dataType);
         if (value != null) {
            try {
               dtOverrideNumber = Integer.parseInt(value);
            } catch (NumberFormatException e) {
               // An unparsable override is logged and treated as no override.
               DbEditPlugin.logError("Irregular user data type override value", e); //$NON-NLS-1$
            }
         }
      }
      
      String editorValue = null;
      if (assEditorValue instanceof String) {
         editorValue = CoreUtilities.parseUserData((String)assEditorValue, typeName, dataType);
      }
      
      String configValue = null;
      if (editorConfigValue instanceof String) {
         configValue = CoreUtilities.parseUserData((String)editorConfigValue, typeName, dataType);
      }
      
      // Nothing applies, so no entry is returned and the caller caches nothing.
      if (dtOverrideNumber == Integer.MAX_VALUE &&
          editorValue == null &&
          configValue == null) {
         return null;
      }
      
      Cache entry = new Cache();
      if (dtOverrideNumber != Integer.MAX_VALUE) {
         entry.dataTypeOverride = dtOverrideNumber;
      }
      if (editorValue != null) {
         entry.associatedEditor = editorValue;
      }
      if (configValue != null) {
         entry.editorConfig = configValue;
      }
      return entry;
   }
   
   /**
    * Finds the type name and the data key of the key in the string.
    * @param key the key to find
    * @param unparsedString the comma separated text to parse like typename(0)
    * @return <code>true</code> if the key has a column name or the type name and
    * data type were found
    */
   private boolean matches(Key key, String unparsedString) {
      // Each comma-separated part is split into type name and data type. A missing or non-numeric
      // data type counts as 0.
      String[] values = CoreUtilities.parseString(unparsedString, ","); //$NON-NLS-1$

      for (int i = 0; i < values.length; i++) {
         String[] keys = CoreUtilities.parseDataTypeKey(values[i]);

         String typeString = keys.length > 0 ? keys[0] : null;
         int dataType = 0;
   
         try {
            dataType = Integer.parseInt(keys[1]);
         } catch (Exception e) {
            // nothing
         }

         if (typeString != null && typeString.equals(key.typeName) && dataType == key.dataType) {
            return true;
         }
      }

      if (key.columnName != null) {
         return true;
      }
      return false;
   }
   
   /**
    * Resets all cached data and ignores user data values from now on.
    */
   public void resetToDefaults() {
      // The flag stays set for the life of this viewer, so afterwards only user edits create
      // entries.
      fCache.clear();
      fResetToDefaults = true;
   }
}
