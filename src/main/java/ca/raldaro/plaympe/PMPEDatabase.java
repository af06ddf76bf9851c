/*
 * A singleton that stores bundles, tracks and named track lists through a DatabaseAdapter whose
 * class is read from Environment at first use. getInstance loads and initializes the adapter, then
 * opens or creates the tables from the DatabaseHelper scripts. The query methods pass SQL and bind
 * values to executeQuery and turn each returned Hashtable row into model objects. Saving a track
 * list deletes the rows of removed tracks, saves each track, then upserts one track_list row per
 * position. cleanup closes the adapter and, if that succeeds, clears the instance so the next
 * getInstance builds a new one.
 */
package ca.raldaro.plaympe;

import ca.raldaro.plaympe.adapter.DatabaseAdapter;

import java.util.Hashtable;
import java.util.Vector;

public class PMPEDatabase {
  
  /**
   * Log tag used when cleanup reports a close failure.
   */
  private static final String TAG = PMPEDatabase.class.getName();
  
  /**
   * Set by getInstance once setup succeeds; set back to null by cleanup only after a successful
   * close.
   */
  private static PMPEDatabase INSTANCE;
  
  /**
   * Created in setup and used by every query and save; each method relies on getInstance having
   * run setup first.
   */
  private DatabaseAdapter adapter;
  
  // The last list id handed out, so that ids made in the same millisecond still differ.
  private long lastListId;
  
  /**
   * Lazily builds the instance, loads the adapter and opens or creates the schema. The method is
   * synchronized so only one thread runs setup. INSTANCE is assigned only after setup and creation
   * succeed, so a failed setup is tried again by the next call.
   */
  public static synchronized PMPEDatabase getInstance() 
                              throws DatabaseRuntimeException {
    if ( INSTANCE == null ) {
      PMPEDatabase database = new PMPEDatabase();
      database.setup();
      database.checkAndCreateDatabase();
      INSTANCE = database;
    }
    return INSTANCE;
  }

  /**
   * The named class needs a public no-argument constructor. Init options are passed on unchanged,
   * and only when the property is present. Checked reflection failures are rethrown as
   * DatabaseRuntimeException carrying the original exception's toString.
   */
  private void setup() throws DatabaseRuntimeException {
    Environment env = Environment.getInstance();
    String clazz = (String) env.get( "plaympe.database.class" );
    if ( clazz == null ) {
      throw new DatabaseRuntimeException( "No property: plaympe.database.class" );
    }

    try {
      adapter = (DatabaseAdapter) Class.forName( clazz ).newInstance();
    
      Object createOptions = env.get( "plaympe.database.init.options" );
      if ( createOptions != null ) {
        adapter.initialize( createOptions );
      }
 
    }
    catch( InstantiationException ie ) {
      throw new DatabaseRuntimeException( ie.toString() );
    }
    catch( IllegalAccessException iae ) {
      throw new DatabaseRuntimeException( iae.toString() );
    }
    catch( ClassNotFoundException cnfe ) {
      throw new DatabaseRuntimeException( cnfe.toString() );
    }
  }
  
  /**
   * A false return and a DatabaseException both become DatabaseRuntimeException, so getInstance
   * never keeps a database that failed to open.
   */
  private void checkAndCreateDatabase() throws DatabaseRuntimeException {
    String [] createTablesSql = DatabaseHelper.getCreateTableScripts();
    try {
      boolean created = adapter.openOrCreateDatabase( createTablesSql );
      if ( !created ) {
        throw new DatabaseRuntimeException( "Unable to create database." );
      }
    }
    catch( DatabaseException de ) {
      throw new DatabaseRuntimeException( de.toString() );
    }
  }
  
  /**
   * The label is the single bind value. Each row becomes one bundle, in the order the query
   * returns them, and no rows gives an empty list.
   */
  public PMPEBundleList getBundleList( String label ) 
                   throws DatabaseException {
      
    String sql = DatabaseHelper.getBundleListSql();
    Vector results = adapter.executeQuery( sql, new Object[] { label }  );
  
    PMPEBundleList list = new PMPEBundleList();
    for ( int i = 0; i < results.size(); i++ ) {
      Hashtable tuple = (Hashtable) results.elementAt( i );

      PMPEBundle bundle = new PMPEBundle();
      bundle.setBundleId( (String) tuple.get( "bundle_id" ) );
      bundle.setLabel( (String) tuple.get( "labels" ) );
      bundle.setTitle( (String) tuple.get( "bundle_title" ) );
      bundle.setArtist( (String) tuple.get( "track_artist" ) );
      bundle.setImageURL( (String) tuple.get( "large_image" ) );
      // Only for bundle id "0" is the row's track_id recorded as the flagged id; every other
      // bundle leaves it unset.
      if ( bundle.getBundleId().equalsIgnoreCase( "0" ) ) {
        bundle.setFlaggedId( (String)tuple.get( "track_id" ) );
      }
      list.addBundle( bundle );
    }
    
    return list;
  }
  
