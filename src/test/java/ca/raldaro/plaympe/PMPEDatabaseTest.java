/*
 * Exercises the local library end to end under Robolectric. The environment gets a database class
 * name and an options table holding the application context, and PMPEDatabase.getInstance then
 * gives the store. Four downloads are saved with one list save each. The test then checks track
 * order, lookups by bundle and by single track, the bundle list and removal. Last, it checks that
 * a track with only some fields set is stored once even when its list is saved twice.
 */
package ca.raldaro.plaympe;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local library through PMPEDatabase, with the adapter and options MainLayout registers.
 */
@RunWith(RobolectricTestRunner.class)
public class PMPEDatabaseTest {

  @Test
  public void libraryKeepsBundlesAndSinglesAndDeletes() throws Exception {
    // Both entries go in before the first getInstance call in this test. The adapter is named by
    // its class string, and its options table carries the application context under the key given
    // on the next lines.
    Environment.getInstance().put( "plaympe.database.class",
                                   "ca.raldaro.plaympe.api.adapter.AndroidDatabaseAdapter" );
    Hashtable<String, Object> dbConfig = new Hashtable<String, Object>();
    dbConfig.put( "android.plaympe.database.create.context", RuntimeEnvironment.getApplication() );
    Environment.getInstance().put( "plaympe.database.init.options", dbConfig );
    PMPEDatabase database = PMPEDatabase.getInstance();

    // Added one by one, as DownloadManager does when a download completes.
    PMPETrack[] downloads = { track( "11", "5", "One" ), track( "12", "5", "Two" ),
                              track( "21", "0", "Don't Stop" ), track( "22", "0", "Alone" ) };
    // Each pass fetches the list afresh, adds one track and saves, so four saves leave four tracks
    // rather than one save of four.
    for ( int i = 0; i < downloads.length; i++ ) {
      PMPETrackList list = database.getTrackList( "mylibrary" );
      list.addTrack( downloads[i] );
      list.save();
      // New list ids are the current milliseconds.
      Thread.sleep( 2 );
    }

    // Tracks come back in the order they were saved, so index 2 is the third download, track 21.
    Vector tracks = database.getTrackList( "mylibrary" ).getTracks();
    assertEquals( 4, tracks.size() );
    PMPETrack single = (PMPETrack) tracks.elementAt( 2 );
    assertEquals( "Don't Stop", single.getTitle() );
    assertEquals( "/sdcard/21.mp3", single.getFilePath() );
    // Bundle "5" holds tracks 11 and 12, so asking for that bundle gives 2 tracks.
    assertEquals( 2, database.getTrackList( "mylibrary", "5" ).getTracks().size() );
    assertEquals( "Don't Stop", ( (PMPETrack) database.getTrackListSingle( "mylibrary", "21" ).getTracks().elementAt( 0 ) ).getTitle() );

    // Four tracks give three entries. Tracks 11 and 12 share bundle 5 and make one entry titled
    // "Album 5". Tracks 21 and 22, in bundle "0", each stand alone under their own track id and
    // title. The last-saved entries come first: 22, 21, then bundle 5.
    Vector bundles = database.getBundleList( "mylibrary" ).list();
    assertEquals( 3, bundles.size() );
    assertEquals( "22", ( (PMPEBundle) bundles.elementAt( 0 ) ).getFlaggedId() );
    assertEquals( "21", ( (PMPEBundle) bundles.elementAt( 1 ) ).getFlaggedId() );
    assertEquals( "Don't Stop", ( (PMPEBundle) bundles.elementAt( 1 ) ).getTitle() );
    assertEquals( "5", ( (PMPEBundle) bundles.elementAt( 2 ) ).getBundleId() );
    assertEquals( "Album 5", ( (PMPEBundle) bundles.elementAt( 2 ) ).getTitle() );

    PMPETrackList list = database.getTrackList( "mylibrary" );
    // Track 21 was an entry of its own, so removing it drops tracks from 4 to 3 and bundles from 3
    // to 2.
    list.removeTrack( "21" );
    list.save();
    assertEquals( 3, database.getTrackList( "mylibrary" ).getTracks().size() );
    assertEquals( 2, database.getBundleList( "mylibrary" ).list().size() );

    // A track with only some fields set is saved; saving its list again adds no second row.
    PMPETrack bare = new PMPETrack();
    bare.setTrackId( "31" );
    bare.setTitle( "Rock & Roll" );
    list = database.getTrackList( "mylocalplaylist" );
    list.addTrack( bare );
    list.save();
    list.save();
    tracks = database.getTrackList( "mylocalplaylist" ).getTracks();
    assertEquals( 1, tracks.size() );
    // The album was never set and reads back as an empty string, so the joined value ends in "|"
    // and not in "null".
    assertEquals( "Rock & Roll|", ( (PMPETrack) tracks.elementAt( 0 ) ).getTitle() + "|" + ( (PMPETrack) tracks.elementAt( 0 ) ).getAlbum() );
  }

  /**
   * Bundle "0" marks a single, whose bundle title is its own title; any other bundle gets "Album
   * <id>". For example, track("11", "5", "One") has bundle title "Album 5" and file path
   * "/sdcard/11.mp3".
   */
  private PMPETrack track( String trackId, String bundleId, String title ) {
    PMPETrack track = new PMPETrack();
    track.setTrackId( trackId );
    track.setBundleId( bundleId );
    track.setTitle( title );
    track.setArtist( "Artist" );
    track.setTrackURL( "http://host.example/preview/preview.oggx?d=" + trackId );
    track.setExportURL( "http://host.example/download/" + trackId + ".mp3" );
    track.setSmallImageURL( "http://host.example/images/" + bundleId + ".png" );
    track.setLargeImageURL( "http://host.example/images/" + bundleId + ".png" );
    track.setAlbum( "Album" );
    track.setTrackLabel( "Label" );
    track.setTotalTime( "00:05" );
    track.setBundleTitle( "0".equals( bundleId ) ? title : "Album " + bundleId );
    track.setTrackSN( trackId );
    track.setFilePath( "/sdcard/" + trackId + ".mp3" );
    return track;
  }
}
