/*
 * Exports tables as text, either as one file per table in a catalog/schema folder tree or as
 * entries in one zip file. run expands selected databases, catalogs and schemas down to tables.
 * Each table gets its create statement, primary key, index and foreign key statements, and an
 * insert statement per row, under '#' section headers. A type map of the database's types is
 * written at most once per run, before the table output. Overwrite and connect questions are shown
 * on the shell's display thread through syncExec. Per-element failures are collected in a
 * MultiStatus, read afterwards through getStatus, instead of stopping the export.
 */
package dbedit.ui.wizard;

import dbedit.core.ContentAdapter;
import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.ICatalog;
import dbedit.core.IContentObserver;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IForeignKeyRef;
import dbedit.core.IIndex;
import dbedit.core.IQueryBuilder;
import dbedit.core.ISchema;
import dbedit.core.ITable;
import dbedit.ui.internal.ConfigureConnectionsAction;
import dbedit.ui.internal.SharedMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.WorkbenchException;

public class TableExportOperation implements IRunnableWithProgress {

	private IDbElement[] fElements;
	private String fTargetPath;
	private boolean fOverwrite;
	private boolean fZipFiles;
	
	private MultiStatus fStatus;
	private Shell fShell;
	/**
	 * Holds, per unconnected database, the user's answer to the connect prompt asked from
	 * writeInsertStatements. A stored false later suppresses that database's content errors in
	 * handleException.
	 */
	Map fNotConnected;
	/**
	 * Opened by the first zipped table and shared by all later ones; run closes it at the end.
	 */
	private ZipOutputStream fZipStream;
	private PrintWriter fZipWriter;
	/**
	 * Reset at the start of each run and set only after a type map was actually written, so later
	 * tables skip it.
	 */
	private boolean fTypeMapWritten;
	
	/**
	 * Ticks of one table's sub-monitor for its rows; the progress scheme in writeInsertStatements
	 * moves toward this total without reaching it.
	 */
	public static final int INSERT_WORK = 500;
	/**
	 * Ticks per table in the main task: 1 for the create statement and 4 for the rows.
	 */
	public static final int TABLE_WORK = 5;
	/**
	 * Creates a table export operation.
	 * 
	 * @param parent The shell used for confirmation dialogs
	 * @param elements The elements to export
	 * @param targetPath The target folder, or the target zip file
	 * @param overwrite Overwrite existing files without warning
	 * @param zipFiles Write all tables into a single zip file
	 */
	public TableExportOperation(Shell parent, IDbElement[] elements, String targetPath,
			boolean overwrite, boolean zipFiles) {
		Assert.isNotNull(elements, "Elements cannot be null"); //$NON-NLS-1$
		Assert.isNotNull(targetPath, "Path cannot be null"); //$NON-NLS-1$
		
		fShell = parent;
		fElements = elements;
		fTargetPath = targetPath;
		fOverwrite = overwrite;
		fZipFiles = zipFiles;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) 
			throws InvocationTargetException, InterruptedException {
		fStatus = new MultiStatus("dbedit.ui", IStatus.OK, SharedMessages.getString("error_details_msg"), null); //$NON-NLS-1$ //$NON-NLS-2$
		fTypeMapWritten = false;
		// n starts as the number of selected elements. When the first one is a database, n becomes
		// its table count, so a database with 40 tables gives 40 * 5 = 200 ticks. If the count
		// fails, the error is recorded and the element count is kept.
		int n = fElements.length;
		if (n <= 0)
			// no work
			return;
		if (fElements[0] instanceof IDatabase) {
			// Count all the tables if we export a whole database to get more accurate
			// progress monitoring
			try {
				n = ((IDatabase)fElements[0]).getAllTables(monitor).length; 
			} catch (DataException e) {
				fStatus.add(new Status(IStatus.ERROR, "dbedit.ui", IStatus.OK, e.toString(), e)); //$NON-NLS-1$
			}
			
		}
		
		try {
			monitor.beginTask(WizardMessages.getString("TableExport.progress"), n * TABLE_WORK); //$NON-NLS-1$
			
			if (fZipFiles) {
				// ask before replacing an existing zip file
				File targetFile = new File(fTargetPath);
				// Any answer but Yes to replacing an existing zip file aborts the whole run before
				// anything is written.
				if (shouldOverwrite(targetFile) != 0)
					throw new InterruptedException();
			}
			
			// A DataException from one element is recorded, and the loop goes on with the next
			// element.
			for (int i = 0; i < fElements.length; i++) {
				try {
					create(fElements[i], monitor);
				} catch (DataException e) {
					fStatus.add(new Status(IStatus.ERROR, "dbedit.ui", IStatus.OK, e.toString(), e)); //$NON-NLS-1$
				}
			}
			
			// create returns early once the monitor is canceled, so cancellation only surfaces
			// here after the loop.
			if (monitor.isCanceled())
				throw new OperationCanceledException();
				
		} finally {
			monitor.done();
			// Closes the shared zip stream opened by writeZip, also when the run failed or was
			// canceled.
			if (fZipStream != null) {
				try {
					fZipStream.close();
					if (fZipWriter != null)
						fZipWriter.close();
				} catch (IOException e) {
					fStatus.add(new Status(IStatus.ERROR, "dbedit.ui", IStatus.OK, e.toString(), e)); //$NON-NLS-1$
				}
			}
		}
	}
	
