/*
 * A table cell editor for values stored as Java-serialized objects encoded as text, which lets the
 * user view and edit the object's bean properties in a tree dialog. The text is decoded to bytes,
 * read with a stream that resolves classes through a URL class loader built from a configured
 * classpath, and introspected into a tree of Element maps. On OK, edited strings are converted to
 * the setters' parameter types and written into the object, which is then serialized and encoded
 * back to text. The loader exists only after configure is called with a null parent, so that call
 * must come before any dialog that deserializes.
 */
package dbedit.ui.editor.table.internal;

import dbedit.internal.core.ErrorHandler;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.editor.table.DisplayOptions;
import dbedit.ui.editor.table.ICellEditor;
import dbedit.ui.internal.DialogSettingsHelper;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.internal.Utilities;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeColumn;

public class SerializedValueEditor implements ICellEditor {

	/**
	 * The cell's current content as encoded serialized text; replaced only when the property
	 * dialog closes with OK.
	 */
	private Object fValue;
	/**
	 * Classpath entries parsed from the configuration string; used only to build the URLs for
	 * fLoader.
	 */
	private File[] fClasspath;
	/**
	 * Class loader that ObjectStream and the type selector use to resolve classes; set only by
	 * configure with a null parent.
	 */
	private Loader fLoader;
	/**
	 * Set by deserializeObject when decoding or class loading fails, and read by openDialog right
	 * after the dialog's constructor has run that call.
	 */
	private boolean fReadFailed;
	
	/**
	 * Tree node of the property view: the map holds the children keyed by property name, so a
	 * child with a duplicate name replaces the earlier one. The root has a null name and
	 * descriptor and holds the inspected object itself as its value.
	 */
	private static 
	class Element extends HashMap {
		Element parent;
		String name;
		PropertyDescriptor descriptor;
		Object value; 
		final SerializedValueEditor editor;
		Element(
			SerializedValueEditor editor, 
			String name, 
			PropertyDescriptor descriptor, 
			Object value) 
		{
			this.editor = editor;
			this.name = name;
			this.descriptor = descriptor;
			this.value = value;
		}
	}

	/**
	 * Exposes the Element maps to the tree viewer; getElements delegates to getChildren, so the
	 * root Element is never shown, only its children.
	 */
	private 
	class PropertyContentProvider implements ITreeContentProvider {

		public Object[] getChildren(Object parentElement) {
			return ((Element)parentElement).values().toArray();
		}

		//@see ITreeContentProvider
		public Object getParent(Object element) {
			return ((Element)element).parent;
		}

		public boolean hasChildren(Object element) {
			if (((Element)element).values().size() > 0) 
				return true;
			return false;
		}

		//@see IStructuredContentProvider
		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		//@see IContentProvider
		public void dispose() {			
		}

		//@see IContentProvider
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {			
		}
		
	}

	/**
	 * Fills the Name, Type and Value columns; elements without a descriptor, such as the root,
	 * show empty name and type.
	 */
	private static
	class PropertyLabelProvider 
		extends LabelProvider
		implements ITableLabelProvider 
	{

		final SerializedValueEditor editor;
		PropertyLabelProvider(SerializedValueEditor editor) {
			this.editor = editor;
		}


		public Image getColumnImage(Object element, int columnIndex) {
			return super.getImage(element);
		}

		
		public String getColumnText(Object object, int columnIndex) {
			if (!(object instanceof Element)) 
				return super.getText(object);
			
			Element element = (Element)object;
			
			switch(columnIndex) {
				case 0 : /* name */
					return element.descriptor != null ? 
							element.descriptor.getName() : "";
				case 1 : /* type */	
					return element.descriptor != null ?
							element.descriptor.getPropertyType().getName() : "";
				case 2 :
					// A null value is shown as the text "null", which invokeMethod later turns
					// back into null.
					return String.valueOf(element.value);
				default : 
					return super.getText(object);
			}
		}
	}

	/**
	 * Lets only the Value column be edited; the cell texts are the column property strings "0",
	 * "1" and "2" set on the viewer.
	 */
	private
	class PropertyModifier 
		implements ICellModifier 
	{

		/**
		 * A property string that is not a number maps to -1, which canModify rejects.
		 */
		private int getIndex(String property) {
			try {
				return Integer.parseInt(property);
			} catch (Exception e) {
				return -1;
			}
		}
		
		//@see ICellModifier
		public boolean canModify(Object element, String property) {
			if (getIndex(property) == 2) return true;
			return false;
		}

		
		/**
		 * The editor always starts from the text form, so a null value is edited as the string
		 * "null".
		 */
		public Object getValue(Object element, String property) { 
			return String.valueOf(((Element)element).value);
		}


		public void modify(Object object, String property, Object value) {
			// JFace passes the tree item here, not the element, so the Element is taken from the
			// item's data.
			Element element = (Element)((TreeItem)object).getData();
			// Stores the raw edited string; conversion to the property type happens later in
			// invokeMethod when the dialog's value is read.
			element.value = value;
			((TreeItem)object).setText(2, String.valueOf(value));						
		}
		
	}

