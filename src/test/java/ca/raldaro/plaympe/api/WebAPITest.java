package ca.raldaro.plaympe.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.raldaro.plaympe.Environment;
import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.PMPERecordLabel;
import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.adapter.ConnectionAdapter;
import ca.raldaro.plaympe.api.impl.LoginException;

import com.norlazo.MPEStream;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Every web API call through PlayMPEAPI against the stand-in server (stubs/server), started here
 * on a free loopback port with a fresh catalogue state for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAPITest {

	private StubServer server;
	private API api;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
		// The properties LoginActivity registers, plus the base URL of the stand-in server.
		Hashtable properties = new Hashtable();
		properties.put("plaympe.api.class", "ca.raldaro.plaympe.api.impl.PlayMPEWebAPI");
		properties.put("connection.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidConnectionAdapter");
		properties.put("xml.document.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidXMLDocumentAdapter");
		properties.put("json.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidJSONAdapter");
		properties.put("plaympe.math.class", "ca.raldaro.plaympe.api.adapter.AndroidMathAdapter");
		properties.put("plaympe.base.url", server.getBaseUrl());
		Environment.getInstance().updateProperties(properties);
		api = PlayMPEAPI.getInstance();
		api.login("demo", "demo123");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	//
	// login, logout, session.
	//

	@Test
	public void loginStoresTheSession() throws Exception {
		String before = api.getExecutionContext().getSessionId();
		assertEquals(0, api.login("radio", "onair456").getErrorCode());
		assertTrue(api.getExecutionContext().getSessionId().length() > 0);
		assertTrue(!before.equals(api.getExecutionContext().getSessionId()));
	}

	@Test
	public void loginWithWrongPasswordThrowsLoginException() throws Exception {
		try {
			api.login("demo", "wrong");
			fail();
		} catch (LoginException e) {
			assertEquals(1, e.getErrorCode());
			assertTrue(e.getMessage().startsWith("Invalid username or password."));
		}
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		assertTrue(api.logout());
		assertSessionRefused();
	}

	@Test
	public void badSessionCodeReachesTheCaller() throws Exception {
		api.getExecutionContext().setSessionPassword("not-the-password");
		assertSessionRefused();
	}

	private void assertSessionRefused() {
		try {
			api.getRecordLabels("Releases");
			fail();
		} catch (APIException e) {
			assertEquals(401, e.getErrorCode());
		}
	}

	//
	// releases.
	//

	@Test
	public void labelsComeInCatalogueOrder() throws Exception {
		Vector labels = api.getRecordLabels("Releases");
		assertEquals(4, labels.size());
		assertEquals("1", ((PMPERecordLabel) labels.get(0)).getLabelId());
		assertEquals("Saltmarsh & Pine Music", ((PMPERecordLabel) labels.get(1)).getName());
	}

	@Test
	public void releasesComeFivePerPageNewestFirst() throws Exception {
		Vector page1 = api.getBundle("Releases", 1);
		assertEquals(5, page1.size());
		PMPEBundle first = (PMPEBundle) page1.get(0);
		assertEquals("101", first.getBundleId());
		assertEquals(3, first.getTrackCount().intValue());
		assertEquals("00:18", first.getTotalTime());
		assertEquals(server.getBaseUrl() + "/images/101.png", first.getImageURL());
		assertEquals(2, api.getBundle("Releases", "0", 3).size());
		assertEquals(0, api.getBundle("Releases", "0", 4).size());
	}

	@Test
	public void releasesOfOneLabel() throws Exception {
		Vector releases = api.getBundle("Releases", "3", 1);
		assertEquals(3, releases.size());
		for (Object r : releases) {
			assertEquals("Quiet Orbit", ((PMPEBundle) r).getLabel());
		}
	}

	@Test
	public void searchMatchesArtistOrTitleInAnyCase() throws Exception {
		assertEquals(Arrays.asList("107", "108"), ids(api.getBundleSearch("Releases", "0", "NOVA hush", 1)));
		assertEquals(Arrays.asList("105"), ids(api.getBundleSearch("Releases", "0", "o'neil", 1)));
		assertEquals(Arrays.asList("110"), ids(api.getBundleSearch("Releases", "4", "rust & rain", 1)));
		assertEquals(0, api.getBundleSearch("Releases", "0", "no such thing", 1).size());
	}

	@Test
	public void tracksOfARelease() throws Exception {
		Vector tracks = api.getTracks("Releases", "101");
		assertEquals(Arrays.asList("1001", "1002", "1003"), ids(tracks));
		PMPETrack track = (PMPETrack) tracks.get(2);
		assertEquals("00:07", track.getTotalTime());
		assertEquals("101", track.getBundleId());
		assertTrue(track.getTrackURL().startsWith(server.getBaseUrl() + "/preview/preview.oggx?d=1003&"));
		assertEquals(server.getBaseUrl() + "/images/101.png", track.getLargeImageURL());
	}

	@Test
	public void exportLinksOfABundleFollowTrackOrder() throws Exception {
		PMPEBundle bundle = (PMPEBundle) api.getBundle("Releases", 1).get(0);
		Vector links = api.getExportLinks(bundle.getExportLink());
		Vector tracks = api.getTracks("Releases", bundle.getBundleId());
		assertEquals(3, links.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(((PMPETrack) tracks.get(i)).getExportURL(), links.get(i));
		}
	}

	//
	// flagged.
	//

	@Test
	public void flagBundleAndTrackThenList() throws Exception {
		assertTrue(api.addBundleToFlagged(attributes("104", null, "Added%20to%20Flagged")));
		assertTrue(api.addTrackToFlagged(attributes("101", "1002", "Added%20to%20Flagged")));
		assertEquals(Arrays.asList("104", "101"), ids(api.getFlagged()));
		assertEquals(Arrays.asList("1007", "1008", "1009", "1010"), ids(api.getTracksFromFlagged("104")));
		assertEquals(Arrays.asList("1002"), ids(api.getTracksFromFlagged("101")));
	}

	@Test
	public void flaggedNotesAreSaved() throws Exception {
		api.addBundleToFlagged(attributes("104", null, "Added%20to%20Flagged"));
		assertTrue(api.saveFlaggedNotes("104", "spin it on friday"));
		assertEquals("spin it on friday", ((PMPEBundle) api.getFlagged().get(0)).getFlaggedNotes());
	}

	@Test
	public void flaggedRemoveTrackBundleAndAll() throws Exception {
		api.addBundleToFlagged(attributes("104", null, "Added%20to%20Flagged"));
		api.addBundleToFlagged(attributes("101", null, "Added%20to%20Flagged"));
		api.addBundleToFlagged(attributes("103", null, "Added%20to%20Flagged"));
		assertTrue(api.removeTrackFromFlagged("104", "1008"));
		assertEquals(Arrays.asList("1007", "1009", "1010"), ids(api.getTracksFromFlagged("104")));
		assertTrue(api.removeBundleFromFlagged("101"));
		assertEquals(Arrays.asList("104", "103"), ids(api.getFlagged()));
		assertTrue(api.removeAllFromFlagged());
		assertEquals(0, api.getFlagged().size());
	}

	//
	// playlist.
	//

	@Test
	public void playlistAddBundleAndTrack() throws Exception {
		assertTrue(api.addBundleToPlaylist(attributes("107", null, "Added%20to%20Playlist")));
		assertTrue(api.addTrackToPlaylist(attributes("103", "1006", "Added%20to%20Playlist")));
		Vector playlist = api.getPlaylist();
		assertEquals(Arrays.asList("1016", "1017", "1006"), ids(playlist));
		assertEquals(server.getBaseUrl() + "/images/103.png", ((PMPETrack) playlist.get(2)).getSmallImageURL());
	}

	@Test
	public void playlistResortIsReadBack() throws Exception {
		api.addBundleToPlaylist(attributes("107", null, "Added%20to%20Playlist"));
		api.addTrackToPlaylist(attributes("103", "1006", "Added%20to%20Playlist"));
		Vector playlist = api.getPlaylist();
		Vector resorted = new Vector();
		resorted.add(playlist.get(2));
		resorted.add(playlist.get(0));
		resorted.add(playlist.get(1));
		assertTrue(api.resortPlaylist(resorted));
		assertEquals(Arrays.asList("1006", "1016", "1017"), ids(api.getPlaylist()));
	}

	@Test
	public void playlistRemoveTrackAndAll() throws Exception {
		api.addBundleToPlaylist(attributes("108", null, "Added%20to%20Playlist"));
		assertTrue(api.removeTrackFromPlaylist("108", "1019"));
		assertEquals(Arrays.asList("1018", "1020"), ids(api.getPlaylist()));
		assertTrue(api.removeAllFromPlaylist());
		assertEquals(0, api.getPlaylist().size());
	}

	//
	// recent activity, feedback.
	//

	@Test
	public void recentActivityIsRecorded() throws Exception {
		Hashtable activity = attributes("105", null, "Played from Releases");
		activity.put("source", "Releases");
		assertTrue(api.addRecentActivity(activity));
		List<Map<String, String>> recorded = server.getRecentActivity("demo");
		assertEquals(1, recorded.size());
		assertEquals("Played from Releases", recorded.get(0).get("action"));
		assertEquals("Juniper O'Neil", recorded.get(0).get("artist"));
	}

	@Test
	public void feedbackIsRecordedForTheRelease() throws Exception {
		PMPETrack track = (PMPETrack) api.getTracks("Releases", "105").get(0);
		assertTrue(api.sendFeedbackForEncBundle(track.getEncBundle(), track.getEncUser(), "Great track, 10/10!"));
		List<Map<String, String>> feedback = server.getFeedback("demo");
		assertEquals("105", feedback.get(0).get("bundle_id"));
		assertEquals("Great track, 10/10!", feedback.get(0).get("comments"));
	}

	//
	// stream.
	//

	@Test
	public void streamHeaderAndFirstOggPageComeThroughMPEStream() throws Exception {
		PMPETrack track = (PMPETrack) api.getTracks("Releases", "103").get(0);
		String url = track.getTrackURL().replace("preview.oggx", "preview_seek.oggx") + "&start_sec=2";
		ConnectionAdapter connection = api.getExecutionContext().getConnectionAdapter();
		connection.connect(url, false);
		InputStream in = connection.getInputStream();
		MPEStream stream = new MPEStream(in);
		byte[] body = new byte[4096];
		int n = stream.readMPE(body, 0, 4096);
		connection.close();

		// MPEStream has no getters; its package-private fields hold what the header said.
		assertEquals(7, field(stream, "lengthSec"));
		assertEquals(2, field(stream, "startSec"));
		assertEquals(1, field(stream, "trackNum"));
		assertEquals(1, field(stream, "trackTot"));
		assertArrayEquals(bits(StubServer.watermark("demo", "1006")), (byte[]) field(stream, "wmbit"));

		InputStream tone = StubServer.class.getResourceAsStream("/audio/tone6.ogg");
		byte[] ogg = new byte[4096];
		int read = 0;
		while (read < ogg.length && (n = tone.read(ogg, read, ogg.length - read)) > 0) {
			read += n;
		}
		tone.close();
		int pageLength = 27 + (ogg[26] & 0xff);
		for (int i = 0; i < (ogg[26] & 0xff); i++) {
			pageLength += ogg[27 + i] & 0xff;
		}
		assertArrayEquals(Arrays.copyOf(ogg, pageLength), Arrays.copyOf(body, pageLength));
	}

	//
	// helpers.
	//

	/** The table the app's add tasks build: ids, action, and artist and title of the release. */
	private static Hashtable attributes(String bundleId, String trackId, String action) throws Exception {
		PMPETrack first = (PMPETrack) PlayMPEAPI.getInstance().getTracks("Releases", bundleId).get(0);
		Hashtable table = new Hashtable();
		table.put("bundle_id", bundleId);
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
			ids.add(item instanceof PMPETrack ? ((PMPETrack) item).getTrackId() : ((PMPEBundle) item).getBundleId());
		}
		return ids;
	}

	private static Object field(Object object, String name) throws Exception {
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	private static byte[] bits(String hex) {
		byte[] bits = new byte[hex.length() * 4];
		for (int i = 0; i < hex.length(); i++) {
			int v = Character.digit(hex.charAt(i), 16);
			for (int b = 0; b < 4; b++) {
				bits[i * 4 + b] = (byte) ((v >> (3 - b)) & 1);
			}
		}
		return bits;
	}
}
