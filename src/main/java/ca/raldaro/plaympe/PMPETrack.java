/*
 * A track model whose fields live in the inherited PMPEObject property map, keyed by the same
 * column names the database queries and writes use. Getters cast the stored value to String, and
 * setters store it under the column key. getPersistentProperties picks the columns saved to
 * "tracks", and save writes them through the PMPEDatabase singleton. The list_id accessors are
 * package-private because PMPETrackList and PMPEDatabase manage that row id.
 */
package ca.raldaro.plaympe;

import ca.raldaro.plaympe.api.API;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.Hashtable;
import java.util.Vector;

public class PMPETrack extends PMPEObject {

  /**
   * Log tag for save messages and export-link failures.
   */
  private static final String TAG = PMPETrack.class.getName();
  
  public PMPETrack() {
    
  }
  
  /**
   * Used to build a track straight from a query row, whose column names match the keys used below.
   */
  public PMPETrack( Hashtable properties ) {
    super( properties );
  }
  
  public String getTrackId() {
    // A non-String value stored under a key makes these casts throw ClassCastException.
    return (String) getObject( "track_id" );
  }
  
  public void setTrackId( String trackId ) {
    setObject( "track_id", trackId );
  }
  
  public String getTitle() {
    return (String) getObject( "track_title" );
  }

  public void setTitle( String title ) {
    setObject( "track_title", title );
  }

  public String getArtist() {
    return (String) getObject( "track_artist" );
  }
  
  public void setArtist( String artist ) {
    setObject( "track_artist", artist );
  }
  
  public String getAlbum() {
    return (String) getObject( "album" );
  }
  
  public void setAlbum( String album ) {
    setObject( "album", album );
  }
  
  public String getTrackURL() {
    return (String) getObject( "track_url" );
  }
  
  public void setTrackURL( String url ) {
    setObject( "track_url", url );
  }
  
  public String getTrackLabel() {
    return (String) getObject( "labels" );
  }
  
  public void setTrackLabel( String label ) {
    setObject( "labels", label );
  }
  
  public String getTrackDescription() {
    return (String) getObject( "track_desc" );
  }
  
  public void setTrackDescription( String description ) {
    setObject( "track_desc", description );
  }

  public String getDownloadDRM() {
    return (String) getObject( "download_drm" );
  }
  
  public void setDownloadDRM( String downloadDRM ) {
    setObject( "download_drm", downloadDRM );
  }
  
  public String getExportDRM() {
    return (String) getObject( "export_drm" );
  }
  
  public void setExportDRM( String exportDRM ) {
    setObject( "export_drm", exportDRM );
  }
  
  public String getPreviewDRM() {
    return (String) getObject( "preview_drm" );
  }
  
  public void setPreviewDRM( String previewDRM ) {
    setObject( "preview_drm", previewDRM );
  }

  public String getBurnDRM() {
    return (String) getObject( "burn_drm" );
  }
  
  public void setBurnDRM( String burnDRM ) {
    setObject( "burn_drm", burnDRM );
  }

  public String getTotalTime() {
    return (String) getObject( "total_time" );
  }
  
  public void setTotalTime( String totalTime ) {
    setObject( "total_time", totalTime );
  }
  
  public String getArtistWebsite() {
    return (String) getObject( "artistwebsite" );
  }
  
  public void setArtistWebsite( String artistWebsite ) {
    setObject( "artistwebsite", artistWebsite );
  }
  
  public String getLabelWebsite() {
    return (String) getObject( "labelwebsite" );
  }
  
  public void setLabelWebsite( String labelWebsite ) {
    setObject( "labelwebsite", labelWebsite );
  }  
  
  public String getGeneralInfo() {
    return (String) getObject( "generalinfo" );
  }
  
  public void setGeneralInfo( String generalInfo ) {
    setObject( "generalinfo", generalInfo );
  }
  
  public String getContactName() {
    return (String) getObject( "contactname" );
  }
  
  public void setContactName( String contactName ) {
    setObject( "contactname", contactName );
  }
  
  public String getContactEmail() {
    return (String) getObject( "contactemail" );
  }
  
  public void setContactEmail( String contactEmail ) {
    setObject( "contactemail", contactEmail );
  }
  
  public String getContactPhone() {
    return (String) getObject( "contactphone" );
  }
  
  public void setContactPhone( String contactPhone ) {
    setObject( "contactphone", contactPhone );
  }
  
  public String getAlbumInfo() {
    return (String) getObject( "albuminfo" );
  }
  
  public void setAlbumInfo( String albumInfo ) {
    setObject( "albuminfo", albumInfo );
  }
  
  /**
   * PMPETrackList matches on this in removeAllTracksByBundleID, and it is written to the "tracks"
   * row.
   */
  public String getBundleId() {
    return (String) getObject( "bundle_id" );
  }
  
