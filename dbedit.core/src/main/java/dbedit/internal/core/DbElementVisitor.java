/*
 * Walks the element tree driven by DbElement.accept. Each visit checks for cancellation, advances
 * progress, then dispatches on the element's type code to a per-type hook whose result decides
 * whether that element's children are visited. Every hook returns true, so a subclass overrides
 * only the types it cares about.
 */
package dbedit.internal.core;

import dbedit.core.ICatalog;
import dbedit.core.IColumn;
import dbedit.core.IDataRoot;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IDbElementVisitor;
import dbedit.core.IForeignKeyRef;
import dbedit.core.IIndex;
import dbedit.core.IKeyRef;
import dbedit.core.IPrimaryKeyRef;
import dbedit.core.ISchema;
import dbedit.core.ITable;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 *	Core.Db
 *
 *	@see     dbedit.core
 */
public class DbElementVisitor implements IDbElementVisitor {
	/**
	 * halfWay starts at 0, so the first reported unit already doubles the step. With totalWork
	 * 100, the first unit comes after 4 visits, the step becomes 8 and halfWay 50. At 50 units it
	 * becomes 16 and halfWay 75, so units thin out as work nears totalWork.
	 */
	private int totalWork, halfWay;
	private int currentIncrement = 4, nextProgress = currentIncrement;
	private int worked = 0;
	protected IProgressMonitor fMonitor;

	public DbElementVisitor() {
	}

	public DbElementVisitor(IProgressMonitor monitor, int work) {
		fMonitor = monitor;
		totalWork = work;
	}

	/**
	 * Without a monitor this never cancels and counts no progress. A cancel returns true before
	 * progress is counted.
	 */
	protected boolean isCanceled() {
		if (fMonitor != null) {
			if (fMonitor.isCanceled()) {
				return true;
			}
			doProgress();
		}
		return false;
	}

	protected void doProgress() {
		--nextProgress;
		if (nextProgress <= 0) {
			fMonitor.worked(1);
			worked++;
			if (worked >= halfWay) {
				currentIncrement *= 2;
				halfWay += (totalWork - halfWay) / 2;
			}
			nextProgress = currentIncrement;
		}
	}

	public boolean visit(IDbElement element) {
		if (isCanceled()) {
			return false;
		}
		// dispatch on the element type code
		switch (element.getType()) {
		case 16:
			return visitRoot((IDataRoot)element);
		case 32:
			return visitServer((IDatabase)element);
		case 64:
			return visitCatalog((ICatalog)element);
		case 128:
			return visitSchema((ISchema)element);
		case 256:
			return visitTable((ITable)element);
		case 512:
			return visitColumn((IColumn)element);
		case 1024:
			return visitIndex((IIndex)element);
		case 2048:
			return visitPrimaryKey((IPrimaryKeyRef)element);
		case 4096:
			return visitForeignKey((IForeignKeyRef)element);
		case 16384:
			return visitRefTable((IKeyRef.IRefTable)element);
		case 32768:
			return visitIndexColumn((IIndex.IIndexColumn)element);
		default:
		}
		// Unknown type codes return false, so their children are not visited.
		return false;
	}

	protected boolean visitIndexColumn(IIndex.IIndexColumn column) {
		return true;
	}

	protected boolean visitIndex(IIndex index) {
		return true;
	}

	protected boolean visitForeignKey(IForeignKeyRef fk) {
		return true;
	}

	protected boolean visitPrimaryKey(IPrimaryKeyRef pk) {
		return true;
	}

	protected boolean visitRefTable(IKeyRef.IRefTable refTable) {
		return true;
	}

	protected boolean visitColumn(IColumn column) {
		return true;
	}

	protected boolean visitTable(ITable table) {
		return true;
	}

	protected boolean visitSchema(ISchema schema) {
		return true;
	}

	protected boolean visitCatalog(ICatalog catalog) {
		return true;
	}

	protected boolean visitServer(IDatabase server) {
		return true;
	}

	protected boolean visitRoot(IDataRoot root) {
		return true;
	}

}
