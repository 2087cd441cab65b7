package dbedit.ui;

import dbedit.core.IDatabase;

/**
 * The IActiveDatabaseProvider interface can be implemented to 
 * provide additional information which connection should be used as 
 * active connection.
 */
public interface IActiveDatabaseProvider {
    
    /**
     * Returns the database whose connection should be used as active.
     */
    IDatabase getActiveDatabase();
}
