package dbedit.ui.sql;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.PartEventAction;
import org.eclipse.ui.PlatformUI;

/**
 * Action scrolling the result of the active part.
 * The active part has to provide an IResultPart adapter.
 */
public class ScrollRowsAction extends PartEventAction {

	private int fType;	
		
public ScrollRowsAction(int increment, int type) {
	// The label is built statically because it must be passed to super before any field is set.
	super(createText(increment, type));
	fType= type;
	setToolTipText(getText());
	// The help id is built from the type, e.g. TOP gives "dbedit.ui.scroll_top".
	PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "dbedit.ui.scroll_" + getTypeString(type)); //$NON-NLS-1$
}
/**
 * @see Action#run()
 */
public void run() {
	IResultPart part= getResultPart();
	// With no active part, or a part without an IResultPart adapter, the action does nothing.
	if (part != null)
		part.scroll(fType);
}
/**
 * Returns the result part adapter of the active part.
 *
 * @return the result part if any
 */
protected IResultPart getResultPart() {
	IWorkbenchPart part= getActivePart();
	if (part != null) {
		Object o= part.getAdapter(IResultPart.class);
		return (IResultPart)o;
	}
	return null;
}
private static String createText(int amount, int type) {
	StringBuffer result= new StringBuffer(SQLMessages.getString("ScrollRowsAction.0")); //$NON-NLS-1$
	// The amount appears only in forward and backward labels. Any type other than TOP, FORWARD or
	// BACKWARD gets the bottom text.
	if (type == IResultPart.FORWARD || type == IResultPart.BACKWARD) {
		result.append(amount);
		result.append(SQLMessages.getString("ScrollRowsAction.1")); //$NON-NLS-1$
		result.append(type == IResultPart.FORWARD ? SQLMessages.getString("ScrollRowsAction.2") : SQLMessages.getString("ScrollRowsAction.3")); //$NON-NLS-1$ //$NON-NLS-2$
	} else if (type == IResultPart.TOP) {
		result.append(SQLMessages.getString("ScrollRowsAction.4")); //$NON-NLS-1$
	} else {
		result.append(SQLMessages.getString("ScrollRowsAction.5")); //$NON-NLS-1$
	}
	return result.toString();
}
private static String getTypeString(int type) {
	switch (type) {
		case IResultPart.TOP:
			return "top"; //$NON-NLS-1$
		case IResultPart.BOTTOM:
			return "bottom"; //$NON-NLS-1$
		case IResultPart.FORWARD:
			return "forward"; //$NON-NLS-1$
		case IResultPart.BACKWARD:
			return "backward"; //$NON-NLS-1$
	}
	return null;
}
}