	protected void create(IDbElement element, IProgressMonitor monitor) 
			throws DataException, InterruptedException {
		
		if (monitor.isCanceled())
			return;
		
		monitor.subTask(element.getCompleteName(false));
		
		// Any element type code not listed here is ignored and produces no output.
		switch (element.getType()) {
		
		case 256: // table
			create((ITable)element, monitor);
			break;
		
		case 32: // database
			create(((IDatabase)element).getAllTables(monitor), monitor);
			break;
			
		case 64: // catalog
			create(((ICatalog)element).getSchemas(), monitor);
			break;
			
		case 128: // schema
			create(((ISchema)element).getTables(monitor), monitor);
			break;
		}
	}
	
	protected void create(ISchema[] schemas, IProgressMonitor monitor) throws DataException, InterruptedException {
		for (int i = 0; i < schemas.length; i++) {
			create(schemas[i].getTables(monitor), monitor);
		}
	}
	
	protected void create(ITable[] tables, IProgressMonitor monitor) throws DataException, InterruptedException {
		for (int i = 0; i < tables.length; i++) {
			create(tables[i], monitor);
		}
	}
	
	protected void create(ITable table, IProgressMonitor monitor) throws DataException, InterruptedException {

		switch (table.getTableType()) {
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
			// these table types are not exported
			return;
		}
		
		// get path
		String catalogName = table.getCatalogName();
		String schemaName = table.getSchemaName();
		// Builds the relative folder from the non-empty catalog and schema names. Catalog c and
		// schema s give /c/s, and schema s alone gives /s. Neither gives the empty string, so the
		// output goes straight into the target.
		String targetPath = ((catalogName != null && catalogName.length() > 0) ?
				"/" + catalogName :  "") + //$NON-NLS-1$ //$NON-NLS-2$
				((schemaName != null && schemaName.length() > 0) ? 
				"/" + schemaName : ""); //$NON-NLS-1$ //$NON-NLS-2$
		IQueryBuilder builder = DbEditCore.getQueryBuilder(table.getDatabase());
		if (fZipFiles)
			writeZip(targetPath, table, monitor, builder);
		else
			writePlain(targetPath, table, monitor, builder);
	}
	
