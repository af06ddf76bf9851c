/*
 * Stores and reads rows in an SQLite database on Android, exchanging them as Hashtables of column
 * name to value. initialize must run first to take the Context. openOrCreateDatabase then builds
 * the open helper from which every query, write and delete gets its database handle, and close
 * releases it. Writes call isPersisted on the id column to choose between an insert and an update
 * built by DatabaseHelper. Reads turn each result row into a Hashtable whose values are typed
 * through the column lookup.
 */
package ca.raldaro.plaympe.api.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ca.raldaro.plaympe.DatabaseException;
import ca.raldaro.plaympe.DatabaseHelper;
import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.DatabaseAdapter;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class AndroidDatabaseAdapter implements DatabaseAdapter {
	
	private final static String TAG = AndroidDatabaseAdapter.class.getName();
	/**
	 * Key under which initialize expects the Android Context in the Hashtable it receives.
	 */
	public static final String DATABASE_CREATE_CONTEXT = "android.plaympe.database.create.context";
	
	private Context context;
	/**
	 * Null until openOrCreateDatabase runs, so every other database method needs that call first.
	 */
	private SQLiteOpenHelper helper;
	// Columns not listed here are read as strings
	private Map<String, Types> typesLookup = new HashMap<String, Types>();
	
	
	public AndroidDatabaseAdapter() {
		// list_order is read with getInt, so rows carry it as an Integer.
		typesLookup.put("list_order", Types.FIELD_INTEGER_TYPE); 
	}
	
	public void initialize(Object object) {
		PMPELogger.getInstance().info(TAG, "Initializing database." );
		
		// The argument must be a Hashtable, or this cast throws ClassCastException; a missing key
		// leaves context null.
		this.context = (Context) ((Hashtable) object).get(DATABASE_CREATE_CONTEXT);
		
	}

	public void close() throws DatabaseException {
		try {
			helper.close();
		} catch (SQLException e) {
			PMPELogger.getInstance().info(TAG, e.toString());
		}
	}

	public boolean openOrCreateDatabase(String[] tables)
			throws DatabaseException {
		boolean result = false;
		try {
			// Building the helper does not open the file yet; that happens, with onCreate if the
			// file is absent, at the first getWritableDatabase or getReadableDatabase call.
			helper = new DatabaseAdapterHelper(context);
			result = true;
		} catch (SQLException e) {
			PMPELogger.getInstance().info(TAG, e.toString());
		}
		return result;
	}
	private enum Types { FIELD_STRING_TYPE, FIELD_INTEGER_TYPE,FIELD_FLOAT_TYPE};
	public Vector executeQuery( String sql, Object[] params) throws DatabaseException {

		Vector result;
		// Each parameter is bound as its toString text, so params must not contain null elements.
		String [] newParams = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			newParams[i] = params[i].toString();
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, newParams);
			System.out.println(cursor.getCount());
			result = new Vector();

			// A row with list_order 3 and title "A", for example, becomes a Hashtable holding
			// Integer 3 and String "A".
			while (cursor.moveToNext()) {
				Hashtable h = new Hashtable();
				for (String name : cursor.getColumnNames()) {
					int index = cursor.getColumnIndex(name);
					Types type = typesLookup.get(name);
					if (type == null) {
						type = Types.FIELD_STRING_TYPE;
					}
					Object value = null;
					switch (type) {
						case FIELD_INTEGER_TYPE:
							value = cursor.getInt(index);
						break;
						case FIELD_FLOAT_TYPE:
							value = cursor.getDouble(index);
							break;
						case FIELD_STRING_TYPE:
							value = cursor.getString(index);
						break;
						default:
							PMPELogger.getInstance().info(TAG, "Type: " + type + " not supported.");
					}
					h.put(name, value);
				}
				result.addElement(h);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public void insertOrUpdate(Hashtable hashtable, String table, String id) throws DatabaseException {
		String sql = "";
		// Bind values follow the Hashtable's own iteration order, so the SQL from DatabaseHelper
		// has to list the columns in that same order.
		Vector bindArgs = new Vector(hashtable.values());
		if (!isPersisted(hashtable, table, id)) {
			sql = DatabaseHelper.buildInsertSql( hashtable,table ,id);
		} else {
			sql = DatabaseHelper.buildUpdateSql(hashtable, table, id);
			// For an update, the id value is appended after all the column values, so it binds to
			// the last placeholder.
			bindArgs.add(hashtable.get(id));
		}
		PMPELogger.getInstance().info(TAG, sql);
		
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			db.execSQL(sql.toString(), bindArgs.toArray());
		} catch (SQLException e) {
			throw new DatabaseException(e.toString());
		}
		
	}

	public boolean isPersisted(Hashtable hashtable, String table,
			String id) throws DatabaseException {
		boolean retValue = false;
		// For id "id", table "t" and value 42, this reads "select id from t where id = ?" bound to
		// "42"; any matching row counts as persisted.
		StringBuffer sql = new StringBuffer("select " + id + " from " + table + " where " + id + " = ?");
		Object idValue = hashtable.get(id);
		if (idValue == null) {
			throw new DatabaseException("No value provided for " + id);
		}
		PMPELogger.getInstance().info(TAG, sql.toString());
		
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { String.valueOf(idValue) });
			int count = cursor.getCount();
			if (count > 0) {
				retValue = true;
			}
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return retValue;
	}
	
	
	public void insertOrUpdate(Vector v, String table, String id)
			throws DatabaseException {
		// Each element must be a Hashtable and gets its own lookup and statement, so a failure
		// stops the loop with the earlier rows already saved.
		for (int i = 0; i < v.size(); i++ ) {
			Hashtable hashtable = (Hashtable) v.elementAt(i);
			insertOrUpdate(hashtable, table, id);
		}
		
	}

	public void delete(String table, String[] ids, Object[] id_values)
			throws DatabaseException {
		StringBuffer sql = new StringBuffer("delete from " + table);
		// id values are bound as text parameters
		String[] bindArgs = new String[0];
		// With null or empty ids, no where clause is added and every row of the table is deleted.
		// For ids {"a","b"} and values {1,"x"}, the SQL is "delete from t where a = ? and b = ?"
		// bound to {"1","x"}; id_values must be at least as long as ids.
		if (ids != null && ids.length > 0) {
			bindArgs = new String[ids.length];
			sql.append(" where ");
			for (int i = 0; i < ids.length; i++) {
				String id = ids[i];
				Object idValue = id_values[i];
				if (i != 0) {
					sql.append(" and ");
				}
				sql.append(id).append(" = ?");
				bindArgs[i] = String.valueOf(idValue);
			}
		}
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			db.execSQL(sql.toString(), bindArgs);
		} catch (SQLException e) {
			throw new DatabaseException(e.toString());
		}
	}

	private static class DatabaseAdapterHelper extends SQLiteOpenHelper {

		private final static String TAG = DatabaseAdapterHelper.class.getName();
		/**
		 * Raising this value makes the next open run onUpgrade, which drops and recreates every
		 * table listed by DatabaseHelper, so no rows survive.
		 */
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "plaympe.db";
		
		public DatabaseAdapterHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
	
		public DatabaseAdapterHelper(Context context) {
			this(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet.
			String[] create_table_scripts = DatabaseHelper.getCreateTableScripts();
			for (String s : create_table_scripts) {
				db.execSQL(s);
			}
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			PMPELogger.getInstance().info(TAG, "Upgrading from " + oldVersion + " to " + newVersion);
			String[] table_names = DatabaseHelper.getTableNames();
			for (String t : table_names) {
				db.execSQL("drop table if exists " + t);
			}
			onCreate(db);
		}
		
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
		
	}
}
