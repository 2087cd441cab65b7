package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IContainer;
import dbedit.core.IDbElement;
import dbedit.core.IIndex;
import dbedit.core.ITable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A default implementation of IIndex
 * <br>
 * (Don't use this class outside of {@link dbedit.internal.core} package!)
 */
public class Index extends DbElement implements IIndex {
	/** The type of the index */
	protected short indexType;
	/** Indicates if the column value has to be unique or not */
	private boolean unique;
	/** Estimated number of rows in table */
	private int cardinality;
	/** Estimated number of pages the table */
	private int pages;
	/** The filter condition, if any (for a filtered index, null if no filter condition) */
	private String filterCond;
	/** The table to which this index belongs */
	private Table table;
	/**The columns involved in the index */
	protected List columns;
	/** The qualifier that contains the table */
	private String qualifier;

	/**
	 * Default implementation of IIndexColumn
	 *
	 * (Don't use this class outside of {@link dbedit.internal.core} package!)
	 */
	public static class IndexColumn extends DbElement implements IIndexColumn {
		/** The sequence of columns in the index */
		private short position;

		/** The sort sequence ('D' for descending or 'A' for ascending)*/
		private char sortSequence;

		/** The refrring column */
		private IColumn referringColumn;

		/**
		 * @param index the index this column belongs to
		 * @param position the position the column has within the index columns
		 * @param sortSequence the kind of sorting of this column (ascending or 
		 * descending)
		 * @param referringColumn the referring column for this column
		 */
		protected IndexColumn(Index index, short position, char sortSequence, Column referringColumn) {
			// Name and space come from the referring column. With a null column both are null.
			super(
				referringColumn != null ? referringColumn.name : null,
				referringColumn != null ? referringColumn.space : null);
			this.position = position;
			this.sortSequence = sortSequence;
			this.referringColumn = referringColumn;
		}

		/**
		 * @see IIndexColumn#getPosition()
		 */
		public short getPosition() {
			return position;
		}

		/**
		 * @see IIndexColumn#getSortSequence()
		 */
		public char getSortSequence() {
			return sortSequence;
		}

		/**
		 * @see IIndexColumn#getReferringColumn()
		 */
		public IColumn getReferringColumn() {
			return referringColumn;
		}

		/**
		 * @see IDbElement#getContainer()
		 */
		public IContainer getContainer() {
			// Requires a non-null referring column.
			return referringColumn.getContainer();
		}

		/**
		 * @see IDbElement#getType()
		 */
		public int getType() {
			return 32768;
		}
	}

	/**
	 * @param name the name of the Index
	 * @param indexType the type of the index
	 * @param unique if the indexation creates an uniqueness of column-values in a row
	 * @param cardinality the estimated number of rows in the index
	 * @param pages the estimated number of pages for the table
	 * @param filterCond the filter condition, if any
	 * @param table the table this index belongs to
	 * @param qualifier the qualifier of this index
	 */
	protected Index(
		String name,
		short indexType,
		boolean unique,
		int cardinality,
		int pages,
		String filterCond,
		Table table,
		String qualifier) {
		// The space is taken from the owning table, or is null without one.
		super(name, (table != null) ? table.space : null);
		this.indexType = indexType;
		this.unique = unique;
		this.cardinality = cardinality;
		this.pages = pages;
		this.filterCond = filterCond;
		this.table = table;
		this.qualifier = qualifier;
		// Starts empty, so getColumns and getChildren return an empty array until columns are
		// added.
		columns = new ArrayList(1);
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return super.toString() + "[name=" + name + ",cols=" + columns + ",type=" + indexType + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * @see IDbElement#getType()
	 */
	public int getType() {
		return 1024;
	}

	/**
	 * @see IDbElement#getContainer()
	 */
	public IContainer getContainer() {
		// The container is the owning table, null if none was given.
		return table;
	}

	/**
	 * @see IIndex#getCardinality()
	 */
	public int getCardinality() {
		return cardinality;
	}

	/**
	 * @see IIndex#getColumns()
	 */
	public IIndexColumn[] getColumns() {
		// Returns a new array each time; changing it does not change the index.
		return (IIndexColumn[]) columns.toArray(new IIndexColumn[columns.size()]);
	}

	/**
	 * @see IDbElement#getChildren(IProgressMonitor)
	 */
	public IDbElement[] getChildren(IProgressMonitor monitor) throws DataException {
		// Children are the index columns already held. The monitor is not used and nothing is read
		// from the database.
		return getColumns();
	}

	/** 
	 * @see IIndex#getFilterCond()
	 */
	public String getFilterCond() {
		return filterCond;
	}

	/** 
	 * @see IIndex#getIndexType()
	 */
	public short getIndexType() {
		return indexType;
	}

	/**
	 * @see IIndex#isUnique()
	 */
	public boolean isUnique() {
		return unique;
	}

	/** 
	 * @see IIndex#getPages()
	 */
	public int getPages() {
		return pages;
	}

	/** 
	 * @see IIndex#getTable()
	 */
	public ITable getTable() {
		return table;
	}

	/** 
	 * @see IIndex#getCompleteName(boolean)
	 */
	public String getCompleteName(boolean withQuotes) {
		// Qualifies the index name with the owning table's catalog and schema names when present.
		// The table must not be null. The qualifier field plays no part here.
		if (withQuotes) {
			return table.database.getCompleteTableName((table.catalog != null) ? table.catalog.name : null, (table.schema != null) ? table.schema.name : null, name);
		} else {
			// The same name built the same way, with quotes removed afterwards.
			return table.database.removeQuotes(table.database.getCompleteTableName((table.catalog != null) ? table.catalog.name : null, (table.schema != null) ? table.schema.name : null, name));
		}
	}

	/** 
	 * @see dbedit.core.IIndex#getQualifier()
	 */
	public String getQualifier() {
		return qualifier;
	}
}