	protected void writePlain(String targetPath, ITable table, IProgressMonitor monitor, IQueryBuilder builder) throws DataException, InterruptedException {
		// create folder
		File targetFolder = new File(fTargetPath + targetPath);
		if (!targetFolder.exists())		
			targetFolder.mkdirs();
		
		PrintWriter writer = null;
		try {
				// check if type map needs to be written
			if (!fTypeMapWritten) {
				File file= new File(fTargetPath + '/' + "type.map"); //$NON-NLS-1$
				// 0 means write, 1 means keep and 2 means cancel, following the Yes/No/Cancel
				// button order; cancel aborts the whole export.
				int so = shouldOverwrite(file);
				if (so == 2)
					throw new InterruptedException();
				if (so == 0) {
					// The type map is rendered into memory first, so type.map is only created
					// after writeTypeMap reports success, which needs a connected database or the
					// user's consent to connect.
					StringWriter tmpWriter = new StringWriter();
					if (writeTypeMap(table.getDatabase(), new PrintWriter(tmpWriter))) {
						writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8")); //$NON-NLS-1$
						writer.print(tmpWriter.toString());
						// The variable is reused below for the table file; the finally block then
						// closes that later writer.
						writer.close();
						fTypeMapWritten = true;
					}
				}
			}
			// One file per table, named after the table, inside the catalog/schema folder.
			File file= new File(targetFolder, table.getName());
			int so = shouldOverwrite(file);
			if (so == 2)
				throw new InterruptedException();
			// An existing table file the user chose to keep, or whose dialog was closed, is
			// skipped without counting as an error.
			if (so != 0)
				return;
			
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8")); //$NON-NLS-1$
			
			// Row errors don't abort the table; they are merged into the run's status.
			IStatus status = writeComplete(table, writer, monitor, builder);
			
			if (!status.isOK())
				fStatus.addAll(status);
			
		} catch (IOException e) {
			// IO and workbench failures are wrapped so run records them like any other per-element
			// error.
			throw new DataException(e);
		} catch (WorkbenchException e) {
			throw new DataException(e);
		} finally {
			
			if (writer != null)
				writer.close();
		}
	}
	
	protected void writeZip(String targetPath, ITable table, IProgressMonitor monitor, IQueryBuilder builder) throws DataException, InterruptedException {
		
		File targetFile = new File(fTargetPath);
		// A folder given as the zip target cancels the run instead of writing anything.
		if (targetFile.isDirectory())
			throw new InterruptedException();
		try {
			if (fZipStream == null) {
				fZipStream = new ZipOutputStream(new FileOutputStream(targetFile));
				// The writer flushes on each println, so the text reaches the zip stream while the
				// current entry is still open.
				fZipWriter = new PrintWriter(fZipStream, true);
			}
			
			// Zip entry names are relative: /c/s becomes c/s/, so the table entry is c/s/ followed
			// by the table name. An empty path leaves just the table name.
			if (targetPath.startsWith("/"))  //$NON-NLS-1$
				targetPath = targetPath.substring(1);
			if (targetPath.length() > 0)
				targetPath += "/"; //$NON-NLS-1$
			
			// check if type map needs to be written
			if (!fTypeMapWritten) {
				StringWriter tmpWriter = new StringWriter();
				if (writeTypeMap(table.getDatabase(), new PrintWriter(tmpWriter))) {
					// The type map becomes a root-level type.map entry, placed before the current
					// table's entry.
					ZipEntry entry = new ZipEntry("type.map"); //$NON-NLS-1$
					fZipStream.putNextEntry(entry);
					fZipWriter.println(tmpWriter.toString());
					fZipStream.closeEntry();
					fTypeMapWritten = true;
				}
			}
				
			ZipEntry entry = new ZipEntry(targetPath + table.getName());
			fZipStream.putNextEntry(entry);

			IStatus status = writeComplete(table, fZipWriter, monitor, builder);
			
			if (!status.isOK())
				fStatus.addAll(status);
		} catch (Exception e) {
			// Any failure in this block, including a DataException from the builder, is wrapped
			// again as a DataException for run to record.
			throw new DataException(e);
		} finally {
			try {		
				// Each table's entry is flushed and closed here, also when writing it failed.
				if (fZipStream != null) {
					fZipStream.flush();
					fZipStream.closeEntry();
				}
			} catch (IOException e) {
				throw new DataException(e);
			}
		}
	}
	
	private IStatus writeComplete(ITable table, PrintWriter writer, IProgressMonitor monitor, IQueryBuilder builder) throws DataException, IOException {
		// The create statement is built first and counts as one of the table's five ticks; the
		// rows get the other four through a sub-monitor.
		String createStatement = createCreateStatement(table, builder);		
		monitor.worked(1);
		
		// The version number follows #version with no separator.
		writer.println("#version" + ExportTags.VERSION); //$NON-NLS-1$
		writer.println("#options"); //$NON-NLS-1$
		writer.println(createQuoteEntry(builder));
		writer.println("#create"); //$NON-NLS-1$
		writer.println(createStatement);
		writeAlterTableStatements(table, writer, builder);
		writer.println("#inserts"); //$NON-NLS-1$
		IStatus status = writeInsertStatements(table, writer, new SubProgressMonitor(monitor, 
				TABLE_WORK - 1), builder);
		return status;
	}
	