	// to resolve the class of an object read from a stream,
	// the stream is linked with a special class loader
	private static 
	class Loader extends URLClassLoader {

		final SerializedValueEditor editor;
		/**
		 * Parent-first delegation of URLClassLoader means classes visible to the given parent win
		 * over same-named classes on the configured paths.
		 */
		public Loader(
			SerializedValueEditor editor,
			URL[] urls, 
			ClassLoader parent) 
		{
			super(urls, parent);
			this.editor = editor;
		}

		/**
		 * Adds new paths to the classloader
		 * Double paths are excluded
		 */
		public void addClasspath(String[] path) {
			for (int i=0; i< path.length; i++) {
				try {
					URL url = new File(path[i]).toURL();
					URL[] urls = this.getURLs();
					int j=0;
					for(; j< urls.length; j++) {
						// URL.sameFile compares the URLs without their reference part, so two
						// spellings of one path that yield the same URL count as a duplicate.
						if (url.sameFile(urls[j])) {
							// error double path
							break;
						}
					}
					// j reaches urls.length only when the inner loop found no match, so only new
					// paths are added.
					if (j== urls.length) this.addURL(url);
				} catch (MalformedURLException e) {
					ErrorHandler.handle(e);
				}
			}        	
		}		
	}

	/**
	 * Modal dialog showing the deserialized object as a three-column property tree, with a button
	 * to replace it by a fresh instance of another type.
	 */
	static
	class PropertyDialog extends Dialog {


		/**
		 * Root Element whose value is the live object being edited; the setters invoked on OK
		 * mutate that object.
		 */
		private Element fWorkingCopy;
		private String fTypeName;
		private TreeViewer fViewer;
		private Label labelType;
		private Button btnType;
		private final static int ID_BTN_SELECT_TYPE = IDialogConstants.CLIENT_ID + 1;
		
		private Map fieldBeanInfoCache;
		final SerializedValueEditor editor;

		public PropertyDialog(
			SerializedValueEditor editor,
			Shell shell, 
			Object value) 
		{
			super(shell);
			this.editor = editor;  
			setShellStyle(getShellStyle() | SWT.RESIZE  | SWT.MAX);
			// Deserializing here sets the owning editor's fReadFailed flag, which openDialog
			// checks right after this constructor returns.
			Object object = editor.deserializeObject(value);
			fWorkingCopy = introspect(object);
			// A null object, from a null cell, the null string or a failed read, leaves fTypeName
			// null and the type label empty.
			if (fWorkingCopy.value != null)
				fTypeName = fWorkingCopy.value.getClass().getName();
		}
		
		// ---------- Configuration
		
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Property Editor");
			
			DialogSettingsHelper.loadBounds(newShell, getClass().getName());
		}
		
		// ---------- Layout
		
