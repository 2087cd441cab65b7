package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IColumnPair;
import dbedit.core.IContainer;
import dbedit.core.IDbElement;
import dbedit.core.IKeyRef;
import dbedit.core.ITable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A default implementation of IKeyRef
 * <br>
 * (Don't use this class outside of {@link dbedit.internal.core} package!)
 */
public abstract class KeyRef extends DbElement implements IKeyRef {

	/**
	 * (Don't use the constructor of this class outside of {@link dbedit.internal.core} package!)
	 */
	protected static class RefTable extends DbElement implements IRefTable {

		/**
		 * @param keyRef the key constraint this reference table belongs to
		 * @param origin the origin table of the refernces
		 * @param pair the first column-pair of this reference table
		 */
		public RefTable(KeyRef keyRef, Table origin, IColumnPair pair) {
			// Name and space are taken from the origin table, which must not be null.
			super(origin.name, origin.space);
			this.keyRef = keyRef;
			this.origin = origin;
			// A RefTable always holds at least the pair it was created with.
			columnPairs = new ArrayList(1);
			columnPairs.add(pair);
		}

		/**
		 * @see IRefTable#getOrigin()
		 */
		public ITable getOrigin() {
			return origin;
		}

		/**
		 * Adds a column-pair to this RefTable
		 * @param pair a column-pair from this refernce table to the original table
		 */
		public void addColumnPair(IColumnPair pair) {
			columnPairs.add(pair);
		}

		/**
		 * @see IRefTable#getColumnPairs()
		 */
		public IColumnPair[] getColumnPairs() {
			return (IColumnPair[]) columnPairs.toArray(new IColumnPair[columnPairs.size()]);
		}

		/**
		 * @see IRefTable#getReferrer()
		 */
		public IColumn[] getReferrer() {
			// Referrer columns come back in pair order. Unlike getColumns, duplicates are kept.
			List list = new ArrayList();
			for (int i = 0, n = columnPairs.size(); i < n; i++) {
				IColumn column = ((IColumnPair) columnPairs.get(i)).getReferrer();
				list.add(column);
			}
			return (IColumn[]) list.toArray(new IColumn[list.size()]);
		}
		
		/**
		 * @see IDbElement#getChildren(IProgressMonitor)
		 */
		public IDbElement[] getChildren(IProgressMonitor monitor) throws DataException {
			return getColumnPairs();
		}

		/**
		 * @see IDbElement#getContainer()
		 */
		public IContainer getContainer() {
			return keyRef;
		}

		/**
		 * @see IDbElement#getType()
		 */
		public int getType() {
			return 16384;
		}

		/** The key constraint this reference table belongs to */
		private final KeyRef keyRef;
		/** The origin table */
		private Table origin;
		/** The different column pairs from the referred table */
		private List columnPairs;
	}

	/**
	 * Default implementation of ICloumnPair
	 *
	 * (Don't use this class outside of {@link dbedit.internal.core} package!)
	 */
	protected static class ColumnPair extends DbElement implements IColumnPair {
		/** The column constraint this pair belongs to */
		protected IKeyRef keyRef;

		/** The origin of the referrer */
		protected IColumn origin;

		/** The referrer column */
		protected IColumn referrer;

		/**
		 * @param ref the key constraint creating the column-pair
		 * @param name the name of the column-pair
		 * @param keyRef the key constraint the column-pair belongs to
		 * @param origin IColumn the origin of the referrer
		 * @param referrer the referrer column
		 * @param dataspace the dataspace this column-pair belongs to
		 */
		public ColumnPair(KeyRef ref, String name, IKeyRef keyRef, IColumn origin, IColumn referrer, Dataspace dataspace) {
			// The ref argument is not stored; only keyRef becomes the container.
			super(name, dataspace);
			this.keyRef = keyRef;
			this.origin = origin;
			this.referrer = referrer;
		}

		/**
		 * @see IColumnPair#getOrigin()
		 */
		public IColumn getOrigin() {
			return origin;
		}

		/**
		 * @see IColumnPair#getReferrer()
		 */
		public IColumn getReferrer() {
			return referrer;
		}

		/**
		 * @see IDbElement#getContainer()
		 */
		public IContainer getContainer() {
			return keyRef;
		}

		/**
		 * @see IDbElement#getType()
		 */
		public int getType() {
			return 8192;
		}

		/**
		 * @see Object#toString()
		 */
		public String toString() {
			return super.toString() + "[origin=" + origin + ",referrer=" + referrer + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** The table this constraint belongs to */
	protected Table table;

	/** The reference tables */
	protected List refTables;

	/** The origin-referrer column-pairs of this constraint */
	protected List pairs;

	private short deleteRule;
	private short updateRule;
	private short deferrability;
	
	/**
	 * @param name the name of the constraint
	 * @param table the table this constraint belongs to
	 */
	protected KeyRef(String name, Table table, short deleteRule, short updateRule, short deferrability) {
		// The space is taken from the table, or is null without one.
		super(name, (table != null) ? table.space : null);
		this.table = table;
		pairs = new ArrayList(0);
		refTables = new ArrayList(0);
		this.deleteRule = deleteRule;
		this.updateRule = updateRule;
		this.deferrability = deferrability;
 	}

	/**
	 * @see IKeyRef#getTable()
	 */
	public ITable getTable() {
		return table;
	}

	/**
	 * @see IDbElement#getContainer()
	 */
	public IContainer getContainer() {
		return table;
	}
	
	/**
	 * @see IDbElement#getChildren(IProgressMonitor)
	 */
	public IDbElement[] getChildren(IProgressMonitor monitor) throws DataException {
		return getReferenceTables();
	}

	/**
	 * @see IKeyRef#getPairs()
	 */
	public IColumnPair[] getPairs() {
		// Each getter returns a new array; changing it leaves the lists alone.
		return (IColumnPair[]) pairs.toArray(new IColumnPair[pairs.size()]);
	}

	/**
	 * @see IKeyRef#addColumnPair()
	 */
	public void addColumnPair(IColumn origin, IColumn referrer, boolean offlineAvailable) {
		// referrer shall not be null!
		if (origin == null || referrer == null) {
			// A pair with a null column is dropped silently.
			return;
		}
		// the table of the referrer
		ITable table = referrer.getTable();
		// create the pair
		IColumnPair pair = new ColumnPair(this, origin.getName() + " -> " + referrer.getName(), this, origin, referrer, space); //$NON-NLS-1$
		// Every pair goes into pairs in call order before grouping, so getPairs sees all of them.
		pairs.add(pair);
		// make sure that there are not duplicates of reference tables
		for (int i = 0, n = refTables.size(); i < n; i++) {
			RefTable refTable = (RefTable) refTables.get(i);
			// Pairs are grouped by identity of the referrer's table, so each table gets one
			// RefTable. A later pair for the same table joins the existing RefTable, and its
			// offlineAvailable flag is not applied.
			if (refTable.origin == table) {
				refTable.addColumnPair(pair);
				return;
			}
		}
		// add new reference table to list
		IRefTable refTable = new RefTable(this, (Table) table, pair);
		refTable.setOffLineAvailable(offlineAvailable);
		refTables.add(refTable);
	}

	/**
	 * @see IKeyRef#getColumns()
	 */
	public IColumn[] getColumns() {
		List list = new ArrayList();
		for (int i = 0, n = pairs.size(); i < n; i++) {
			IColumn column = ((IColumnPair) pairs.get(i)).getOrigin();
			// Origin columns are de-duplicated with equals, keeping first-seen order. Two pairs
			// from column ID give one column.
			if (!list.contains(column)) {
				list.add(column);
			}
		}
		return (IColumn[]) list.toArray(new IColumn[list.size()]);
	}

	/**
	 * @see IKeyRef#getReferenceTables()
	 */
	public IRefTable[] getReferenceTables() {
		return (IRefTable[]) refTables.toArray(new IRefTable[refTables.size()]);
	}

	public short getDeferrability() {
		return deferrability;
	}

	public short getUpdateRule() {
		return updateRule;
	}

	public short getDeleteRule() {
		return deleteRule;
	}

	private String getUpdateRuleString() {
		// Codes outside 0 to 4 give "not known".
		return updateRule == RULE_NO_ACTION ? "no update allowed" //$NON-NLS-1$
			: updateRule == RULE_CASCADE ? "change key to match pk" //$NON-NLS-1$
				: updateRule == RULE_SET_NULL ? "change key to NULL if pk has changed" //$NON-NLS-1$
					: updateRule == RULE_SET_DEFAULT ? "change key to default if pk has changed" //$NON-NLS-1$
						: updateRule == RULE_RESTRICT ? "same as no action(no update)" : "not known"; //$NON-NLS-1$ //$NON-NLS-2$ 
	}

	public String toString() {
		// The delete rule is shown as its raw number, the update rule as text.
		return super.toString() + "[name=" + name + ",pairs=" + getPairs().length + ",deleteRule=" + deleteRule + ",updateRule=" + getUpdateRuleString() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
	}
}