	protected int shouldOverwrite(final File file) {
		// Returns 0 without asking when overwrite was chosen or the file doesn't exist; otherwise
		// it returns the index of the pressed dialog button.
		if (fOverwrite || !file.exists())
			return 0;
		// Starts as 2, the Cancel index.
		final int[] ret = new int[] {2};
		fShell.getDisplay().syncExec(new Runnable() {
			public void run() {
				MessageDialog dialog = 
					new MessageDialog(
						fShell,
						WizardMessages.getString("TableExport.confirm_title"), //$NON-NLS-1$
						null,
						WizardMessages.getFormattedString("TableExport.confirm_msg", //$NON-NLS-1$
								new Object[] {file}),
						MessageDialog.QUESTION,
						new String[] {
								SharedMessages.getString("yes_label"), //$NON-NLS-1$
								SharedMessages.getString("no_label"), //$NON-NLS-1$
								SharedMessages.getString("cancel_label")}, //$NON-NLS-1$
						0);
				ret[0] = dialog.open();
			}
		});
		return ret[0];
	}
	
	protected String createQuoteEntry(IQueryBuilder builder) {
		return builder.replaceQuote("quote=*", "*");
	}
	
	protected String createCreateStatement(ITable table, IQueryBuilder builder) throws DataException {
		return builder.buildCreateTableStatement(table, false, false, true) + ";"; //$NON-NLS-1$
	}
	
	protected String createInsertStatement(ITable table, Object[] values, IQueryBuilder builder) throws DataException {
		return builder.buildInsertStatement(table, values, false, true) + ";"; //$NON-NLS-1$
	}
	
	protected String createAlterTableStatement(IForeignKeyRef keyRef, IQueryBuilder builder) {
		return builder.buildAlterTableStatement(keyRef, false, true) + ";"; //$NON-NLS-1$
	}
	
	protected String createAlterTableStatement(IIndex index, IQueryBuilder builder) {
		return builder.buildAlterTableStatement(index, false, true) + ";"; //$NON-NLS-1$
	}
	
	protected String createIndexStatement(IIndex index, IQueryBuilder builder) {
		return builder.buildCreateIndexStatement(index, false, true) + ";"; //$NON-NLS-1$
	}
	
	protected boolean writeTypeMap(IDatabase database, PrintWriter writer) throws DataException, IOException, WorkbenchException {

		// When the database stays unconnected, nothing is written and the type-map flag stays
		// false, so the next table tries again.
		if (!checkDatabaseConnected(database, true))
			return false;
		new TypeMap(database.getTypes()).save(writer);
		return true;
	}
	
	protected void writeAlterTableStatements(ITable table, PrintWriter writer, IQueryBuilder builder) throws DataException, IOException {
		writer.println("#primary_key"); //$NON-NLS-1$
		IIndex primaryKey = table.getPrimaryKey();
		if (primaryKey != null)
			writer.println(createAlterTableStatement(primaryKey, builder));
		writer.println("#indexes"); //$NON-NLS-1$
		IIndex[] indexs = table.getIndexes();
		for (int i = 0; i < indexs.length; i++) {
			// The reference comparison skips the index that is the primary key, which was already
			// written above as an ALTER statement.
			if (indexs[i] != primaryKey)
				writer.println(createIndexStatement(indexs[i], builder));
		}
		writer.println("#constraints"); //$NON-NLS-1$
		IForeignKeyRef[] keyRefs = table.getForeignKeyRefs();
		for (int i = 0; i < keyRefs.length; i++) {
			writer.println(createAlterTableStatement(keyRefs[i], builder));
		}
	}
	