		protected Control createDialogArea(Composite parent) {
			Composite control = new Composite(parent, SWT.NONE);
			control.setLayout(new GridLayout(3, false));
			control.setLayoutData(new GridData(GridData.FILL_BOTH));
			
			Label label = new Label(control, SWT.LEFT);
			label.setText("Type:");
			
			labelType = new Label(control, SWT.LEFT);
			labelType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			if (fTypeName != null) labelType.setText(fTypeName);
			
			GridData data = new GridData(GridData.FILL_BOTH);
			data.widthHint = 200;
			data.heightHint = 150;
			data.horizontalSpan = 2;
			
			// The tree uses table-style column layout: three equal weights of 33 split the width
			// between Name, Type and Value.
			fViewer = new TreeViewer(control, SWT.FULL_SELECTION | SWT.BORDER);
			// the elements are maps, the leaves equal empty ones: the viewer finds an edited one by identity
			fViewer.setComparer(new IElementComparer() {
				public boolean equals(Object a, Object b) { return a == b; }
				public int hashCode(Object element) { return System.identityHashCode(element); }
			});
			(new TreeColumn(fViewer.getTree(), SWT.NONE)).setText("Name");
			(new TreeColumn(fViewer.getTree(), SWT.NONE)).setText("Type");
			(new TreeColumn(fViewer.getTree(), SWT.NONE)).setText("Value");
			TableLayout tableLayout = new TableLayout();
			tableLayout.addColumnData(new ColumnWeightData(33));
			tableLayout.addColumnData(new ColumnWeightData(33));
			tableLayout.addColumnData(new ColumnWeightData(33));
			fViewer.getTree().setLayout(tableLayout);
			fViewer.getTree().setHeaderVisible(true);			
			
			fViewer.getControl().setLayoutData(data);
			fViewer.setContentProvider(editor.new PropertyContentProvider());
			fViewer.setLabelProvider(new PropertyLabelProvider(editor));
			
			// These property strings are what PropertyModifier parses; index 2 pairs with the only
			// non-null cell editor below.
			fViewer.setColumnProperties(new String[] { "0", "1", "2" });
			fViewer.setCellModifier(editor.new PropertyModifier());
			fViewer.setCellEditors(
				new CellEditor[] { 
					null, 
					null, 
					new TextCellEditor(fViewer.getTree()) });
						
			// ---------- Set the input
			fViewer.setInput(fWorkingCopy);
			
			Composite compButtons = new Composite(control, SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			compButtons.setLayout(gridLayout);
			compButtons.setLayoutData(new GridData(GridData.FILL_VERTICAL));
			
			btnType = createButton(
				compButtons, 
				ID_BTN_SELECT_TYPE, 
				"Select &Type", 
				false);
			
			return control;			
		}

		/**
		 * Only the type button is handled here; OK and Cancel fall through to the base dialog.
		 */
		protected void buttonPressed(int buttonId) {
			switch(buttonId) {
				case ID_BTN_SELECT_TYPE :
					handleSelectTypePressed();
					break;
				default :
					super.buttonPressed(buttonId);
					break;
			}
		}
	
		// ---------- Dialog Private Implementation
		
		private void handleSelectTypePressed() {
			
			InputDialog dlg = new InputDialog(
				getShell(),
				"Type",
				"Type",
				labelType.getText(),
				null);
				
			// Cancelling the input leaves both the label and the working copy unchanged.
			if (dlg.open() != InputDialog.OK) return;
			
			// The label changes before the class is loaded, so it shows the typed name even when
			// loading fails.
			labelType.setText(dlg.getValue());
			try {
			
				fTypeName = dlg.getValue();
				// Loading goes through the configured loader so types from the classpath entries
				// are found.
				Class type = editor.fLoader.loadClass(fTypeName);
				
				// newInstance needs an accessible no-argument constructor; otherwise the exception
				// is reported and the old working copy stays in the viewer.
				fWorkingCopy = introspect(type.newInstance());
				fViewer.setInput(fWorkingCopy);
				
			} catch (Exception e) {
				DbEditPlugin.handleError(
					getShell(),
					"Cannot set the selected type", 
					e);
			}
		}
		
		protected void okPressed() {
			DialogSettingsHelper.saveBounds(getShell(), getClass().getName());
			super.okPressed();
		}
	
		// ---------- Introspection
	
		public Object getValue() {
			// Writes the edited top-level property values into the object through its setters,
			// then serializes the object back to encoded text.
			return editor.serializeObject(updateObject(fWorkingCopy, fWorkingCopy.value));
		}
		
		/**
		 * Builds the root Element for an object: its direct properties become children, each
		 * carrying its own nested properties.
		 */
		private Element introspect(Object object) {
			// The backtrace array limits nesting to ten levels and records the objects on the
			// current path for cycle detection.
			Object[] backtrace = new Object[10];
			Element[] result = introspect(object, backtrace, 0);
			for(int i=0; i< backtrace.length; i++) backtrace[i] = null;
			Element element = new Element(editor, null, null, object);
			for(int i=0; i< result.length; i++) 
				element.put(result[i].name, result[i]);
			return element;
		}
		
		/**
		 * Returns one Element per readable bean property of the object, recursing into properties
		 * whose types isComplex accepts; size is the current depth and the next free backtrace
		 * slot.
		 */
		private Element[] introspect(
			Object object, 
			Object[] backtrace, 
			int size) 
		{
			// A null object, such as a null property value, has no children.
			if (object == null) return new Element[0];
			// Example: the root is introspected at size 0, so a property at size 10 would be the
			// eleventh level and is cut off with no children.
			if (size >= backtrace.length) {
				return new Element[0];
			}
			// Example: if A holds B and B holds A, A is stored at slot 0, B at slot 1, and A again
			// at slot 2 matches slot 0, so the repeated A gets no children.
			if (isRecursion(object, backtrace, size)) {
				return new Element[0];
			}
			
			
			Class type = object.getClass();
			
			introspectFields(type);
			
			// ---------- 1) 	Get the descriptors
			PropertyDescriptor[] descriptors = null;
			try {
				// Only JavaBeans introspection supplies the properties, so public fields without
				// getters do not appear.
				descriptors = Introspector.getBeanInfo(type).getPropertyDescriptors();
			} catch (IntrospectionException e) {
				return new Element[0];
			}
		
			List result = new ArrayList();		
			
			for(int i=0; i< descriptors.length; i++) {
				PropertyDescriptor descriptor = descriptors[i];
				Class propertyType = descriptor.getPropertyType();
				// Indexed-only properties have a null property type and are skipped.
				if (propertyType == null) continue;
				String name = descriptor.getName();
				// Every object has the getClass-based "class" property; it is left out of the
				// tree.
				if ("class".equals(name)) continue; //$NON-NLS-1$
				
				Object value = null;
				try {
					// A property whose getter throws, or cannot be accessed, is left out of the
					// result entirely.
					value = this.getPropertyValue(descriptor, object);
					Element element = new Element(editor, name, descriptor, value);
					// Primitives, wrappers, strings, dates, numbers, collections and maps become
					// leaves; any other property type is expanded.
					if (isComplex(propertyType)) {
						Element[] children = introspect(value, backtrace, size + 1);
						for(int j=0; j< children.length; j++) {
							children[j].parent = element;
							element.put(children[j].name, children[j]);
						}
					}
					result.add(element);
				} catch (IllegalAccessException e) {
					value = "*CANNOT ACCESS*";
				} catch (InvocationTargetException e) {
					value = new StringBuffer("*CANNOT INVOKE[").
						append(e.getTargetException()).
						append("]*").toString();
					
				}
			}
			return (Element[])result.toArray(new Element[result.size()]);						
		}
		
		/**
		 * Stores the object at slot size, then compares it by identity with the objects on the
		 * path above it; equal but distinct objects are not treated as a cycle.
		 */
		private boolean isRecursion(Object object, Object[] backtrace, int size) {
			backtrace[size] = object;
			Object current = object;
			for(int i=0; i< size; i++) {
				if (current == backtrace[i]) 
					return true;
			}
			return false;
		}

		/**
		 * Decides whether a property type should be expanded into child properties; anything not
		 * listed as a simple type returns true, including arrays and user bean classes.
		 */
		private boolean isComplex(Class type) {
			if (type == boolean.class) return false;
			if (type == byte.class) return false;
			if (type == short.class) return false;
			if (type == char.class) return false;
			if (type == double.class) return false;
			if (type == float.class) return false;
			if (type == int.class) return false;
			if (type == long.class) return false;
			if (type == void.class) return false;
			if (type == Boolean.class) return false;
			if (type == Character.class) return false;
			if (type == Void.class) return false;
			if (type == String.class) return false;
			if (type == null) return false;
						
			// handle dates and numbers
			if (wrapperDate == null) {
				// The reference types are resolved once by name and cached in the static fields
				// below, shared by all dialogs.
				try {
					wrapperDate = Class.forName("java.util.Date"); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}	
			}
			if (wrapperDate.isAssignableFrom(type)) 
				return false;
			
			if (wrapperNumber == null) {
				try {
					wrapperNumber = Class.forName("java.lang.Number"); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				
			}
			if (wrapperNumber.isAssignableFrom(type))
				return false;				

			
			// handle collections and maps
			if (wrapperCollection == null) {
				try {
					wrapperCollection = Class.forName("java.util.Collection"); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}	
			}
			if (wrapperCollection.isAssignableFrom(type)) 
				return false;
			
			if (wrapperMap == null) {
				try {
					wrapperMap = Class.forName("java.util.Map"); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}	
			}
			if (wrapperMap.isAssignableFrom(type))
				return false;			

			return true;			
		}

		/**
		 * Lazily set by isComplex; isAssignableFrom on these also catches subclasses such as
		 * java.sql.Timestamp or BigDecimal.
		 */
		static Class wrapperDate;
		static Class wrapperNumber;
		static Class wrapperCollection;
		static Class wrapperMap;
	
		/**
		 * Reads a property value through its getter; with no getter, a collection, map or array
		 * object is turned into a list of Elements indexed by position or keyed by the key's
		 * string form, and anything else yields null.
		 */
		private 
		Object getPropertyValue(PropertyDescriptor descriptor, Object object) 
			throws InvocationTargetException, IllegalArgumentException, SecurityException, IllegalAccessException 
		{
			// read through the getter if there is one
			Method method = descriptor.getReadMethod();
			// A null argument array to Method.invoke is treated as no arguments, which a getter
			// takes.
			if (method != null) {
				return method.invoke(object, null);
			}
		
			if (object instanceof Collection) {
				List result = new ArrayList();
				Collection collection = (Collection)object;
				int index = 0;
				for(Iterator it = collection.iterator(); it.hasNext();) {
					Object obj = it.next();
					Element element = new Element(
							editor, 
							Integer.toString(index++), 
							descriptor, 
							obj);
    					result.add(element);					
				}
				return result;
			}
			
			if (object instanceof Map) {
				Map map = (Map)object;
				List result = new ArrayList();				
				for(Iterator it = map.keySet().iterator(); it.hasNext();) {
					Object key = it.next();
					Object obj =  map.get(key);
					Element element = new Element(
						editor, 
						String.valueOf(key), 
						descriptor, 
						obj);
					result.add(element);
				}
				return result;
			}
			
			// Array.get boxes primitive elements, so an int array yields Integer values.
			if (object != null && object.getClass().isArray()) {
				List result = new ArrayList();
				int n = Array.getLength(object);
				for(int i=0; i< n; i++) {
					Object obj = Array.get(object, i);
					Element element = new Element(
							editor, 
							Integer.toString(i), 
							descriptor, 
							obj);
					result.add(element);
				}
				return result;
			}
			
			// A property with no getter on an ordinary object reads as null.
			return null;
		}

		private
		PropertyDescriptor[] introspectFields(Class type) {

			if (fieldBeanInfoCache == null)
				fieldBeanInfoCache = new HashMap();
			PropertyDescriptor[] descriptors = 
				(PropertyDescriptor[])fieldBeanInfoCache.get(type);
						
			if (descriptors != null) return descriptors;
			
			/* 2) List fields */
			Field[] fields = type.getFields();	
			descriptors = new PropertyDescriptor[fields.length];
			for(int i=0; i< descriptors.length; i++) {
				try {
					descriptors[i] = new PropertyDescriptor(fields[i].getName(), null, null) {
						public Class getPropertyType() {
							return type;
						}
					};
				} catch (Exception e) {
					continue;
				}
			}
			return descriptors;
		}
		
		// ---------- Value Updating
		
		private Object updateObject(Element workingCopy, Object value) {
			// Only the direct children of the root are written; their own children are shown in
			// the tree but not visited here.
			Element element;
			for(Iterator it = workingCopy.keySet().iterator(); it.hasNext();) {
				String name = (String)it.next();
				element = (Element)workingCopy.get(name);
				
				// The root and any element without a descriptor have no setter to call.
				if (element.descriptor == null) continue;
				invokeMethod(
					element.descriptor.getWriteMethod(), 
					value, 
					element.value);
				
			}
			return value;
		}
		
		/**
		 * Calls a one-argument setter; string input is converted to the parameter type first,
		 * other values are passed as they are.
		 */
		private void invokeMethod(
			Method method, 
			Object object, 
			Object stringValue)
		{
			// Read-only properties have no write method and are left unchanged.
			if (method == null) return;
			// Edited cells hold strings; untouched cells still hold the value the getter returned,
			// which passes through as is.
			String string = stringValue instanceof String ? 
					(String)stringValue : null;
			Object value = string == null ? stringValue : null;
			
			// Setters take one parameter, so its type decides how the string is parsed.
			Class type = method.getParameterTypes()[0];
			
			try {
			// The literal text "null", which the editor shows for a null value, clears the
			// property.
			if ("null".equals(string)) {
				value = null;
			} 
			else if (value == null && string != null) {
                // Example: for an int setter the text "42" becomes Integer 42; "abc" throws
                // NumberFormatException, which is caught below and reported without calling the
                // setter.
                if (int.class.equals(type)) {
                    value = new Integer(string);
                } else if (java.lang.Integer.class.equals(type)) {
					 value = new Integer(string);
                } else if (long.class.equals(type)) {
                    value = new Long(string);
                } else if (java.lang.Long.class.equals(type)) {
					 value = new Long(string);
				} else if (short.class.equals(type)) {
                    value = new Short(string);
                } else if (java.lang.Short.class.equals(type)) {
					 value = new Short(string);					 
                } else if (boolean.class.equals(type)) {
                    // The Boolean string constructor yields true only for "true" in any case, so
                    // "yes" or "1" set false.
                    value = new Boolean(string);
                } else if (java.lang.Boolean.class.equals(type)) {
					 value = new Boolean(string);					 
                } else if (double.class.equals(type)) {
                    value = new Double(string);
                } else if (java.lang.Double.class.equals(type)) {
					 value = new Double(string);					 
                } else if (float.class.equals(type)) {
                    value = new Float(string);
                } else if (java.lang.Float.class.equals(type)) {
					 value = new Float(string);					 
                } else if (char.class.equals(type)) {
                    // Only the first character is kept, so "xyz" sets 'x'; an empty string throws
                    // and is reported.
                    value = new Character(string.charAt(0));
                } else if (java.lang.Character.class.equals(type)) {
					 value = new Character(string.charAt(0));					 
                } else if (byte.class.equals(type)) {
                    value = new Byte(string);
                } else if (java.lang.Byte.class.equals(type)) {
					 value = new Byte(string);
				} else if (String.class.equals(type)) {
					value = string;
				} else {
					// Other parameter types receive the edited string itself, so the setter must
					// accept a String-compatible value or the invoke fails.
					value = stringValue;
				}
			}
			
				// Any conversion or invocation error lands in the catch and is reported; the
				// remaining properties are still processed by updateObject.
				method.invoke(object, new Object[] { value });
			} catch (Exception e) {
				DbEditPlugin.handleError("Cannot set the property value", e);
			}
		}
		
	} // propertyDialog
	
	
	/**
	 * Modal dialog for editing the classpath list; it starts from the configuration string and
	 * returns the edited list joined by PATH_SEPARATOR.
	 */
	static
	class ClasspathDialog extends Dialog {

		private TableViewer fViewer;
		/**
		 * Mutable list of path strings shared as input with the table viewer, so a refresh shows
		 * each change.
		 */
		private List fClasspath;

		final SerializedValueEditor editor;
		public ClasspathDialog(
			SerializedValueEditor editor,
			Shell shell, 
			String classpath) 
		{
			super(shell);
			this.editor = editor;
			setShellStyle(getShellStyle() | SWT.RESIZE  | SWT.MAX);
			fClasspath = editor.makeClasspath(classpath);
		}
		
		// ---------- Configuration
		
		public String getClasspath() {
			// Example: a list of "a.jar" and "lib" yields "a.jar;lib"; an empty list yields an
			// empty string.
			if (fClasspath == null) return null;
			StringBuffer path= new StringBuffer();
			for(int i=0; i< fClasspath.size(); i++) {
				if (i>0) path.append(editor.PATH_SEPARATOR);
				path.append(fClasspath.get(i));
			}
			return path.toString();
		}
		
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Classpath configuration");
		}
		
		// ---------- Layout
		
		protected Control createDialogArea(Composite parent) {
			
			Composite control = new Composite(parent, SWT.NONE);
			control.setLayout(new GridLayout(2, false));
			
			GridData data = new GridData(GridData.FILL_BOTH);
			data.widthHint = 200;
			data.heightHint = 150;

			fViewer = new TableViewer(control);
			fViewer.getControl().setLayoutData(data);
			fViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					handlePathListSelectionChanged();
				}
			});
			
			fViewer.setContentProvider(new ArrayContentProvider());
			fViewer.setInput(fClasspath);
						
			Composite compButtons= new Composite(control, SWT.NONE);
			GridLayout gridLayout= new GridLayout();
			compButtons.setLayout(gridLayout);
			compButtons.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
			createButton(compButtons, ID_BUTTON_ADDARCH, SharedMessages.getString("button_Add_arch"), false); //$NON-NLS-1$
			createButton(compButtons, ID_BUTTON_ADDIR, SharedMessages.getString("button_Add_dir"), false); //$NON-NLS-1$
			btnEditPath = createButton(compButtons, ID_BUTTON_EDPATH, SharedMessages.getString("button_Edit"), false); //$NON-NLS-1$
			btnClpRemove = createButton(compButtons, ID_BUTTON_CLPRMV, SharedMessages.getString("button_Remove"), false); //$NON-NLS-1$
		
			gridLayout.numColumns= 1;		
							
			// Called after the buttons exist so Edit and Remove start disabled while nothing is
			// selected.
			handlePathListSelectionChanged();
								
			return control;			
		}

		protected static final int ID_BUTTON_ADDARCH = IDialogConstants.CLIENT_ID + 10;
		protected static final int ID_BUTTON_ADDIR = IDialogConstants.CLIENT_ID + 11;
		protected static final int ID_BUTTON_EDPATH = IDialogConstants.CLIENT_ID + 12;
		protected static final int ID_BUTTON_CLPRMV = IDialogConstants.CLIENT_ID + 13;

		/**
		 * Each button id runs its handler, then the base dialog handles the id, which only acts
		 * for OK and Cancel.
		 */
		protected void buttonPressed(int buttonId) {
			switch(buttonId) {
				case ID_BUTTON_ADDARCH :
					handleAddArchPressed();
					break;
				case ID_BUTTON_ADDIR :
					handleAddDirPressed();
					break;
				case ID_BUTTON_EDPATH :
					handleEditPathPressed();
					break;
				case ID_BUTTON_CLPRMV :
					handleRemovePressed();
					break;
			}
			super.buttonPressed(buttonId);
		}

		private void handleAddArchPressed() {
			// The dialog returns an empty array on cancel, so adding it changes nothing; duplicate
			// paths are not filtered.
			String[] path = openEditPathDialog("", true);
			fClasspath.addAll(Arrays.asList(path));						
			handlePathListSelectionChanged();
			fViewer.refresh();
		}

		private void handleAddDirPressed() {
			String[] path = openEditPathDialog("", false);
			fClasspath.addAll(Arrays.asList(path));			
			handlePathListSelectionChanged();
			fViewer.refresh();
		}

		private void handleEditPathPressed() {
			// Edit is enabled only with exactly one selection, so the first selected element is
			// that path.
			String path = (String) ((IStructuredSelection) fViewer.getSelection()).getFirstElement();	
			String[] newPath = openEditPathDialog(path, false);
			// indexOf finds the first entry equal to the old path, so only that occurrence is
			// replaced.
			if (newPath.length > 0 && !newPath[0].equals(path)) {
				fClasspath.set(fClasspath.indexOf(path), newPath[0]);
				fViewer.refresh();
				handlePathListSelectionChanged();
			}
		}

		private void handleRemovePressed() {
			// removeAll drops every entry equal to a selected string, including duplicates that
			// were not selected.
			fClasspath.removeAll(((IStructuredSelection) fViewer.getSelection()).toList());
			fViewer.refresh();
			handlePathListSelectionChanged();
		}
		
		private Button btnEditPath;
		private Button btnClpRemove;

		/**
		 * Edit needs exactly one selected entry; Remove needs at least one.
		 */
		final void handlePathListSelectionChanged() {
			IStructuredSelection selection= (IStructuredSelection) fViewer.getSelection();
			boolean empty= selection.isEmpty();
			boolean oneSelected = selection.size() == 1;
			btnEditPath.setEnabled(oneSelected);
			btnClpRemove.setEnabled(!empty);
		}	

		/**
		 * Returns the chosen paths, or an empty array on cancel; an existing path decides by
		 * itself whether a file or directory chooser opens.
		 */
		private String[] openEditPathDialog(String path, boolean isFile) {
			File file = new File(path);
			if (file.exists()) isFile = file.isFile();

			if (isFile) {			
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
				dialog.setText(SharedMessages.getString("ConnectionConfigDialog.archive_txt")); //$NON-NLS-1$
				dialog.setFilterPath(file.getParent());
				dialog.setFileName(path);
				dialog.setFilterExtensions(new String[] { "*.jar; *.zip" }); //$NON-NLS-1$
				String ret= dialog.open();
				if (ret != null) {
					String[] files= dialog.getFileNames();
					for (int i= 0; i < files.length; i++) {
						// The file dialog returns bare names, so each is prefixed with the
						// directory the dialog ended in.
						files[i] = new StringBuffer(String.valueOf(dialog.getFilterPath())).append(File.separator).append(files[i]).toString(); 
					}
					return files;
				}
			} else {
				DirectoryDialog dialog= new DirectoryDialog(getShell(), SWT.OPEN);
				dialog.setText(SharedMessages.getString("ConnectionConfigDialog.folder_txt")); //$NON-NLS-1$
				dialog.setMessage(SharedMessages.getString("ConnectionConfigDialog.folder_msg")); //$NON-NLS-1$
				dialog.setFilterPath(path);
				String ret= dialog.open();
				if (ret != null) {
					return new String[] { ret };
				}
			}
			return new String[0];
		}
	}
	
	/**
	 * Object input stream that resolves every class by name through the editor's configured loader
	 * instead of the default lookup.
	 */
	private static 
	class ObjectStream extends ObjectInputStream {

		final SerializedValueEditor editor;
		public ObjectStream(
			SerializedValueEditor editor,
			InputStream in)
			throws IOException 
		{
			super(in);
			this.editor = editor;
		}

		/**
		 * Classes not on the configured paths or visible to the loader's parent fail with
		 * ClassNotFoundException, which deserializeObject reports.
		 */
		protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {	
				return editor.fLoader.loadClass(desc.getName());
			} catch (ClassNotFoundException e) {
				throw e;
			}
		}
	}

	/**
	 * Separator between classpath entries, used when splitting the configuration string and when
	 * joining the edited list.
	 */
	private final String PATH_SEPARATOR = ";"; //$NON-NLS-1$
	
	/**
	 * Turns the cell's text back into an object; returns null for a null cell, for text equal to
	 * the configured null string, and on failure, setting fReadFailed only in the failure cases.
	 */
	protected Object 
	deserializeObject(Object object) {
		fReadFailed = false;
		DisplayOptions options = new DisplayOptions(
				DbEditPlugin.getDefault().getPreferenceStore());
		if (object == null || object.equals(options.fNullString)) return null;
		String string = object.toString();
		
		// The binary prefix from the display preferences is passed along so the same encoding is
		// used here and in serializeObject.
		byte[] buf = Utilities.fromBinary(string, options.fBinaryPrefix);
		try {
			// The stream resolves classes through fLoader, so configure must already have built
			// the loader.
			return new ObjectStream(this, new ByteArrayInputStream(buf)).readObject();
		} catch (IOException e) {
			fReadFailed = true;
			DbEditPlugin.handleError("Cannot deserialize element", e);
		} catch (ClassNotFoundException e) {
			fReadFailed = true;
			DbEditPlugin.handleError("Cannot load the element type", e);
		}
		return null;
	}
	
	protected String 
	serializeObject(Object object) {
		// Serializes into memory and encodes the bytes with the configured binary prefix; a
		// serialization error is printed and whatever bytes were written are encoded.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ObjectOutputStream objectOut = new ObjectOutputStream(out);
			objectOut.writeObject(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DisplayOptions options = new DisplayOptions(
				DbEditPlugin.getDefault().getPreferenceStore());		
		return Utilities.toBinary(out.toByteArray(), options.fBinaryPrefix);                        
	}		
	
	/**
	 * Create path component list from editing result
	 */
	protected List makeClasspath(String text) {
		// StringTokenizer skips empty tokens, so "a;;b" yields "a" and "b"; null yields an empty
		// list.
		if (text == null) return new ArrayList();
		StringTokenizer st = new StringTokenizer(text, PATH_SEPARATOR);
		List path = new ArrayList(st.countTokens());
		for(int i=0; st.hasMoreTokens(); i++) {
			path.add(st.nextToken());
		}
		return path;
	}

	/**
	 * The SQL type is not used; the value is kept as given.
	 */
	public void setContent(Object value, int sqlType) {
		fValue = value;
	}

	public Object getContent() {
		return fValue;
	}
	
	public String format(Object object, int sqlType) {
		return fValue != null ?
			fValue.toString() : null;
	}

	/**
	 * Opens the property editor dialog
	 */
	public void openDialog(Control parent) {
		// Constructing the dialog deserializes fValue, which sets fReadFailed, so the flag must be
		// read after this line.
		PropertyDialog dialog = new PropertyDialog(this, parent.getShell(), fValue);
		// A value that could not be read is not edited; its error was already reported during
		// deserialization.
		if (fReadFailed) return;
		if (dialog.open() == Dialog.OK)
			fValue = dialog.getValue();
	}

	//@see ICellEditor
	public String configure(Control parent, String config) {
		// With a parent control, configure edits the configuration string in a dialog; with none,
		// it applies the string by building the class loader and returns null.
		if (parent != null) {
			ClasspathDialog dialog = new ClasspathDialog(this, parent.getShell(), config);
			// Cancelling keeps the previous configuration string.
			if (dialog.open() != Dialog.OK) return config;
			return dialog.getClasspath();
		} else {	
			List path= makeClasspath(config);		
			fClasspath = new File[path.size()];
			for (int i= 0; i < fClasspath.length; i++) {
				fClasspath[i] = new File((String)path.get(i));	
			}
            URL[] urls = new URL[fClasspath.length];
            for(int i=0; i< urls.length; i++) {   
            	try {
            		urls[i] = fClasspath[i].toURL();
            	} catch (MalformedURLException e) {
            		e.printStackTrace();
            	}
            }
            // The loader is replaced on every apply, so classes loaded through an earlier loader
            // are not reused.
            fLoader = new Loader(this, urls, getClass().getClassLoader());				
		}
		return null;
	}
}