  /**
   * Each row is passed whole to the PMPETrack(Hashtable) constructor, so the track carries
   * whatever columns the list query returns.
   */
  public PMPETrackList getTrackList( String listName ) 
                       throws DatabaseException {
    String sql = DatabaseHelper.getTrackListSql();
    Vector results = adapter.executeQuery(  sql, new Object[] { listName } );
      
    PMPETrackList list = new PMPETrackList( listName );
    Vector tracks = new Vector();
    for ( int i = 0; i < results.size(); i++ ) {
      Hashtable tuple = (Hashtable) results.elementAt( i );

      PMPETrack track = new PMPETrack( tuple );
      tracks.addElement( track );
    }
    
    list.setTracks( tracks );
    return list;
  }
  
  /**
   * Same as the single-argument form, but the bind values are listName then bundleID, and that
   * order must match the placeholders in the SQL.
   */
  public PMPETrackList getTrackList( String listName, 
                                     String bundleID ) 
                       throws DatabaseException {
    String sql = DatabaseHelper.getTrackListBundleIDSql();
    Vector results = adapter.executeQuery(  sql, 
                                            new Object[] { listName, 
                                                           bundleID } );
    
    PMPETrackList list = new PMPETrackList( listName );
    Vector tracks = new Vector();
    for ( int i = 0; i < results.size(); i++ ) {
      Hashtable tuple = (Hashtable) results.elementAt( i );

      PMPETrack track = new PMPETrack( tuple );
      tracks.addElement( track );
    }
    
    list.setTracks( tracks );
    return list;
  }
  
  /**
   * Bind values are listName then trackID, matching the singles query.
   */
  public PMPETrackList getTrackListSingle( String listName, 
                                           String trackID ) 
                       throws DatabaseException {
    String sql = DatabaseHelper.getSinglesListSql();
    Vector results = adapter.executeQuery(  sql, new Object[] 
                                                { listName, 
                                                  trackID } );
    
    PMPETrackList list = new PMPETrackList( listName );
    Vector tracks = new Vector();
    for ( int i = 0; i < results.size(); i++ ) {
      Hashtable tuple = (Hashtable) results.elementAt( i );

      PMPETrack track = new PMPETrack( tuple );
      tracks.addElement( track );
    }
    
    list.setTracks( tracks );
    return list;
  }
  
  void save( PMPETrack track ) throws DatabaseException {
    Hashtable properties = track.getPersistentProperties();
    // Upserts into "tracks" with track_id as the key column.
    adapter.insertOrUpdate( properties, "tracks", "track_id" );
  }
  
  void save( PMPETrackList trackList ) throws DatabaseException {
    // Deletions run before the upserts. Each one matches on list name plus track id, so every row
    // of that track in this list is removed.
    if ( trackList.hasRemoved() ) {
      Vector removedList = trackList.getRemovedList();
      String [] keys = new String[] { "list_name", "track_id" };
      for ( int i = 0; i < removedList.size(); i++ ) {
        PMPETrack current = (PMPETrack) removedList.elementAt( i );

        Object [] values = new Object[] 
                { trackList.getName(), current.getTrackId() };
       
        adapter.delete( "track_list", keys, values );
      }
    }

    Vector tracks = trackList.getTracks();
    Vector objects = new Vector();
    
    for ( int i = 0; i < tracks.size(); i++ ) {
      PMPETrack track = (PMPETrack) tracks.elementAt( i );
      // Goes through PMPEDatabase.getInstance(), the same singleton, so each track's "tracks" row
      // is written before its list row.
      track.save();
      
      // The Vector position i becomes list_order, so swaps and insertions are stored by rewriting
      // every row's order on each save.
      Hashtable properties = trackListProperties( track, 
                                                  i, 
                                                  trackList.getName() );
      objects.addElement( properties );
    }

    // With no tracks left the upsert is skipped, but the deletions above still apply.
    if ( objects.size() > 0 ) {      
      adapter.insertOrUpdate( objects, "track_list", "list_id" );
    }

  }
  
  /**
   * Builds one "track_list" row. A track with no list_id gets a new one from the current time in
   * milliseconds, or one more than the last id when that is not smaller. The generated id is
   * stored back on the track, so saving the list again updates that row instead of adding one.
   */
  private Hashtable trackListProperties( PMPETrack track, 
                                         int index, 
                                         String listName ) {
    Hashtable properties = new Hashtable();
    
    String listId = track.getListId();
    if ( listId == null ) {
      // Example: with lastListId 0 and the clock at 5000, two new tracks in the same millisecond
      // get 5000 and then 5001.
      lastListId = Math.max( System.currentTimeMillis(), lastListId + 1 );
      listId = Long.toString( lastListId );
      track.setListId( listId );
    }
    properties.put( "list_id", listId );
    properties.put( "list_order", new Integer( index ) );
    properties.put( "track_id", track.getTrackId() );
    properties.put( "list_name", listName );

    return properties;
  }
  
  /**
   * If close throws, the error is only logged and INSTANCE is kept, so getInstance keeps returning
   * this object.
   */
  public synchronized void cleanup() {
    try {
      adapter.close();
      INSTANCE = null;
    }
    catch( DatabaseException de ) {
      PMPELogger.getInstance().error( TAG, de.toString() );
    }
  }

}
