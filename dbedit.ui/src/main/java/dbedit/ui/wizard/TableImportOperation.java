/*
 * Imports table dump files from a zip archive or a directory into a target database, catalog or
 * schema container, in a fixed sequence of passes. run creates the status and execution context
 * and calls doImport, which for each pass walks every selected file and hands a fresh reader to
 * readTable. readTable parses the dump header and create statement, then reads on section by
 * section only as far as the current pass needs, and calls a handler that executes the statements.
 * Failures for each file are gathered in a MultiStatus that callers read through getStatus after
 * run returns.
 */
package dbedit.ui.wizard;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.ExecutionContext;
import dbedit.core.ICatalog;
import dbedit.core.IContainer;
import dbedit.core.IDatabase;
import dbedit.core.IQueryBuilder;
import dbedit.core.ISchema;
import dbedit.ui.DbEditPlugin;
import dbedit.ui.internal.SharedMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FileSystemElement;

/**
 * Each file is reopened and read from its start once per pass, so fVersion and fQuoteString are
 * overwritten on every read and describe only the file being read.
 */
public class TableImportOperation implements IRunnableWithProgress { 
	private IContainer fContainer;
	/**
	 * Replaced on every run, so getStatus returns null before the first run.
	 */
	private MultiStatus fStatus;
	private Shell fShell;
	private ImportOptions fOptions;
	private IQueryBuilder fBuilder;
	/**
	 * Holds the identifier quote text taken from the dump's options line; it is empty when that
	 * line has no '=', which makes removeQuotes return its input unchanged.
	 */
	private String fQuoteString;
	private class ImportElement {
		public void accept(ImportElementVisitor visitor) {
			switch (visitor.pass) {
				case PASS_CREATE_TABLE : break;
			}
		}
	}
	private class ImportElementVisitor {
		int pass;
		IProgressMonitor monitor;
		IDatabase database;
		public boolean visit(ImportElement element, int pass) {
			if (pass != this.pass) return true;
			element.accept(this);
			return false;
		}
	}
	
	
	/**
	 * Progress state for doProgress. It is kept on the instance and is not reset between tables,
	 * so later tables continue from the pace the earlier ones reached.
	 */
	private int totalWork = 5000;
	private int halfWay;
	private int currentIncrement = 4;
	private int nextProgress = currentIncrement;
	private int worked;
	
	
	private String fVersion;
	private ExecutionContext fExecutionContext;
	
	private static final int PASS_CREATE_TABLE = 1;
	private static final int PASS_CREATE_INDEX = 2;
	private static final int PASS_CONSTRAINTS = 3;
	private static final int PASS_INSERT = 4;
	/**
	 * The pass loop is outermost, so every selected table is created before any index is built,
	 * and all rows are inserted before any constraint statement runs.
	 */
	private int[] passes = new int[] { PASS_CREATE_TABLE, PASS_CREATE_INDEX, PASS_INSERT, PASS_CONSTRAINTS }; 
	/**
	 * readLine joins physical lines until one ends with this delimiter, then strips it.
	 */
	private static final String STATEMENT_DELIM = ";";
	
	public TableImportOperation(Shell parentShell,
		IContainer targetContainer,
		ImportOptions options)
	{
		Assert.isNotNull(parentShell);
		Assert.isNotNull(targetContainer);
		Assert.isNotNull(options);
		fShell = parentShell;
		fContainer = targetContainer;
		fOptions = options;
		// The builder belongs to the target's database and is used for quote rewriting and type
		// mapping.
		fBuilder = DbEditCore.getQueryBuilder(fContainer.getAdapter(IDatabase.class));
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		fStatus = new MultiStatus("dbedit.ui",
			IStatus.OK,
			SharedMessages.getString("error_details_msg"),
			null);

		try {
			// Each file takes one unit per pass, so 3 files and 4 passes give 12 units;
			// directories and type.map are skipped and never use their share.
			monitor.beginTask(
				WizardMessages.getFormattedString("TableImportOperation.import_progress", new Object[] { fContainer.getCompleteName(false) }),
				fOptions.elements.length * passes.length);
			
			fExecutionContext = new ExecutionContext("gaga");
			fExecutionContext.associateProgressMonitor(monitor);
			DbEditPlugin.getDefault().getDefaultErrorHandler().setContext(fExecutionContext);
			
			doImport(fContainer, ".", fOptions.elements, monitor, 0);
			
			// A cancel turns into OperationCanceledException only after every pass has stopped;
			// monitor.done still runs in the finally block.
			if (monitor.isCanceled())
				throw new OperationCanceledException();
		} finally {
			monitor.done();
		}
	}

