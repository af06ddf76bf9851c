/*
 * An ordered, named list of tracks that also remembers the tracks removed since the last save.
 * PMPEDatabase stores each track's position as list_order and deletes the rows of removed tracks.
 * Added tracks have their list_id cleared so they get new rows. save writes everything, then
 * empties the removed list.
 */
package ca.raldaro.plaympe;

import java.util.Enumeration;
import java.util.Vector;

public class PMPETrackList {

  private static final String TAG = PMPETrackList.class.getName();
  
  /**
   * The current order; each index is persisted as list_order.
   */
  private Vector trackList = new Vector();
  /**
   * Tracks taken out since the last successful save; their rows are deleted on the next save.
   */
  private Vector removedList = new Vector();
  private String name;
  
  PMPETrackList( String name ) {
    this.name = name;
  }
  
  /**
   * Replaces the Vector itself, not its contents; removedList is left as it was.
   */
  void setTracks( Vector tracks ) {
    this.trackList = tracks;
  }
  
  public String getName() {
    return name;
  }
  
  public void setName( String name ) {
    this.name = name;
  }
  
  public void addTrack( PMPETrack track ) {
    trackList.addElement( track );
    track.clearListId();
  }
  
  public void addTrackAtIndex( PMPETrack track, int index ) {
    // An index past the end is clamped, so with 3 tracks index 10 appends at 3. A negative index
    // makes Vector.add throw ArrayIndexOutOfBoundsException.
    int i = ( index > trackList.size() ? trackList.size() : index );
    trackList.add( i, track );
    track.clearListId();
    
  }

  public void removeAllTracksByBundleID( String bundleID ) {
    for( int i = 0; i < trackList.size(); i++ ) {
      PMPETrack current = (PMPETrack) trackList.elementAt( i );
      if ( current.getBundleId().equals( bundleID ) ) {
        // Goes through removeTrack(int) so each match is recorded for deletion.
        removeTrack( i ); 
        // the following track has moved into slot i
        i--;
      }
    }
  }
  
  /**
   * Removes only the first track with this id.
   */
  public void removeTrack( String trackId ) {
    for ( int i = 0; i < trackList.size(); i++ ) {
      PMPETrack current = (PMPETrack) trackList.elementAt( i );
      if ( current.getTrackId().equals( trackId ) ) {
        removeTrack( i ); 
        break;
      }
    }
  }
  
  /**
   * An out-of-range index throws from elementAt before anything changes.
   */
  public void removeTrack( int index ) {
    PMPETrack current = (PMPETrack) trackList.elementAt( index );
    trackList.removeElementAt( index );
    removedList.addElement( current );
  }
  
  /**
   * Each track keeps its list_id, so the next save updates those same rows with their swapped
   * list_order.
   */
  public void swap( int indexA, int indexB ) {
    Object temp = trackList.elementAt( indexA );
    trackList.setElementAt( trackList.elementAt( indexB ), indexA );
    trackList.setElementAt( temp, indexB );
  }
  
  /**
   * Returns -1 when the track is not in the list.
   */
  public int getTrackIndex( PMPETrack track ) {
    return trackList.indexOf( track );
  }
  
  /**
   * Returns the live Vector. Changes made through it skip removedList and clearListId.
   */
  public Vector getTracks() {
    return trackList;
  }
  
  public Enumeration tracks() {
    return trackList.elements();
  }
  
  /**
   * Compares track ids, not object identity, unlike getTrackIndex.
   */
  public boolean contains( PMPETrack track ) {
    for ( int i = 0; i < trackList.size(); i++ ) {
      PMPETrack current = (PMPETrack) trackList.elementAt( i );
      if ( current.getTrackId().equals( track.getTrackId() ) ) {
        return true;
      }
    }
    return false;
  }

  public boolean contains( String trackId ) {
    for ( int i = 0; i < trackList.size(); i++ ) {
      PMPETrack current = (PMPETrack) trackList.elementAt( i );
      if ( current.getTrackId().equals( trackId ) ) {
        return true;
      }
    }
    return false;
  }

  boolean hasRemoved() {
    return removedList != null && removedList.size() > 0;
  }
  
  Vector getRemovedList() {
    return removedList;
  }
  
  public void save() throws DatabaseException {
    PMPELogger.getInstance().info( TAG, "Saving track list: " + name );
    
    PMPEDatabase database = PMPEDatabase.getInstance();
    database.save( this );
    // Cleared only after database.save returns normally, so if the save throws, the removals are
    // kept for the next attempt.
    removedList.removeAllElements();
  }
}
