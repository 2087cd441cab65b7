package dbedit.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Represents a database schema (sometimes referenced as 'owner')
 */
public interface ISchema extends IContainer {

// METHODS

  /**
   * Returns the catalog name which the schema represents. May be empty if no catalogs are supported.
   */
  public String getCatalogName();
  
	public IDatabase getDatabase();
  
	/**
	 * Loads the tables of this schema, reporting progress to the monitor; read failures surface as
	 * DataException.
	 */
	public ITable [] getTables(IProgressMonitor monitor) throws DataException;
}