	protected IStatus writeInsertStatements(final ITable table, 
			final PrintWriter writer, final IProgressMonitor monitor, final IQueryBuilder builder) {
		// Gathers per-row errors; writeComplete returns them for the caller to merge into the
		// run's status.
		final MultiStatus status = new MultiStatus("dbedit.ui", IStatus.OK,  //$NON-NLS-1$
				WizardMessages.getString("error_occurred"), null); //$NON-NLS-1$
		final IDatabase database = table.getDatabase();
		IContentObserver observer = new ContentAdapter() {
						
			// One tick is reported per currentIncrement rows, starting at 8. Each time worked
			// reaches halfWay, the increment doubles and halfWay moves halfway toward INSERT_WORK.
			// So ticks 1 to 250 take 2000 rows, ticks up to 375 take 16 rows each, then 32 rows
			// each, and so on. The bar keeps moving without a known row count.
			private int halfWay = INSERT_WORK / 2;

			private int currentIncrement = 8;

			private int nextProgress = currentIncrement;

			private int worked;
			
			/* (non-Javadoc)
			 * @see dbedit.core.ContentAdapter#elementRetrieved(java.lang.Object)
			 */
			public void elementRetrieved(Object element) {
				try {
					writer.println(createInsertStatement(table, (Object[])element, builder));
					--nextProgress;
					if (nextProgress <= 0) {
						monitor.worked(1);
						worked++;
						
						if (worked >= halfWay) {
							currentIncrement *= 2;
							halfWay += (INSERT_WORK - halfWay) / 2;
						}	

						nextProgress = currentIncrement;
					}
					
				} catch (DataException e) {
					status.add(new Status(IStatus.ERROR, 
							"dbedit.ui", IStatus.OK, e.toString(), e)); //$NON-NLS-1$
				}
			}
			/* (non-Javadoc)
			 * @see dbedit.core.ContentAdapter#handleException(java.lang.Throwable)
			 */
			public void handleException(Throwable exception) {
				Boolean b = fNotConnected != null ? 
						(Boolean)fNotConnected.get(database) : null;
				// The error is reported unless the user declined to connect this database at the
				// insert prompt (stored false); with no stored answer, or a stored true, it is
				// added.
				if (b != null && b.booleanValue() || b == null)
					status.add(new Status(IStatus.ERROR, 
						"dbedit.ui", IStatus.OK, exception.toString(), exception)); //$NON-NLS-1$
			}
			
			// The content fetch sees the table as disconnected once the monitor is canceled.
			public boolean isConnected() {
				return !monitor.isCanceled();
			}
		};

		// copy content
		if (!checkDatabaseConnected(database, false))
			return status;
		// Reached only when the database is connected, the user agreed to connect, or an answer
		// was already stored; otherwise the #inserts section stays empty.
		monitor.beginTask("", INSERT_WORK); //$NON-NLS-1$
		table.getContent(observer, null, false, -1, -1, null, null, 0, false);
		monitor.done();
		return status;
	}

	/**
	 * Prompts for an unconnected database when a shell exists. With askAgain false, the answer is
	 * stored, and later calls return true without asking again, even after a no. With askAgain
	 * true, nothing is stored, so the question can come again. Without a shell, it returns true
	 * without connecting.
	 */
	private boolean checkDatabaseConnected(final IDatabase database, boolean askAgain) {
		if (!database.isConnected()) {
			if (fNotConnected == null)
				fNotConnected = new HashMap();
			if (fShell != null && !fNotConnected.containsKey(database)) {
				final boolean[] ret = new boolean[1];
				fShell.getDisplay().syncExec(new Runnable() {
					public void run() {
						ret[0] = MessageDialog.openQuestion(fShell,
								SharedMessages.getString("confirm_open_title"), //$NON-NLS-1$
								SharedMessages.getFormattedString("confirm_open_label", //$NON-NLS-1$
										new Object[] {database.getConfiguration().getUrl()}));
					}
				});
				if (!askAgain)
					fNotConnected.put(database, new Boolean(ret[0]));
				if (!ret[0])
					return false;
				ConfigureConnectionsAction.openConnection(
						new IDatabase[] {database});
			}
		}
		return true;
	}
	
	/**
	 * Null until run has been called; afterwards it holds the collected errors, or is OK when
	 * there were none.
	 */
	public IStatus getStatus() {
		return fStatus;
	}
}
