package dbedit.ui.actions;

import dbedit.core.IDbElement;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.Utilities;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Copy text of the current selection to the clipboard.
 */
public class CopyAction extends SelectionListenerAction {

	/**
	 * Copy delegate supports different object to be copied as
	 * string.
	 */
	public interface ICopyTarget {
		/**
		 * @return the string that shall be inserted into the
		 * clipboard. 
		 */
		public String copy(Object toCopy);
	}
	
	protected Clipboard fClipboard;	
	private ICopyTarget fCopyTarget;

	/**
	 * This separates top-level selected elements. Nested arrays use ", " instead.
	 */
	private String lineSeparator= System.getProperty("line.separator");

	public CopyAction(Clipboard clipboard) {
		super(ActionMessages.getString("CopyAction.label")); //$NON-NLS-1$
		setToolTipText(ActionMessages.getString("CopyAction.tooltip")); //$NON-NLS-1$
		setImageDescriptor(DbEditPlugin.getDefault().getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));

		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.copy");
		fClipboard= clipboard;
	}

	public CopyAction(Clipboard clipboard, ICopyTarget copyTarget) {
		this(clipboard);
		fCopyTarget= copyTarget;
	}
	
	public void run() {
		// get selection and put it into the clipboard
		String clipboardContents= getSelectionText();
		try {
			// A clipboard failure is logged, not rethrown, so run() returns normally.
			fClipboard.setContents(new Object[] { clipboardContents }, new Transfer[] { TextTransfer.getInstance() });
		} catch (SWTError error) {
			DbEditPlugin.logError(ActionMessages.getString("CopyAction.error"), error);
		}
	}

	/**
	 * @return string representation of the current selection.
	 */
	protected String getSelectionText() {
		IStructuredSelection selection= getStructuredSelection();
		StringBuffer sb= new StringBuffer();
		Object elements[]= selection.toArray();
		iterate(elements, sb, lineSeparator);
		return sb.toString();
	}

	/**
	 * Inserts the given object and all object contained in this object
	 * (if it is a collection) into the string buffer.  
	 *  
	 * @param elements contains object to be copied to the string buffer.
	 * @param sb the string buffer to use
	 * @param sep line separator
	 */	
	protected void iterate(Object[] elements, StringBuffer sb, String sep) {
		// Example: a selection of table A and Object[]{1, 2} gives "A", the line separator, then
		// "1, 2".
		for (int i= 0; i < elements.length; i++) {
			if (i > 0)
				sb.append(sep);

			Object obj= elements[i];

			// A copy target given to the constructor overrides every type rule below. A null
			// result appends nothing, but the separator is still written.
			if (fCopyTarget != null) {
				String s= fCopyTarget.copy(obj);
				if (s != null)
					sb.append(s);
			} else if (obj instanceof Object[]) {
				iterate((Object[])obj, sb, ", "); //$NON-NLS-1$
			} else if (obj instanceof IDbElement) {
				sb.append(((IDbElement)obj).getName());
			} else if (obj instanceof ICopyTarget) {
				sb.append(((ICopyTarget)obj).copy(obj));
			} else if (obj instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable)obj;
				
				// The IWorkbenchAdapter class is resolved by name once and cached in the static
				// field shared by all instances.
				Class c= workbenchAdapterClass;
				if (c == null) {
					try {
						c= Class.forName("org.eclipse.ui.model.IWorkbenchAdapter");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					workbenchAdapterClass= c;
				}			
			
				IWorkbenchAdapter wa = (IWorkbenchAdapter)adaptable.getAdapter(c);
				// An adaptable without a workbench adapter contributes nothing except its
				// separator.
				if (wa != null)
					sb.append(wa.getLabel(obj));
			} else if (obj instanceof byte[]){
				// Byte arrays are rendered by Utilities.toBinary, using the prefix from the
				// "binary_prefix" preference.
				String prefix= DbEditPlugin.getDefault().getPreferenceStore().getString("binary_prefix");
				sb.append(Utilities.toBinary((byte[])obj, prefix));
			} else {
				sb.append(String.valueOf(obj));
			}
		}
	}

	static Class workbenchAdapterClass;

	/*
	 * Overrides method from SelectionListenerAction
	 */
	protected boolean updateSelection(IStructuredSelection selection) {
		// Enabled for any non-empty selection, whatever the element types.
		return !selection.isEmpty();
	}
}
