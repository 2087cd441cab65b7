package dbedit.ui.internal;

import dbedit.ui.DbEditPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Keeps the location and size of shells in the plug-in's dialog settings, one section per key
 * (usually the class name of the dialog).
 */
public class DialogSettingsHelper {

	private static final String X= "x", Y= "y", WIDTH= "width", HEIGHT= "height"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private DialogSettingsHelper() {
	}

	public static void saveBounds(Shell shell, String key) {
		saveLocation(shell, key);
		saveSize(shell, key);
	}

	public static void saveLocation(Shell shell, String key) {
		IDialogSettings section= getSection(key, true);
		Point location= shell.getLocation();
		section.put(X, location.x);
		section.put(Y, location.y);
	}

	public static void saveSize(Shell shell, String key) {
		IDialogSettings section= getSection(key, true);
		Point size= shell.getSize();
		section.put(WIDTH, size.x);
		section.put(HEIGHT, size.y);
	}

	public static void loadBounds(Shell shell, String key) {
		loadSize(shell, key);
		loadLocation(shell, key);
	}

	/**
	 * Moves the shell to the stored location, kept on the display. Nothing stored, nothing moved.
	 */
	public static void loadLocation(Shell shell, String key) {
		Point location= getPoint(key, X, Y);
		if (location == null)
			return;
		Rectangle area= shell.getDisplay().getClientArea();
		Point size= shell.getSize();
		location.x= Math.max(area.x, Math.min(location.x, area.x + area.width - size.x));
		location.y= Math.max(area.y, Math.min(location.y, area.y + area.height - size.y));
		shell.setLocation(location);
	}

	public static void loadSize(Shell shell, String key) {
		Point size= getPoint(key, WIDTH, HEIGHT);
		if (size != null)
			shell.setSize(size);
	}

	/**
	 * Returns the two stored values as a point, or null if the section or a value is missing.
	 */
	private static Point getPoint(String key, String xKey, String yKey) {
		IDialogSettings section= getSection(key, false);
		if (section == null || section.get(xKey) == null || section.get(yKey) == null)
			return null;
		try {
			return new Point(section.getInt(xKey), section.getInt(yKey));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static IDialogSettings getSection(String key, boolean create) {
		IDialogSettings settings= DbEditPlugin.getDefault().getDialogSettings();
		IDialogSettings section= settings.getSection(key);
		if (section == null && create)
			section= settings.addNewSection(key);
		return section;
	}
}
