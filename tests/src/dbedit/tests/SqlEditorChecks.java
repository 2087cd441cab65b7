package dbedit.tests;

import static dbedit.tests.CoreChecks.check;
import static dbedit.tests.ViewChecks.page;

import dbedit.core.DbEditCore;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.ISQLLogListener;
import dbedit.core.ITable;
import dbedit.internal.core.Database;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.IActiveDatabaseProvider;
import dbedit.ui.TextTools;
import dbedit.ui.editor.IDbElementEditorInput;
import dbedit.ui.editor.sql.CharacterMatcher;
import dbedit.ui.editor.sql.ISQLAnnotation;
import dbedit.ui.editor.sql.SQLEditor;
import dbedit.ui.editor.sql.SQLEditorPreferencePage;
import dbedit.ui.editor.sql.Template;
import dbedit.ui.editor.table.OpenEditorAction;
import dbedit.ui.editor.table.TableEditor;
import dbedit.ui.sql.SQLErrorDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.texteditor.LineNumberColumn;

/**
 * Checks of the SQL editor's jobs on <code>.sql</code> files of the workspace.
 */
public class SqlEditorChecks {

	/** Opens a new file with the given text in the editor the workbench picks for it. */
	private static SQLEditor open(String name, String text) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("sql");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile file = project.getFile(name + ".sql");
		file.create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
		return (SQLEditor) IDE.openEditor(page(), file);
	}

	private static IDocument document(SQLEditor editor) {
		return editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}

	public void checkOpenColoured() throws Exception {
		SQLEditor editor = open("colours", "select 'it''s' from t -- note\n");
		StyledText text = ((ISourceViewer) editor.getAdapter(ITextOperationTarget.class)).getTextWidget();
		String type = TextUtilities.getContentType(document(editor), "___sql_partitioning", 25, false);
		StyleRange keyword = text.getStyleRangeAtOffset(0);
		StyleRange string = text.getStyleRangeAtOffset(12);
		StyleRange comment = text.getStyleRangeAtOffset(25);
		check(TextTools.SQL_SINGLE_COMMENT_CONTENT_TYPE.equals(type), type);
		check((keyword.fontStyle & SWT.BOLD) != 0 && string.foreground.getRGB().equals(new RGB(0, 86, 0))
				&& comment.foreground.getRGB().equals(new RGB(129, 129, 129)), keyword + " " + string + " " + comment);
		page().closeEditor(editor, false);
	}

	/** A text that is no workspace file, such as a file's revision, is partitioned for SQL too. */
	public void checkOpenStorageColoured() throws Exception {
		IEditorInput input = (IEditorInput) Proxy.newProxyInstance(SqlEditorChecks.class.getClassLoader(),
				new Class<?>[] {IStorageEditorInput.class, IStorage.class}, (proxy, method, args) -> switch (method.getName()) {
					case "getStorage" -> proxy;
					case "getContents" -> new ByteArrayInputStream("select 1 -- note\n".getBytes("UTF-8"));
					case "getName", "getToolTipText" -> "revision.sql";
					case "equals" -> proxy == args[0];
					case "exists", "isReadOnly" -> true;
					case "hashCode" -> 0;
					default -> null;
				});
		SQLEditor editor = (SQLEditor) page().openEditor(input, "dbedit.ui.editor.sql.SQLEditor");
		String type = TextUtilities.getContentType(document(editor), "___sql_partitioning", 10, false);
		page().closeEditor(editor, false);
		check(TextTools.SQL_SINGLE_COMMENT_CONTENT_TYPE.equals(type), type);
	}

	/** Next to a bracket, the region holds both brackets of the pair, after an opening one as after a closing one. */
	public void checkBracketsMatch() {
		IDocument document = new Document("f((a), b)");
		IRegion forward = new CharacterMatcher().match(document, 2);
		IRegion backward = new CharacterMatcher().match(document, 9);
		check(forward.equals(new Region(1, 8)) && backward.equals(new Region(1, 8)), forward + " " + backward);
	}

	/** The live outline turned off while no outline was asked for yet is no error. */
	public void checkLiveOutlineOffBeforeOutline() throws Exception {
		page().hideView(page().findView(IPageLayout.ID_OUTLINE));
		SQLEditor editor = open("liveoutline", "select 1\n");
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			store.setValue(SQLEditorPreferencePage.PREF_KEEP_OUTLINE_UPTODATE, false);
		} finally {
			Platform.removeLogListener(listener);
			store.setValue(SQLEditorPreferencePage.PREF_KEEP_OUTLINE_UPTODATE, true);
			page().closeEditor(editor, false);
			page().showView(IPageLayout.ID_OUTLINE);
		}
		check(logged.isEmpty(), logged);
	}

	public void checkFormat() throws Exception {
		String sql = "select a,b from t where a=1";
		SQLEditor editor = open("format", sql);
		editor.getAction("Format").run();
		String expected = DbEditCore.getParserFactory().newFormatter().format(sql, 0, new int[0], "\n");
		check(!expected.equals(sql) && expected.equals(document(editor).get()), document(editor).get());
		page().closeEditor(editor, false);
	}

	public void checkSelectStatement() throws Exception {
		SQLEditor editor = open("select", "select 1 from t;\nselect 2 from u");
		for (int offset : new int[] {3, 20}) {
			editor.selectAndReveal(offset, 0);
			editor.getAction("SelectStatement").run();
			String selected = ((ITextSelection) editor.getSelectionProvider().getSelection()).getText();
			check(selected.equals(offset == 3 ? "select 1 from t" : "select 2 from u"), selected);
		}
		page().closeEditor(editor, false);
	}

	public void checkCommentUncomment() throws Exception {
		SQLEditor editor = open("comment", "select 1 from t\n");
		editor.getAction("Comment").run();
		String commented = document(editor).get();
		editor.getAction("Uncomment").run();
		check(commented.equals("--select 1 from t\n") && document(editor).get().equals("select 1 from t\n"), commented);
		page().closeEditor(editor, false);
	}

	/** Line numbers turned on in the preferences show in an editor already open. */
	public void checkLineNumbersFollowPreference() throws Exception {
		SQLEditor editor = open("lines", "select 1\n");
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		store.setValue(SQLEditorPreferencePage.PREF_LINE_NUMBER_RULER, true);
		try {
			boolean shown = false;
			for (Iterator<?> it = ((CompositeRuler) editor.getAdapter(IVerticalRulerInfo.class)).getDecoratorIterator(); it.hasNext();) {
				Object column = it.next();
				shown |= column instanceof LineNumberColumn && ((LineNumberColumn) column).isShowingLineNumbers();
			}
			check(shown, "no line numbers");
			page().closeEditor(editor, false);
		} finally {
			store.setValue(SQLEditorPreferencePage.PREF_LINE_NUMBER_RULER, false);
		}
	}

	/**
	 * The second press selects the statement, through the editor's mouse listener and the viewer's
	 * double-click strategy.
	 */
	public void checkDoubleClickSelectsStatement() throws Exception {
		SQLEditor editor = open("doubleclick", "select 1 from t;\nselect 2 from u;\n");
		StyledText text = ((ISourceViewer) editor.getAdapter(ITextOperationTarget.class)).getTextWidget();
		for (int count = 1; count <= 2; count++) {
			Event event = new Event();
			event.button = 1;
			event.count = count;
			event.x = text.getLocationAtOffset(20).x;
			event.y = text.getLocationAtOffset(20).y + 1;
			text.notifyListeners(SWT.MouseDown, event);
		}
		check("select 2 from u".equals(text.getSelectionText()), text.getSelectionText());
		page().closeEditor(editor, false);
	}

	/**
	 * The reconciler parses the text after a change; the parser reports TODO comments as tasks,
	 * which Next goes to. The outline, which parses too, is kept from following the change.
	 */
	public void checkTaskAnnotatedAndNextGoesToIt() throws Exception {
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		store.setValue("sql_outline_uptodate", false);
		try {
			SQLEditor editor = open("tasks", "select 1 from t\n");
			document(editor).replace(0, 0, "-- TODO index\n");
			IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
			boolean found = false;
			for (long end = System.currentTimeMillis() + 10000; !found && System.currentTimeMillis() < end;) {
				if (!Display.getCurrent().readAndDispatch()) {
					Thread.sleep(20);
				}
				for (Iterator<?> it = model.getAnnotationIterator(); it.hasNext();) {
					found |= it.next() instanceof ISQLAnnotation;
				}
			}
			check(found, "no annotation");
			editor.selectAndReveal(0, 0);
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.navigate.next", null);
			String selected = ((ITextSelection) editor.getSelectionProvider().getSelection()).getText();
			check(selected.contains("TODO index"), selected);
			// saving makes the task a marker over the same text
			editor.doSave(null);
			IMarker marker = ((IFile) editor.getEditorInput().getAdapter(IFile.class)).findMarkers("dbedit.ui.task", true, 0)[0];
			int start = marker.getAttribute(IMarker.CHAR_START, 0);
			String marked = document(editor).get(start, marker.getAttribute(IMarker.CHAR_END, 0) - start);
			check(marked.equals(selected), marked);
			page().closeEditor(editor, false);
		} finally {
			store.setValue("sql_outline_uptodate", true);
		}
	}

	/**
	 * With the stand-in parser tables the parser expects nothing, so the processor offers the
	 * templates (and no database names); a single proposal is inserted once auto insert is on.
	 */
	public void checkContentAssist() throws Exception {
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		store.setValue("autoInsert", true);
		try {
			SQLEditor editor = open("assist", "cou");
			editor.selectAndReveal(3, 0);
			editor.getAction("ContentAssist").run();
			check(document(editor).get().startsWith("SELECT COUNT(*) FROM"), document(editor).get());
			page().closeEditor(editor, false);
		} finally {
			store.setValue("autoInsert", false);
		}
	}

	/** A backslash in a template takes the next character as text, so an escaped brace goes in as is. */
	public void checkTemplateEscape() throws Exception {
		IPreferenceStore store = DbEditPlugin.getDefault().getPreferenceStore();
		store.setValue("autoInsert", true);
		Template template = Template.createTemplate("escaped", "escaped brace", "SELECT '\\{' FROM {position=1} WHERE 1 = 1", true);
		Template.getInstance().addTemplate(template);
		try {
			SQLEditor editor = open("escape", "escap");
			editor.selectAndReveal(5, 0);
			editor.getAction("ContentAssist").run();
			check(document(editor).get().equals("SELECT '{' FROM  WHERE 1 = 1"), document(editor).get());
			page().closeEditor(editor, false);
		} finally {
			Template.getInstance().removeTemplate(template);
			store.setValue("autoInsert", false);
		}
	}

	/** Dropped text goes in at the drop point, or at the caret when it is dropped off the text. */
	public void checkDropText() throws Exception {
		SQLEditor editor = open("drop", "select 1 from t");
		StyledText text = ((ISourceViewer) editor.getAdapter(ITextOperationTarget.class)).getTextWidget();
		Constructor<?> constructor = Class.forName("dbedit.ui.editor.sql.EditorDropListener").getDeclaredConstructor(SQLEditor.class);
		constructor.setAccessible(true);
		DropTargetListener listener = (DropTargetListener) constructor.newInstance(editor);
		// the new editor's text is laid out first
		while (Display.getCurrent().readAndDispatch()) {
		}
		drop(listener, text, text.getLocationAtOffset(6), " 0");
		text.setCaretOffset(text.getCharCount());
		drop(listener, text, new Point(300, 200), " where 2");
		check(document(editor).get().equals("select 0 1 from t where 2"), document(editor).get());
		page().closeEditor(editor, false);
	}

	/** Dropped elements put their queries in at the caret one after the other, in their order. */
	public void checkDropElements() throws Exception {
		SQLEditor editor = open("dropelements", "");
		StyledText text = ((ISourceViewer) editor.getAdapter(ITextOperationTarget.class)).getTextWidget();
		Constructor<?> constructor = Class.forName("dbedit.ui.editor.sql.EditorDropListener").getDeclaredConstructor(SQLEditor.class);
		constructor.setAccessible(true);
		DropTargetListener listener = (DropTargetListener) constructor.newInstance(editor);
		drop(listener, text, new Point(0, 0), new IDbElement[] {query("select 1;\n"), query("select 2;\n")});
		check(document(editor).get().equals("select 1;\nselect 2;\n"), document(editor).get());
		page().closeEditor(editor, false);
	}

	/** An element that holds the query as its user data 257, as a stored query table does. */
	private static IDbElement query(String sql) {
		return (IDbElement) Proxy.newProxyInstance(IDbElement.class.getClassLoader(), new Class<?>[] {IDbElement.class},
				(proxy, method, args) -> "getUserData".equals(method.getName()) && Integer.valueOf(257).equals(args[0]) ? sql : null);
	}

	/** Drags the text over the point of the widget and drops it there. */
	private static void drop(DropTargetListener listener, StyledText text, Point point, Object data) throws Exception {
		Event event = ViewChecks.dndEvent();
		event.widget = text;
		event.x = text.toDisplay(point).x + 1;
		event.y = text.toDisplay(point).y + 1;
		event.data = data;
		DropTargetEvent dropEvent = (DropTargetEvent) DropTargetEvent.class.getConstructors()[0].newInstance(event);
		listener.dragOver(dropEvent);
		listener.drop(dropEvent);
	}

	/**
	 * Execute runs its statement once, also after its result was closed by hand, and a run that
	 * failed leaves none behind.
	 */
	public void checkExecuteAgain() throws Exception {
		page().closeAllEditors(false);
		Database database = CoreChecks.connect("again", "create table t (id int)", "insert into t values (1)");
		List<Object> logged = new ArrayList<Object>();
		ISQLLogListener listener = (message, code, file, when) -> logged.add(message);
		DbEditCore.getDefault().getSQLLog().addLogListener(listener);
		try {
			SQLEditor editor = open("again", "select id from t");
			editor.getAction("Execute").run();
			TableEditor first = (TableEditor) page().getActiveEditor();
			PageChecks.await(() -> !first.getViewer().isRefreshing());
			check(Collections.frequency(logged, "select id from t") == 1, logged);
			// the result closed by hand is the one active last, beside another
			page().activate(editor);
			document(editor).set("select id * 5 from t");
			editor.getAction("Execute").run();
			page().closeEditor(page().getActiveEditor(), false);
			page().activate(editor);
			document(editor).set("select id + 1 from t");
			editor.getAction("Execute").run();
			IEditorPart part = page().getActiveEditor();
			check(part instanceof TableEditor, part);
			TableEditor result = (TableEditor) part;
			PageChecks.await(() -> !result.getViewer().isRefreshing());
			check(result.getViewer().getTable().getItemCount() == 1, result.getViewer().getTable().getItemCount());
			page().activate(editor);
			ViewChecks.answer(SQLErrorDialog.class, IDialogConstants.CANCEL_LABEL);
			ViewChecks.answer(ErrorDialog.class, IDialogConstants.OK_LABEL);
			document(editor).set("select id from missing");
			editor.getAction("Execute").run();
			Field running = SQLEditor.class.getDeclaredField("fStatusVisible");
			running.setAccessible(true);
			check(!running.getBoolean(editor), "a run is left");
		} finally {
			DbEditCore.getDefault().getSQLLog().removeLogListener(listener);
			page().closeAllEditors(false);
			CoreChecks.drop(database);
		}
	}

	/**
	 * The editor's connection selector starts with the only connected database, so all editors
	 * are closed before.
	 */
	public void checkExecuteIntoTableEditor() throws Exception {
		page().closeAllEditors(false);
		Database database = CoreChecks.connect("execute", "create table t (id int)");
		try {
			SQLEditor editor = open("execute", "select id from t");
			IDatabase active = ((IActiveDatabaseProvider) editor.getAdapter(IActiveDatabaseProvider.class))
					.getActiveDatabase();
			check(active == database, active);
			editor.getAction("Execute").run();
			IEditorPart result = page().findEditors(null, TableEditor.EDITOR_ID, IWorkbenchPage.MATCH_ID)[0]
					.getEditor(false);
			check(((IDbElementEditorInput) result.getEditorInput()).getElement() instanceof ITable, result);
			// a statement without result set opens no editor, not even in place of the last one
			document(editor).set("insert into t values (1)");
			editor.getAction("ExecuteReuse").run();
			IEditorReference[] results = page().findEditors(null, TableEditor.EDITOR_ID, IWorkbenchPage.MATCH_ID);
			check(results.length == 1 && results[0].getEditor(false) == result, results.length);
			// a new result replaces the last one; another table editor keeps their shared actions
			OpenEditorAction.openEditor(CoreChecks.table(database, "T"), false);
			document(editor).set("select id from t");
			editor.getAction("Execute").run();
			page().activate(editor);
			editor.getAction("ExecuteReuse").run();
			results = page().findEditors(null, TableEditor.EDITOR_ID, IWorkbenchPage.MATCH_ID);
			for (IEditorReference reference : results) {
				check(results.length == 2 && reference.getEditor(false) instanceof TableEditor, reference.getPart(false));
			}
			// a failing statement comes up in the error dialog, also before any other part has installed it
			Field installed = DbEditPlugin.class.getDeclaredField("fDefaultErrorHandler");
			installed.setAccessible(true);
			installed.set(DbEditPlugin.getDefault(), null);
			DbEditCore.getDataspace().setErrorHandler(null);
			ViewChecks.answer(SQLErrorDialog.class, shell -> {
				WizardChecks.find(shell, StyledText.class, 0).setText("select id + 1 from t");
				ViewChecks.press(shell, null, IDialogConstants.RETRY_LABEL);
			});
			ViewChecks.answer(ErrorDialog.class, IDialogConstants.OK_LABEL);
			document(editor).set("select id from missing");
			editor.getAction("Execute").run();
			check(page().getActiveEditor().getTitle().equals("select id + 1 from t"), page().getActiveEditor().getTitle());
		} finally {
			page().closeAllEditors(false);
			CoreChecks.drop(database);
		}
	}
}