	protected void doImport(IContainer target, String path, Object[] elements, IProgressMonitor monitor, int depth) {
		int type = target.getType();
		if (type == 64)
			((ICatalog) target).getName();
		else if (type == 128) {
			((ISchema) target).getName();
			((ISchema) target).getCatalogName();
		}
		try {
			// The catch is outside this loop, so an IOException (for example, the archive cannot
			// be opened) ends all remaining passes and is recorded once.
			for (int i = 0; i < passes.length && !monitor.isCanceled(); i++) {
				if (fOptions.zipped)
					readZip(target, monitor, elements, passes[i], depth);
				else
					readDirectory(monitor, elements, passes[i]);
			}
		} catch (IOException e) {
			fStatus.add(new Status(IStatus.ERROR,
				"dbedit.ui",
				IStatus.OK,
				e.toString(),
				e));
		}		
		
	}
	protected void readZip(IContainer target, IProgressMonitor monitor, Object[] elements, int pass, int depth) throws IOException {
		// The archive is opened again for each pass and closed in the finally block even when
		// reading fails.
		ZipFile zipFile = new ZipFile(fOptions.source);
		try {
		for (int i = 0; i < elements.length && !monitor.isCanceled(); i++) {
			//process the subelement
			if (elements[i] instanceof FileSystemElement) {
				FileSystemElement elem = (FileSystemElement) elements[i];
				Object object = elem.getFileSystemObject();
				if (object instanceof ZipEntry) {
					ZipEntry entry = (ZipEntry) object;
					if (!entry.isDirectory() && !"type.map".equals(entry.getName())) {
						// Each file takes one unit of the parent monitor, split into 10 ticks that
						// the pass handlers use.
						SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
						subMonitor.beginTask("", 10);
						try {
							BufferedReader in = null;
							try {
								in = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry), "UTF8"));
							} catch (IOException e) {
								in = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));
							}
							readTable(target, in, subMonitor, pass, depth);
							in.close();
						} finally {
							subMonitor.done();
						}
					}
				}
			}
		}
		} finally {
			zipFile.close();
		}
	}

	protected void readDirectory(IProgressMonitor monitor, Object[] elements, int pass) throws IOException {
		// When the source is not a directory the pass reads nothing and reports no error.
		if (!fOptions.source.isDirectory()) 
			return;
		for (int i = 0; i < elements.length; i++) {
			//process the subelement
			if (elements[i] instanceof FileSystemElement) {
				FileSystemElement elem = (FileSystemElement) elements[i];
				Object object = elem.getFileSystemObject();
				if (object instanceof File) {
					File file = (File) object;
					if (!file.isDirectory() && !"type.map".equals(file.getName())) {
						SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
						subMonitor.beginTask("", 10);
						try {
							FileInputStream stream = new FileInputStream(file);
							BufferedReader in = null;
							try {
								in = new BufferedReader(new InputStreamReader(stream, "UTF8"));
							} catch (IOException e) {
								in = new BufferedReader(new InputStreamReader(stream));
							}
							readTable(fContainer, in, subMonitor, pass, 0);
							stream.close();
						} finally {
							subMonitor.done();
						}
					}
				}
			}
		}
	}
	/**
	 * A failed type map read reports the error to the user and cancels the monitor, which stops
	 * later files and passes.
	 */
	protected void readTypeMap(Reader in, IProgressMonitor monitor) {
		monitor.subTask(WizardMessages.getString("TableImportOperation.task_mapping"));
		try {
			fOptions.readTypeMap(in);
		} catch (Exception e) {
			DbEditPlugin.handleError(fShell, WizardMessages.getString("TableImport.error_read"), e);
			monitor.setCanceled(true);
		}
	}
	/**
	 * The expected layout is an optional version line, the quote option line, an optional
	 * structure header, the create statement, then the index, constraint and insert sections. Each
	 * pass skips forward to its own section. For example, the insert pass reads the index and
	 * alter statements and discards them.
	 */
	protected void readTable(IContainer target, BufferedReader in, IProgressMonitor monitor, int pass, int depth) {
		try {
			fVersion = readVersion(in);
			fQuoteString = readQuoteString(in);
			
			String statement = readCreateStatement(in);
			// Taken before insertTarget, so the name has no container prefix. For "create table T1
			// (id int)" it is "T1", the text up to the character before '('.
			String[] tableName = new String[] { statement.substring("create table ".length(), statement.indexOf('(') - 1) };
			statement = insertTarget(statement, "create table ", target);
			
			IDatabase database = 
				target.getAdapter(IDatabase.class);
			Assert.isNotNull(database);
			// A result of 1 from the connection prompt cancels the monitor, and the method returns
			// before any statement runs.
			if (DbEditPlugin.confirmOpenConnection(database, fShell, false) == 1)
				monitor.setCanceled(true);
			if (monitor.isCanceled()) return;
			
			if (pass == PASS_CREATE_TABLE) {
				if (!fOptions.createTables) return;
				handleCreateTable(monitor, statement, tableName, database);
				return;
			}
			
			String[] indexes = readIndexStatements(in);
			if (pass == PASS_CREATE_INDEX) {
				if (!fOptions.createIndexes) return;
				handleCreateIndex(target, monitor, tableName, database, indexes);
				return;
			}
			
			String[] alters = readAlterStatements(in);
			if (pass == PASS_CONSTRAINTS) {
				if (!fOptions.createConstraints) return;
				handleCreateConstraint(target, monitor, tableName, database, alters);
				return;
			}
			
			if (pass == PASS_INSERT) {
				if (!fOptions.insertContent) return;
				handleInsert(target, in, monitor, tableName, database);
				return;
			}
		} catch (Exception e) {
			fStatus.add(new Status(IStatus.ERROR,
				"dbedit.ui",
				IStatus.OK,
				e.toString(),
				e));
		}				
	}
	private void handleInsert(IContainer target, BufferedReader in, IProgressMonitor monitor, String[] tableName, IDatabase database) throws IOException, DataException {
		if (fVersion != null) in.readLine(); //skip #inserts line
		
		monitor.subTask(WizardMessages.getFormattedString("TableImportOperation.insert_progress", tableName));
		
		// Takes 8 of the file's 10 ticks; flag 4 is
		// SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK.
		SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 8, 4);
		subMonitor.beginTask(WizardMessages.getFormattedString("TableImportOperation.insert_progress", tableName), totalWork);
		
		try {
			int count = 0;
			// The row count is first shown after 5 seconds and then at most every 3 seconds.
			long time = System.currentTimeMillis() + 5000;
			while (true) {
				
				String statement = readInsertStatement(in);
				if (statement == null) break;
				
				statement = insertTarget(statement, "insert into ", target);
				database.execute(statement, false);
				
				count++;
				// Cancel is checked after each statement runs, so the rows already inserted stay
				// in the database.
				if (subMonitor.isCanceled())
					return;
				doProgress(subMonitor);
				
				if (System.currentTimeMillis() > time) {
					subMonitor.subTask(WizardMessages.getFormattedString("TableImportOperation.rows_msg", new Object[] { new Integer(count) }));
					time = System.currentTimeMillis() + 3000;
				}
			}
		} finally {
			subMonitor.done();
		}
	}
	private void handleCreateConstraint(IContainer target, IProgressMonitor monitor, String[] tableName, IDatabase database, String[] alters) throws DataException {
		monitor.subTask(WizardMessages.getFormattedString("TableImportOperation.alter_progress", tableName));
		SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
		subMonitor.beginTask("", alters.length);
		try {
			for (int i = 0; i < alters.length; i++) {	
				// Qualifies both the altered table and the table named after " references ".
				String statement = insertTarget(alters[i], "alter table ", target);
				statement = insertTarget(statement, " references ", target);
				database.execute(statement, false);
				
				if (subMonitor.isCanceled())
					return;
				subMonitor.worked(1);
			}
		} finally {
			subMonitor.done();
		}
	}
	/**
	 * insertTarget returns the same String object when its marker is absent, so the identity
	 * checks try "create index", then "create unique index", then "alter table". With schema S,
	 * "create index IX on T (a)" becomes "create index S.IX on S.T (a)".
	 */
	private void handleCreateIndex(IContainer target, IProgressMonitor monitor, String[] tableName, IDatabase database, String[] indexes) throws DataException {
		monitor.subTask(WizardMessages.getFormattedString("TableImportOperation.create_index_progress", tableName));
		SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
		subMonitor.beginTask("", indexes.length);
		try {
			for (int i = 0; i < indexes.length; i++) {
				String statement = insertTarget(indexes[i], "create index ", target);
				if (statement == indexes[i])
					statement = insertTarget(statement, "create unique index ", target);
				if (statement == indexes[i])
					statement = insertTarget(statement, "alter table ", target);
				statement = insertTarget(statement, " on ", target);
				database.execute(statement, false);

				if (subMonitor.isCanceled())
					return;
				subMonitor.worked(1);
			}
		} finally {
			subMonitor.done();
		}
	}
	private void handleCreateTable(IProgressMonitor monitor, String statement, String[] tableName, IDatabase database) throws DataException {
		monitor.subTask(WizardMessages.getFormattedString("TableImportOperation.create_table_progress", tableName));
		try {
			database.execute(statement, false);
		} finally {
			// The tick is counted even when execute throws.
			monitor.worked(1);
		}

	}
	/**
	 * Only the first occurrence of sub gets the prefix. A database target, or a statement without
	 * sub, gets back the same object. For schema S, "insert into T values (1)" becomes "insert
	 * into S.T values (1)"; the name is quoted when quoteIdentifiers is set.
	 */
	private String insertTarget(String statement, String sub, IContainer target) {
		if (target instanceof IDatabase) return statement;
		StringBuffer sb = new StringBuffer(statement);
		int index = statement.indexOf(sub);
		if (index != -1) {
			sb.insert(index + sub.length(), target.getCompleteName(fOptions.quoteIdentifiers) + ".");
			statement = sb.toString();
		}
		return statement;
	}
	private String readVersion(BufferedReader in) throws IOException {
		Assert.isLegal(in.markSupported(), "Character stream unsupported");
		
		// When the first line is not a version line, reset lets readQuoteString read it again. An
		// empty stream makes readLine return null and the indexOf call throw, which readTable
		// records.
		in.mark(256);
		String line = in.readLine();
		int index = line.indexOf("#version");		
		if (index != -1)
			return line.substring(index, "#version".length());
		in.reset();
		return null;
	}
	/**
	 * An "#options" line is skipped, and the value after the first '=' is the quote text. For
	 * example, "q=`" gives "`".
	 */
	private String readQuoteString(BufferedReader in) throws IOException {
		String line = in.readLine();
		if ("#options".equals(line))
			line = in.readLine();
		int index = line.indexOf('=');
		return index != -1 ? line.substring(index + 1) : "";
	}
	private String replace(String string) {
		// A null from end of stream passes through, which ends the insert loop.
		if (string == null) return null;
		
		if (fOptions.quoteIdentifiers) 
			return fBuilder.replaceQuote(string, fQuoteString);
		else
			return removeQuotes(string);
	}
	/**
	 * Drops each occurrence of the quote text outside single-quoted literals and keeps text inside
	 * literals. For the quote " the input "T" 'a"b' becomes T 'a"b'.
	 */
	private String removeQuotes(String string) {
		StringBuffer sb = new StringBuffer();
		boolean inQuote = false;
		int segmentStart = 0;
		 
		char[] quoteChars = fQuoteString.toCharArray();
		if (quoteChars.length == 0) return string;
		int length = string.length();
		int quoteLength = fQuoteString.length();

		int quoteIndex = 0;
		int matchStart = 0;
		
		for (int j = 0; j < length; j++) {
			char ch = string.charAt(j);
			if (ch == '\'') {
				inQuote = !inQuote;
			} else if (ch == quoteChars[quoteIndex] && !inQuote) {
				if (quoteIndex == 0)
					matchStart = j;
				quoteIndex++;
				if (quoteIndex == quoteChars.length) {
					if (matchStart > 0) 
						sb.append(string.substring(segmentStart, matchStart));
					sb.append("");
					j = matchStart + quoteLength; //over quote
					segmentStart = j;
					quoteIndex = 0;
				} 
			} else if (quoteIndex > 0) {
				quoteIndex = 0;
				j = matchStart;
			}
		}
		
		sb.append(string.substring(segmentStart));
		return sb.toString();
	}
	
	protected String readCreateStatement(BufferedReader in) throws IOException {
		if (fVersion != null) in.readLine(); //skip #structure line
		// Quote handling runs first and type mapping second, on the whole statement.
		return replaceTypes(replace(readLine(in, new StringBuffer())));
	}
	protected String readAlterStatement(BufferedReader in) throws IOException {
		while (true) {
			// Peeks before consuming. The section ends at "#inserts" in versioned dumps and at the
			// first "insert into" otherwise, so no insert row is consumed here.
			int i = startsWith(in, "alter table", null, null, null, fVersion != null ? "#inserts" : "insert into");
			if (i == 0) return null;
			String line = readLine(in, new StringBuffer());
			// Statements that do not start with "alter table" are read and skipped. Primary keys
			// are left to readIndexStatements, which reads them in the index section.
			if (line.indexOf(" primary key ") == -1 && i == 1) //primary keys excluded
				return replace(line);
		}		
	}
	protected String readIndexStatement(BufferedReader in) throws IOException {
		while (true) {
			// Alter table lines count as indexes: the primary key, and the unique indexes, which
			// Export writes as unique constraints.
			int i = startsWith(in, "create unique index", "create index", "alter table", null, fVersion != null ? "#constraints" : "insert into");
			if (i == 0) return null;
			String line = readLine(in, new StringBuffer());
			if (i == 1)
				return replace(line);
		}		
	}
	
	/**
	 * Peeks at the next line: 0 at end of stream or end marker, 1 if it matches a prefix, 2 otherwise.
	 */
	private int startsWith(BufferedReader in, String prefix1, String prefix2, String prefix3, String sub, String endMarker) throws IOException {
		Assert.isLegal(in.markSupported(), "Character stream unsupported");
		
		// The peek covers the longest prefix plus 256 characters. The mark limit is one larger, so
		// reset still works after a full read.
		int bufferLength = Math.max(prefix1.length(), prefix2 != null ? prefix2.length() : 0);
		if (prefix3 != null) bufferLength = Math.max(bufferLength, prefix3.length());
		bufferLength += 256;
		
		in.mark(bufferLength + 1);
		char[] buf = new char[bufferLength];
		try {
			int length = in.read(buf);
			if (length == -1) return 0;
			String text = new String(buf, 0, length);
			// The end marker is tested before the text is cut at the first newline.
			if (text.startsWith(endMarker))
				return 0;
			int index = text.indexOf("\n");
			if (index != -1)
				text = text.substring(0, index); 
			
			if (text.startsWith(prefix1)
			|| (prefix2 != null && text.startsWith(prefix2))
			|| (prefix3 != null
				&& text.startsWith(prefix3)
				&& !(sub != null && (sub == null || text.indexOf(sub) == -1)))) return 1; else return 2;
		} finally {
			in.reset();
		}		
	}
	
	protected String[] readAlterStatements(BufferedReader in) throws IOException {
		List statements = new ArrayList();
		// The constraints header line is consumed only in versioned dumps; unversioned dumps go
		// straight to the statements.
		if (fVersion != null) in.readLine(); //skip #constraints line
		while (true) {
			String statement = readAlterStatement(in);
			if (statement == null) break;
			statements.add(statement);
		}
		return (String[]) statements.toArray(new String[statements.size()]);
	}
	protected String[] readIndexStatements(BufferedReader in) throws IOException {
		List statements = new ArrayList();
		if (fVersion != null) {
			String line = in.readLine(); //section header
			int index = line.indexOf("#primary_key");
			// A primary key statement is taken only when the section header names one and the
			// section is not empty.
			if (index != -1 && startsWith(in, "alter table", null, null, null, "#indexes") == 1) { //read primary key statement (if any)
				String statement = readIndexStatement(in);
				if (statement != null) statements.add(statement);
			}
			line = in.readLine(); //skip next section header
		}
		// Runs until readIndexStatement meets "#constraints", or "insert into" in unversioned
		// dumps.
		while (true) {
			String statement = readIndexStatement(in);
			if (statement == null) break;
			statements.add(statement);
		}
		return (String[]) statements.toArray(new String[statements.size()]);
	}
	protected String readInsertStatement(BufferedReader in) throws IOException {
		StringBuffer sb = new StringBuffer();
		return replace(readLine(in, sb));
	}
	/**
	 * Returns null only when the stream is already exhausted. A final statement without ';' is
	 * returned as it is. The lines "insert into T values (1," and "2);" give "insert into T values
	 * (1,\n2)".
	 */
	private String readLine(BufferedReader reader, StringBuffer line) throws IOException {
		String string = null;
		while ((string = reader.readLine()) != null) {
			if (line.length() > 0) line.append('\n');
			line.append(string);
			if (string.endsWith(STATEMENT_DELIM)) {
				line.setLength(line.length() - STATEMENT_DELIM.length());
				break;
			}
		}
		if (string == null && line.length() == 0) return null;
		return line.toString();
	}
	
	public IStatus getStatus() {
		return fStatus;
	}
	
	private String replaceTypes(String string) {
		TypeMap map = fOptions.typeMap;
		
		// Entries are applied in list order, so each later mapping sees the output of the earlier
		// ones; entries without a custom value are skipped.
		for (int i = 0; i < map.entries.size(); i++) {
			TypeMap.MapEntry entry = (TypeMap.MapEntry) map.entries.get(i);
			if (entry.custom != null) {
				String cmp = fBuilder.replace(string, entry.mapping, entry.custom);
				
				String param = entry.param;
					for (int j = 0; j < cmp.length() && j < string.length(); j++) {
						if (cmp.charAt(j) != string.charAt(j)) {
							int diffIndex = j;
							break;
						}
					}
				string = fBuilder.replace(string, entry.mapping, entry.custom);
			}
		}
		return string;
	}
	private String openTypeParamDialog(String statement, String param) {
		final InputDialog dlg = new InputDialog(fShell, 
			"Type parameter",
			"Found a parameterized type mapping. Please specify parameter value(s).\nStatement: " + statement,
			param,
			null);
		final String[] ret = new String[] { param };
		// Runs the dialog through syncExec on the display thread, since the operation may run in a
		// forked thread. If the dialog is cancelled, the default param is returned.
		fShell.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (dlg.open() == Window.OK) 
					ret[0] = dlg.getValue();
			}
		});
		return ret[0];
	}
	private void doProgress(IProgressMonitor monitor) {
		// A tick is reported every currentIncrement rows. halfWay starts at 0, so the first tick
		// (after 4 rows) doubles the step to 8 and sets halfWay to 2500. From then on the step
		// doubles each time worked reaches halfWay, which moves halfWay half of the remaining
		// distance toward totalWork.
		if (--nextProgress <= 0) {
			monitor.worked(1);
			worked++;	
			if (worked >= halfWay) {
				currentIncrement *= 2;
				halfWay = halfWay + (totalWork - halfWay) / 2;
			}
			nextProgress = currentIncrement;
		}
	}
}