  public void setBundleId( String bundleId ) {
    setObject( "bundle_id", bundleId );
  }
  
  public String getEncUser() {
    return (String) getObject( "enc_user" );
  }
  
  public void setEncUser( String encUser ) {
    setObject( "enc_user", encUser );
  }
  
  public String getEncBundle() {
    return (String) getObject( "enc_bundle" );
  }
  
  public void setEncBundle( String encBundle ) {
    setObject( "enc_bundle", encBundle );
  }
  
  public String getExportURL() {
    return (String) getObject( "export_url" );
  }
  
  public void setExportURL( String url ) {
    setObject( "export_url", url );
  }
  
  /**
   * Expands the export URL into the list of links to fetch.
   */
  public Vector getExportURLs() {
    String exportUrl = getExportURL();
    Vector urls = new Vector();
    // A URL containing "download_bundle_" is sent to the API to be expanded into several links;
    // any other URL is returned as a one-element list.
    if ( exportUrl.indexOf( "download_bundle_" ) >= 0 ) {       
      API api = PlayMPEAPI.getInstance();
      try {
        urls = api.getExportLinks( exportUrl );
      }
      catch( APIException ae ) {
        // A failed lookup is logged at info level, and the caller gets an empty Vector rather than
        // an exception.
        PMPELogger.getInstance().info( TAG, ae );
      }
    }
    else {
      urls.addElement( exportUrl );
    }
    return urls;
  }
  
  public String getFilePath() {
    return (String) getObject( "file_path" );
  }
  
  public void setFilePath( String filePath ) {
    setObject( "file_path", filePath );
  }
  
  public String getSmallImageURL() {
    return (String) getObject( "small_image" );
  }
  
  public void setSmallImageURL( String imageUrl ) {
    setObject( "small_image", imageUrl );
  }
  
  public String getLargeImageURL() {
    return (String) getObject( "large_image" );
  }
  
  public void setLargeImageURL( String imageUrl ) {
    setObject( "large_image", imageUrl );
  }
  
  public String getBundleTitle() {
    return (String) getObject( "bundle_title" );
  }

  public void setBundleTitle( String title ) {
    setObject( "bundle_title", title );
  }
  
  public String getTrackSN() {
    return (String) getObject( "track_sn" );
  }

  public void setTrackSN( String trackSN ) {
    setObject( "track_sn", trackSN );
  }
  
  /**
   * The id of this track's row in "track_list"; PMPEDatabase assigns it when a list is saved
   * without one.
   */
  String getListId() {
    return (String) getObject( "list_id" );
  }

  void setListId( String listId ) {
    setObject( "list_id", listId );
  }
  
  /**
   * Removes the key from the inherited map, so the next list save generates a new id and inserts a
   * new row instead of updating a row that belongs to another list.
   */
  void clearListId() {
    properties.remove( "list_id" );
  }
  
  public String toString() {
    return "Track: " + getBundleTitle() + ", " + getTrackId() + ", " + getArtist() + ", " + getTitle() + ", " + getExportURL() + ", " + getListId();
  }
  
  /**
   * Columns written to "tracks". A field that is not set (file_path among them) is left out, as a
   * Hashtable holds no nulls: an insert gives its column the default and an update keeps the stored
   * value. list_id and the DRM, contact and website fields are never persisted here.
   */
  Hashtable getPersistentProperties() {
    // The override returns null without storing anything, instead of throwing the
    // NullPointerException that Hashtable.put raises for a null value.
    Hashtable properties = new Hashtable() {
      public Object put( Object key, Object value ) {
        return value == null ? null : super.put( key, value );
      }
    };
    // track_id is the key column that insertOrUpdate matches on in "tracks".
    properties.put( "track_id", getTrackId() );
    properties.put( "bundle_id", getBundleId() );
    properties.put( "track_title", getTitle() );
    properties.put( "track_artist", getArtist() );
    properties.put( "track_url", getTrackURL() );
    properties.put( "export_url", getExportURL() );
    properties.put( "small_image", getSmallImageURL() );
    properties.put( "large_image", getLargeImageURL() );
    properties.put( "album", getAlbum() );
    properties.put( "labels", getTrackLabel() );
    properties.put( "total_time", getTotalTime() );
    properties.put( "bundle_title", getBundleTitle() );
    properties.put( "track_sn", getTrackSN() );
    properties.put( "file_path", getFilePath() );
    return properties;
  }

  /**
   * The first call to PMPEDatabase.getInstance can throw DatabaseRuntimeException if database
   * setup fails.
   */
  public void save() throws DatabaseException {
    PMPELogger.getInstance().info( TAG, "Saving track: " + getTrackId() );
    
    PMPEDatabase database = PMPEDatabase.getInstance();
    database.save( this );
  }
  
}
