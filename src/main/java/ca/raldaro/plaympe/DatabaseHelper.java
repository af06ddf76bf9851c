package ca.raldaro.plaympe;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * SQL text of the local store: "tracks" holds one row per saved track and "track_list" one row
 * per entry of a named list ("mylibrary", "mylocalplaylist"). Every column the queries select is
 * NOT NULL, because the adapter puts each value into a Hashtable.
 */
public class DatabaseHelper {
  
  /**
   * Shared head of the track queries. Each column is aliased to its own name, so the row
   * Hashtables are keyed like the tracks columns. The list filter ends the where clause, so
   * callers append further "and" conditions before the order by.
   */
  private static final String TRACK_COLUMNS =
      "select t.track_id as track_id, t.bundle_id as bundle_id, t.track_title as track_title, "
    + "t.track_artist as track_artist, t.track_url as track_url, t.export_url as export_url, "
    + "t.small_image as small_image, t.large_image as large_image, t.album as album, "
    + "t.labels as labels, t.total_time as total_time, t.bundle_title as bundle_title, "
    + "t.track_sn as track_sn, t.file_path as file_path, l.list_id as list_id, "
    + "l.list_name as list_name, l.list_order as list_order "
    + "from track_list l join tracks t on t.track_id = l.track_id where l.list_name = ?";
  
  /**
   * Appended last, so entries come back in ascending list_order.
   */
  private static final String ORDER_BY_LIST = " order by l.list_order";
  
  public static String[] getCreateTableScripts() {
    // Every tracks column but the key defaults to '', so an insert that leaves columns out still
    // meets NOT NULL.
    return new String[] {
      "create table tracks (track_id text primary key not null, "
        + "bundle_id text not null default '', track_title text not null default '', "
        + "track_artist text not null default '', track_url text not null default '', "
        + "export_url text not null default '', small_image text not null default '', "
        + "large_image text not null default '', album text not null default '', "
        + "labels text not null default '', total_time text not null default '', "
        + "bundle_title text not null default '', track_sn text not null default '', "
        + "file_path text not null default '')",
      "create table track_list (list_id text primary key not null, list_name text not null, "
        + "track_id text not null, list_order integer not null default 0)"
    };
  }
  
  /**
   * One name for each table that getCreateTableScripts creates.
   */
  public static String[] getTableNames() {
    return new String[] { "track_list", "tracks" };
  }
  
  /**
   * One row per bundle of the list, and one per track for singles (bundle_id '0'), newest first.
   * Binds: list name.
   */
  public static String getBundleListSql() {
    // The prefixes keep a single and a bundle that share the same id text in separate groups:
    // single track '7' groups as 't7' and bundle '7' as 'b7'. Columns outside the group take their
    // values from one row of the group. list_id is text, so "newest" means the greatest id in text
    // order, where '9' sorts after '10'.
    return "select t.bundle_id as bundle_id, t.labels as labels, t.bundle_title as bundle_title, "
      + "t.track_artist as track_artist, t.large_image as large_image, t.track_id as track_id "
      + "from track_list l join tracks t on t.track_id = l.track_id where l.list_name = ? "
      + "group by case when t.bundle_id = '0' then 't' || t.track_id else 'b' || t.bundle_id end "
      + "order by max(l.list_id) desc";
  }
  
  /**
   * Binds: list name.
   */
  public static String getTrackListSql() {
    return TRACK_COLUMNS + ORDER_BY_LIST;
  }
  
  /**
   * Binds: list name, bundle id.
   */
  public static String getTrackListBundleIDSql() {
    return TRACK_COLUMNS + " and t.bundle_id = ?" + ORDER_BY_LIST;
  }
  
  /**
   * Binds: list name, track id.
   */
  public static String getSinglesListSql() {
    return TRACK_COLUMNS + " and t.track_id = ?" + ORDER_BY_LIST;
  }
  
  /**
   * Each value is a "?", bound in the order of row.keys(), which is the order of row.values().
   */
  public static String buildInsertSql( Hashtable row, String table, String idColumn ) {
    StringBuffer columns = new StringBuffer();
    StringBuffer values = new StringBuffer();
    Enumeration keys = row.keys();
    while ( keys.hasMoreElements() ) {
      String key = (String) keys.nextElement();
      if ( columns.length() > 0 ) {
        columns.append( ", " );
        values.append( ", " );
      }
      columns.append( key );
      values.append( "?" );
    }
    // An empty row gives empty column and value lists.
    return "insert into " + table + " (" + columns + ") values (" + values + ")";
  }
  
  /**
   * Sets only the keys present in the row, so a stored column the row lacks keeps its value.
   * Binds: the row's values as for an insert, then the id value.
   */
  public static String buildUpdateSql( Hashtable row, String table, String idColumn ) {
    // Example: keys track_title and album with idColumn track_id give "update tracks set
    // track_title = ?, album = ? where track_id = ?". The set columns follow enumeration order.
    StringBuffer sql = new StringBuffer( "update " + table + " set " );
    Enumeration keys = row.keys();
    boolean first = true;
    while ( keys.hasMoreElements() ) {
      String key = (String) keys.nextElement();
      if ( !first ) {
        sql.append( ", " );
      }
      first = false;
      sql.append( key ).append( " = ?" );
    }
    sql.append( " where " ).append( idColumn ).append( " = ?" );
    return sql.toString();
  }
}
