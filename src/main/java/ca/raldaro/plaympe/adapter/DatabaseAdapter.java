package ca.raldaro.plaympe.adapter;

import ca.raldaro.plaympe.DatabaseException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Storage behind PMPEDatabase. Rows are Hashtables keyed by column name.
 */
public interface DatabaseAdapter {

    /**
     * Takes the "plaympe.database.init.options" value.
     */
    public void initialize(Object options);

    /**
     * Gets the create statement of every table, to run when the database is new.
     */
    public boolean openOrCreateDatabase(String[] createTablesSql) throws DatabaseException;

    /**
     * Returns a Vector of row Hashtables.
     */
    public Vector executeQuery(String sql, Object[] params) throws DatabaseException;

    /**
     * Inserts the row, or updates it when a row with the same idColumn value exists.
     */
    public void insertOrUpdate(Hashtable row, String table, String idColumn) throws DatabaseException;

    /**
     * Each element is a row Hashtable, stored as the single-row form stores it.
     */
    public void insertOrUpdate(Vector rows, String table, String idColumn) throws DatabaseException;

    /**
     * Deletes the rows whose keyColumns equal keyValues.
     */
    public void delete(String table, String[] keyColumns, Object[] keyValues) throws DatabaseException;

    public void close() throws DatabaseException;
}
