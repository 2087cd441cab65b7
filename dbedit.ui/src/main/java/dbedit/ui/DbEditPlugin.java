package dbedit.ui;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.dom.Node;
import dbedit.internal.core.LogEntry;
import dbedit.ui.editor.sql.SQLCompletionProcessor;
import dbedit.ui.editor.table.internal.TableEditorMessages;
import dbedit.ui.internal.ConfigureConnectionsAction;
import dbedit.ui.internal.ErrorHandler;
import dbedit.ui.internal.SharedMessages;
import dbedit.ui.internal.Utilities;
import dbedit.ui.sql.DefaultErrorHandler;
import dbedit.ui.views.TablesView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin singleton. It lazily caches images and TextTools, registers adapter factories, and routes
 * error reporting, moving UI work onto the display thread.
 */
public class DbEditPlugin
extends AbstractUIPlugin {

	/** PLUGIN_ID */
	public static final String PLUGIN_ID = "dbedit.ui";

	/** Debug option for search */
	public static final String DEBUG_OPTION_SEARCH = PLUGIN_ID + "/search";

	/** SQL_FILE_CONTENT_TYPE */
	public static final String SQL_FILE_CONTENT_TYPE = PLUGIN_ID + ".sqlFileContentType";

	/** The singleton instance of the plugin */
	private static DbEditPlugin plugin;

	/** Images */
	private Map fImageRegistry;

	/** TextTools */
	private TextTools fTextTools;

	/** Error handler */
	private DefaultErrorHandler fDefaultErrorHandler;

	/** URL */
	public static URL URL;

	static {
		try {
			// The URL is only constructed from the plugin id, never opened. If construction
			// failed, URL would stay null.
			URL = new URL("http://" + PLUGIN_ID);
		} catch (MalformedURLException e) {
			//should never happen
		}
	}

	public DbEditPlugin() {
		// The platform creates this instance. getDefault() returns null until then, and the last
		// constructed instance wins.
		plugin = this;
	}

	/**
	 * Gets the plugin instance.
	 * @return DbEditPlugin
	 */
	public static DbEditPlugin getDefault() {
		return plugin;
	}

	protected void initializeDefaultPreferences(IPreferenceStore store) {
		DbEditPreferenceConstants.initializeDefaultPreferences(store);

		store.setDefault("max_row_count", -1);
		store.setDefault("row_inc_count", 100);
		store.setDefault("column_width", 0);
		store.setDefault(
			"literal_as_SQL_NULL",
			TableEditorMessages.getString("default_null_literal"));
		store.setDefault("col_separator", ", ");
		store.setDefault("insert_defaults", false);
		store.setDefault("auto_refresh", true);
		store.setDefault("show_row_ruler", true);
		store.setDefault("use_references", true);
		store.setDefault("binary_as_string", false);
		store.setDefault("string_as_hex", false);
		// This default follows the JVM's file.encoding, so it can differ from machine to machine.
		store.setDefault("encoding", System.getProperty("file.encoding"));
		store.setDefault("encoding_enabled", false);
		store.setDefault("show_table_count", true);

		store.setDefault("sql_outline_synced", false);
		store.setDefault("sql_outline_uptodate", true);
		store.setDefault("undo_level_number", 25);
		store.setDefault("annotation_analyze_delay", 500);
		store.setDefault("handleTemporaryProblems", true);
		store.setDefault("suppressErrorMarkers", false);
		store.setDefault("overviewRuler", true);
		store.setDefault("lineNumberRuler", false);
		store.setDefault("currentLine", true);
		store.setDefault("printMargin", false);
		// Colors are stored as "R,G,B" strings, each component 0 to 255.
		store.setDefault("lineNumberColor", "0,0,0");
		store.setDefault("currentLineColor", "225,235,224");
		store.setDefault("printMarginColor", "176,180,185");
		store.setDefault("linkedPositionColor", "0,200,100");
		store.setDefault("printMarginColumn", 80);
		store.setDefault("searchResultIndication", true);
		store.setDefault("searchResultIndicationColor", "192,192,192");
		store.setDefault("searchResultIndicationInOverviewRuler", true);
		store.setDefault("errorIndication", true);
		store.setDefault("errorIndicationColor", "255,0,128");
		store.setDefault("errorIndicationInOverviewRuler", true);
		store.setDefault("warningIndication", true);
		store.setDefault("warningIndicationColor", "244,200,45");
		store.setDefault("warningIndicationInOverviewRuler", true);
		store.setDefault("infoIndication", false);
		store.setDefault("infoIndicationColor", "244,200,45");
		store.setDefault("infoIndicationInOverviewRuler", true);
		store.setDefault("taskIndication", false);
		store.setDefault("taskIndicationColor", "0,128,255");
		store.setDefault("taskIndicationInOverviewRuler", true);
		store.setDefault("bookmarkIndication", false);
		store.setDefault("bookmarkIndicationColor", "34,164,99");
		store.setDefault("bookmarkIndicationInOverviewRuler", true);
		store.setDefault("othersIndication", false);
		store.setDefault("othersIndicationColor", "0,0,0");
		store.setDefault("othersIndicationInOverviewRuler", false);
		store.setDefault("matchingBrackets", true);
		store.setDefault("matchingBracketsColor", "192,192,192");

		store.setDefault("color_comment", "129,129,129");
		store.setDefault("color_keyword", "0,0,129");
		store.setDefault("color_string", "0,86,0");
		store.setDefault("color_identifier", "128,0,0");
		store.setDefault("color_numeric", "255,0,0");
		store.setDefault("color_operator", "0,0,0");
		store.setDefault("color_task", "127,159,191");
		store.setDefault("color_substitution", "0,155,160");
		store.setDefault("style_comment", 0);
		store.setDefault("style_keyword", 1);
		store.setDefault("style_string", 0);
		store.setDefault("style_identifier", 0);
		store.setDefault("style_numeric", 0);
		store.setDefault("style_operator", 0);
		store.setDefault("style_task", 1);
		store.setDefault("style_substitution", 1);

		store.setDefault("autoActivation", true);
		store.setDefault("autoInsert", false);

		store.setDefault("quoteIdentifiers", SQLCompletionProcessor.QUOTE_IDENTIFIERS_ADAPTIVE);
		store.setDefault("quoteModifier", SWT.ALT);

		store.setDefault("assist_show_all_catalogs", false);
	}

	/*
	 * @see AbstractUIPlugin#start(BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The same DbElementAdapterFactory instance serves both IDbElement and LogEntry.
		IAdapterManager manager = Platform.getAdapterManager();
		manager.registerAdapters(
			new MarkerAdapterFactory(),
			IMarker.class);
		DbElementAdapterFactory dbAdapter = new DbElementAdapterFactory();
		manager.registerAdapters(dbAdapter, IDbElement.class);
		manager.registerAdapters(dbAdapter, LogEntry.class);
		manager.registerAdapters(new NodeAdapterFactory(), Node.class);
	}

	/**
	  * @return the active part, or <code>null</code>
	 */
	public static IWorkbenchPart getActivePart() {
		IWorkbenchPage page = getActivePage();
		if (page != null)
			return page.getActivePart();
		return null;
	}

	/**
	  * @return the active editor, or <code>null</code>
	 */
	public static IEditorPart getActiveEditor() {
		IWorkbenchPage page = getActivePage();
		if (page != null)
			return page.getActiveEditor();
		return null;
	}

	/**
	  * @return the active page, or <code>null</code>
	 */
	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window != null)
			return window.getActivePage();
		return null;
	}

	/**
	  * @return the active shell, or <code>null</code>
	 */
	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window != null)
			return window.getShell();
		return null;
	}

	/**
	 * @return the active workbench window, or <code>null</code>
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		// A one-element array lets the Runnable hand its result back. syncExec blocks until the UI
		// thread has run it, so windows[0] is set before the return.
		final IWorkbenchWindow[] windows = new IWorkbenchWindow[1];
		Display display = Display.getDefault();
		if (Utilities.isUIThread(display))
			windows[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		else {
			display.syncExec(new Runnable() {
				public void run() {
					windows[0] =
						PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				}
			});
		}
		return windows[0];
	}

	/**
	  * Answers whether a shell is visible on the screen.
	  * @param shell The shell to test, not <code>null</code>
	  * @return <code>true</code> if <code>shell</code> is visible,
	  *         <code>false</code> otherwise
	  */
	private static boolean isShellVisible(final Shell shell) {
		// SWT widgets may only be queried on their display thread. Other threads therefore read
		// the value through syncExec.
		if (Utilities.isUIThread(shell))
			return shell.isVisible();
		else {
			final boolean[] ret = new boolean[1];
			shell.getDisplay().syncExec(new Runnable() {
				public void run() {
					ret[0] = shell.isVisible();
				}
			});
			return ret[0];
		}
	}

	/**
	 * Finds the Tables view and returns it.
	 * @return TablesView
	 */
	public static TablesView findTablesView() {
		// Returns null if there is no active page, or if the view isn't open or isn't a
		// TablesView.
		final IWorkbenchPage page = getActivePage();
		if (page == null)
			return null;
		Shell shell = getActiveWorkbenchShell();
		final IViewPart[] view = new IViewPart[1];
		if (Utilities.isUIThread(shell))
			view[0] = page.findView(TablesView.VIEW_ID);
		else {
			page.getWorkbenchWindow().getShell().getDisplay().syncExec(
				new Runnable() {
				public void run() {
					view[0] = page.findView(TablesView.VIEW_ID);
				}
			});
		}
		return view[0] instanceof TablesView ? (TablesView)view[0] : null;
	}

	/**
	 * See {@link ErrorHandler#logError}.
	 * @param message The error message
	 * @param exception The exception
	 */
	public static void logError(String message, Throwable exception) {
		ErrorHandler.logError(message, exception);
	}

	/**
	 * Log and display an error message.
	 * @param parent The parent for the created dialog window
	 * @param message The error message, not <code>null</code>
	 * @param exception The consistent exception
	 */
	public static void handleError(
		Shell parent,
		String message,
		Throwable exception) {
			// The exception becomes a MultiStatus with one child per line of its string form.
			handleError(parent, message, createStatus(exception, null));
	}

	/**
	 * Log and display an error message.
	 * @param message The error message, not <code>null</code>
	 * @param exception The consistent exception
	 */
	public static void handleError(String message, Throwable exception) {
		handleError(
			getActiveWorkbenchShell(),
			message,
			createStatus(exception, null));
	}

	/**
	 * Creates an Status object out of the given exception.
	 * Note: If the given status contains multiple child status objects,
	 * and the exception is <code>null</code>, the children of the given
	 * status are added to the returned status as they are.
	 * @param exception The Exception, or <code>null</code>
	 * @param status The IStatus object, or <code>null</code>
	 * @return IStatus
	 */
	private static IStatus createStatus(Throwable exception, IStatus status) {
		// Top-level message comes from createExceptionMessage. A multi-status with more than one
		// child is copied as is. Otherwise the children's messages are joined and re-split by line
		// below.
		MultiStatus multiStatus =
			new MultiStatus(
				PLUGIN_ID,
				IStatus.ERROR,
				createExceptionMessage(exception, status),
				exception);
		String info = String.valueOf(exception);
		if (exception == null && status != null && status.isMultiStatus()) {
			info = "";
			IStatus[] children = status.getChildren();
			if (children.length > 1) {
				multiStatus.addAll(status);
				return multiStatus;
			}
			for (int i = 0; i < children.length; i++)
				info += children[i].getMessage();
		}
		//One child status per line
		StringTokenizer st = new StringTokenizer(info, "\r\n");
		while (st.hasMoreTokens()) {
			multiStatus.add(
				new Status(
					IStatus.ERROR,
					PLUGIN_ID,
					IStatus.OK,
					st.nextToken(),
					null));
		}
		return multiStatus;
	}

	/**
	 * Log and display an error that has passed as IStatus object.
	 * @param parent The parent for the created dialog window, or
	 *               <code>null</code>
	 * @param message The error message, not <code>null</code>
	 * @param status The IStatus object, not <code>null</code>
	 */
	public static void handleError(
		final Shell parent,
		final String message,
		final IStatus status) {
		// Logging always happens first, on the calling thread. A null parent means log only, with
		// no dialog.
		logStatus(message, status);
		if (parent == null)
			return;
		if (Utilities.isUIThread(parent))
			doHandleError(parent, message, status);
		else
		{
			// asyncExec keeps a background caller from waiting on a modal dialog. The dialog opens
			// later on the UI thread.
			parent.getDisplay().asyncExec(new Runnable() {
				public void run() {
					doHandleError(parent, message, status);
				}
			});
		}
	}

	/**
	 * Display an error that has passed as IStatus object.
	 * @param parent The parent for the created dialog window
	 * @param message The error message, not <code>null</code>
	 * @param status The IStatus object, not <code>null</code>
	 */
	private static void doHandleError(
		Shell parent,
		String message,
		IStatus status) {
		Shell shell = parent;
		// The parent may have been disposed before a queued call runs. Fall back to the active
		// shell, or just log if there is none.
		if (shell == null || shell.isDisposed())
			shell = getActiveWorkbenchShell();
		if (shell == null)
			logError(message, status.getException());
		else
			ErrorDialog.openError(
				shell,
				SharedMessages.getString("error_occurred"),
				message,
				createStatus(null, status));
	}

	/**
	 * Logs a status (and each child if it is a multi-status).
	 * @param message The error message
	 * @param status The status, not <code>null</code>
	 */
	private static void logStatus(String message, IStatus status) {
		// Recursion logs every nested exception, with each child logged under its own message.
		if (status.getException() != null)
			logError(message, status.getException());
		if (status.isMultiStatus()) {
			IStatus[] children = status.getChildren();
			for (int i = 0; i < children.length; i++)
				logStatus(children[i].getMessage(), children[i]);
		}
	}

	/**
	 * Creates a message for the ErrorDialog's message box.
	 * @param exception The exception that has occurred
	 * @param status The status object
	 * @return String
	 */
	private static String createExceptionMessage(
		Throwable exception,
		IStatus status) {
		// A non-DataException yields only its class name. A DataException chain is followed to the
		// innermost reason before taking its message.
		if (exception == null)
			return status == null ? "unknown" : status.getMessage();
		if (!(exception instanceof DataException))
			return exception.getClass().getName();
		while (exception instanceof DataException
			&& ((DataException)exception).getReason() != null)
			exception = ((DataException)exception).getReason();

		String message = exception.getMessage();
		if (message == null)
			return exception.getClass().getName();
		// Example: a 200-char message is cut to 120. If its last space is at index 100, it becomes
		// 100 chars plus "..." (103). If the last space is at or before 40, all 120 chars are kept
		// plus "..." (123).
		if (message.length() > 120) {
			//Ensure lines aren't too long
			message = message.substring(0, 120);
			int lastSpace = message.lastIndexOf(' ');
			if (lastSpace > 40)
				message = message.substring(0, lastSpace);
			message += "...";
		}
		return message;
	}

	/**
	 * Retrieves an Image.
	 * @param descriptor The Image descriptor
	 * @return Image
	 */
	public Image getImage(ImageDescriptor descriptor) {
		// Images are created once per descriptor, which is the key, and live until stop() disposes
		// them. Callers must not dispose them.
		if (fImageRegistry == null)
			fImageRegistry = new HashMap();
		Image image = (Image)fImageRegistry.get(descriptor);
		if (image == null) {
			image = descriptor.createImage();
			fImageRegistry.put(descriptor, image);
		}
		return image;
	}

	/*
	 * @see AbstractUIPlugin#stop(BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cached resources are released before super.stop().
		if (fTextTools != null)
			fTextTools.dispose();
		if (fImageRegistry != null) {
			Iterator it = fImageRegistry.values().iterator();
			while (it.hasNext()) {
				Image image = (Image)it.next();
				image.dispose();
			}
		}
		super.stop(context);
	}

	/**
	 * Displays a message box and asks wheather the connection of the given
	 * IDatabase object should be opened.
	 * @param db The IDatabase instance
	 * @param shell The Shell to display the dialog box on
	 * @param displayCancelButton Display a cancel button
	 * @return int Possible values are the following:
	 *             <ul>
	 *             <li>0 (returned if <code>db</code> is already open or
	 *               has been opened)</li>
	 *             <li>1 (returned if the user answered no)</li>
	 *             <li>-1 (returned otherwise)</li>
	 *             </ul>
	 */
	public static int confirmOpenConnection(
		IDatabase db,
		Shell shell,
		boolean displayCancelButton) {
		if (db == null)
			return -1;
		if (db.isConnected())
			return 0;
		// Button order matters, because dialog.open() returns the pressed index: 0 yes, 1 no, 2
		// cancel.
		String[] buttons =
			new String[displayCancelButton ? 3 : 2];
		buttons[0] =
			SharedMessages.getString("yes_label");
		buttons[1] =
			SharedMessages.getString("no_label");
		if (buttons.length > 2) {
			buttons[2] =
				SharedMessages.getString("cancel_label");
		}
		Shell theShell = shell != null ? shell : getActiveWorkbenchShell();
		if (theShell == null)
			return -1;
		// The title gets a "DbEdit: " prefix only when the active workbench shell isn't visible.
		Shell activeShell = getActiveWorkbenchShell();
		String title =
			activeShell != null && isShellVisible(activeShell) ? "" : "DbEdit: ";
		title +=
			SharedMessages.getString("confirm_open_title");
		// The last argument makes "yes" (index 0) the default button.
		final MessageDialog dialog =
			new MessageDialog(
				theShell,
				title,
				null,
				SharedMessages.getFormattedString(
					"confirm_open_label",
					new Object[] { db.getName(), db.getConfiguration().getUrl()}),
				MessageDialog.QUESTION,
				buttons,
				0);
		final int[] ret = new int[1];
		if (Utilities.isUIThread(theShell))
			ret[0] = dialog.open();
		else
		{
			theShell.getDisplay().syncExec(new Runnable() {
				public void run() {
					ret[0] = dialog.open();
				}
			});
		}
		// Cancel (2), or any other value from open(), maps to -1.
		if (ret[0] == 1)
			return 1;
		else if (ret[0] != 0)
			return -1;
		// Reached only on "yes". The connection is opened on the calling thread after the dialog
		// has closed.
		ConfigureConnectionsAction.openConnection(new IDatabase[] { db });
		return 0;
	}

	/**
	 * Gets the TextTools.
	 * @return TextTools
	 */
	public TextTools getTextTools() {
		// Created on first use from the plugin's preference store and disposed in stop().
		if (fTextTools == null)
			fTextTools = new TextTools(getPreferenceStore());
		return fTextTools;
	}

	/**
	 * Gets the DefaultErrorHandler.
	 * @return DefaultErrorHandler
	 */
	public DefaultErrorHandler getDefaultErrorHandler() {
		// The first call installs the handler on the dataspace. It stays bound to the shell that
		// was active at that moment.
		if (fDefaultErrorHandler == null){
			fDefaultErrorHandler =
				new DefaultErrorHandler(getActiveWorkbenchShell());
			DbEditCore.getDataspace().setErrorHandler(
				fDefaultErrorHandler);
		}
		return fDefaultErrorHandler;
	}

}
