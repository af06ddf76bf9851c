package ca.raldaro.plaympe.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.raldaro.plaympe.AppHost;
import ca.raldaro.plaympe.LoginActivity;
import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.PMPETrack;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web API calls and branches that no screen test takes, through PlayMPEAPI against the
 * stand-in server (stubs/server) that AppHost starts for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAPITest {

	private AppHost host;
	private API api;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// LoginActivity registers the API's properties, as when the app starts.
		host.launch(LoginActivity.class, null);
		api = PlayMPEAPI.getInstance();
		api.login("demo", "demo123");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	//
	// calls and branches that no screen test reaches.
	//

	@Test
	public void badSessionCodeReachesTheCaller() throws Exception {
		// A wrong session password makes the server answer 401, and this reaches the caller as an
		// APIException carrying that code.
		api.getExecutionContext().setSessionPassword("not-the-password");
		try {
			api.getRecordLabels("Releases");
			fail();
		} catch (APIException e) {
			assertEquals(401, e.getErrorCode());
		}
	}

	@Test
	public void flaggedRemoveTrackAndAll() throws Exception {
		// The action goes in already percent-encoded.
		api.addBundleToFlagged(attributes("104", null, "Added%20to%20Flagged"));
		api.addBundleToFlagged(attributes("101", null, "Added%20to%20Flagged"));
		// Removing 1008 leaves release 104's other tracks in their order.
		assertTrue(api.removeTrackFromFlagged("104", "1008"));
		assertEquals(Arrays.asList("1007", "1009", "1010"), ids(api.getTracksFromFlagged("104")));
		// Removing all empties both releases that were added.
		assertTrue(api.removeAllFromFlagged());
		assertEquals(0, api.getFlagged().size());
	}

	@Test
	public void playlistRemoveAll() throws Exception {
		api.addBundleToPlaylist(attributes("108", null, "Added%20to%20Playlist"));
		assertTrue(api.removeAllFromPlaylist());
		assertEquals(0, api.getPlaylist().size());
	}

	//
	// helpers.
	//

	/** The table the app's add tasks build: ids, action, and artist and title of the release. */
	private static Hashtable attributes(String bundleId, String trackId, String action) throws Exception {
		// The release's first track supplies the artist and the bundle title, so this needs the
		// login done in setUp.
		PMPETrack first = (PMPETrack) PlayMPEAPI.getInstance().getTracks("Releases", bundleId).get(0);
		Hashtable table = new Hashtable();
		table.put("bundle_id", bundleId);
		// Hashtable rejects null values, so track_id is put only when it is given.
		if (trackId != null) {
			table.put("track_id", trackId);
		}
		table.put("action", action);
		table.put("bundle_artist", first.getArtist());
		table.put("bundle_title", first.getBundleTitle());
		return table;
	}

	private static List<String> ids(Vector items) {
		Vector<String> ids = new Vector<String>();
		for (Object item : items) {
			// Items may be tracks or bundles, and each is read by its own id.
			ids.add(item instanceof PMPETrack ? ((PMPETrack) item).getTrackId() : ((PMPEBundle) item).getBundleId());
		}
		return ids;
	}
}
