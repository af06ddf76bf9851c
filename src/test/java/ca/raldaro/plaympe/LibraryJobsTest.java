package ca.raldaro.plaympe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.raldaro.plaympe.utils.TBUtil;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloads into My Library, the library and its local playlist, and the library's track screen,
 * run as a user does: from the login screen through MainLayout's screens, against the stand-in
 * server, with the database and the player service the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

	/**
	 * Each test gets its own AppHost, made in setUp and stopped in tearDown, so no app, server or
	 * player state carries from one test to the next.
	 */
	private AppHost host;
	/**
	 * Set by logIn() or by following the login screen; list(), press(), menu() and library() all
	 * read it, so a test must set it before using them.
	 */
	private MainLayout main;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void downloadsPlayFromMyLibraryOfflineAndItsTrackScreen() throws Exception {
		logIn();
		// One track of a release, from its track screen; then a whole release from the list.
		ListView releases = list();
		click(releases, row(releases, "Juniper O'Neil"));
		press("Info");
		// The track screen fills its list after it opens; clicking before the adapter is set would
		// find no rows.
		host.waitFor(() -> list().getAdapter() != null);
		click(list(), row(list(), "Resin"));
		// While an earlier task still waits on the server, Download returns at once.
		CountDownLatch pressed = new CountDownLatch(1);
		AtomicBoolean timedOut = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				timedOut.set(!pressed.await(3, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
			}
		});
		press("Download");
		// Releasing the queue here lets the download queued behind the blocking task go ahead.
		pressed.countDown();
		// Only Resin so far: one track.
		waitForLibrary(1);
		assertFalse(timedOut.get());
		main.onBackPressed();
		// Let the Back transaction finish before list() looks the releases list up again.
		host.idle();
		click(list(), row(list(), "Marina Vale"));
		// The row is let go before the release's tracks arrive: they download all the same.
		host.server.setSlow("doShowRelease", 1000);
		press("Download");
		click(list(), row(list(), "Marina Vale"));
		// Resin plus Marina Vale's two tracks (the tag below reads "Track 1 of 2").
		waitForLibrary(3);
		// Clear the delay so later steps run at normal speed.
		host.server.setSlow(null, 0);

		File paperBoats = new File(track("1004").getFilePath());
		// Saved as "<artist> - <title>.mp3" in a Play_MPE folder.
		assertEquals("Marina Vale - Paper Boats.mp3", paperBoats.getName());
		assertEquals("Play_MPE", paperBoats.getParentFile().getName());
		ID3v2 tags = new Mp3File(paperBoats.getPath()).getId3v2Tag();
		assertEquals("Paper Boats|Marina Vale|Track 1 of 2 from Paper Boats",
				tags.getAlbum() + "|" + tags.getArtist() + "|" + tags.getTitle());
		// The Play presses below need these three files to hold audio.
		for (String id : new String[] { "1004", "1005", "1012" }) {
			AppHost.playableFile(track(id).getFilePath(), 60000);
		}

		host.slide(main, R.string.mylibrary);
		// Most recently downloaded release first; Paper Boats came after Pine Needles.
		assertEquals("Paper Boats|Pine Needles", rows(list()));
		main.findViewById(R.id.atozButton).performClick();
		assertEquals("Pine Needles|Paper Boats", rows(list()));
		main.findViewById(R.id.recentButton).performClick();
		library().mainMenu.findItem(R.id.mylibrarysearch).expandActionView();
		EditText search = (EditText) library().mainMenu.findItem(R.id.mylibrarysearch).getActionView();
		// The lower-case "pine" still finds "Pine Needles".
		search.setText("pine");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Pine Needles", rows(list()));
		library().mainMenu.findItem(R.id.mylibrarysearch).collapseActionView();

		// Offline, every press of Play plays the release's files; Pause pauses.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Row 0 is Paper Boats again, which the path check below confirms: collapsing the search
		// brought back the full list in recent order.
		click(list(), 0);
		press("Play");
		host.waitFor(() -> host.service().isFilePlaying());
		assertEquals(paperBoats.getPath(), host.service().getTrack().getFilePath());
		press("Pause");
		// Checked without waiting: the pause is already in effect when press() returns.
		assertTrue(host.service().isFilePaused());
		press("Play");
		host.waitFor(() -> host.service().isFilePlaying());

		// The library's track screen plays one file and adds one track to the local playlist.
		press("Info");
		assertTrue(AppHost.section(main) instanceof EditTrackInfoFragment);
		// Row 1 is the release's second track, 1005.
		click(list(), 1);
		press("Play");
		host.waitFor(() -> host.service().isFilePlaying() && host.service().getTrack().getTrackId().equals("1005"));
		press("Add to Local");
		assertEquals("1005", ((PMPETrack) PMPEDatabase.getInstance().getTrackList("mylocalplaylist").getTracks().get(0)).getTrackId());

		// Once left, its menu leaves other screens' menu clicks alone.
		host.slide(main, R.string.playlist);
		// The playlist ignores its menu until it has loaded.
		host.waitFor(() -> ((BaseFragment) AppHost.section(main)).currentAdapter != null);
		menu(R.id.edit);
		assertTrue(((PlaylistFragment) AppHost.section(main)).getEditMode());
	}

	@Test
	public void localPlaylistAddsAReleasePlaysReordersAndDeletes() throws Exception {
		logIn();
		// Light theme, so a selected row's background is light_cell_selected below.
		TBUtil.getInstance().setSharedPreference(TBUtil.CURRENT_THEME, "light");
		click(list(), row(list(), "Salt & Pepper Trio"));
		press("Download");
		// Salt & Pepper Trio's four tracks.
		waitForLibrary(4);
		for (Object track : PMPEDatabase.getInstance().getTrackList("mylibrary").getTracks()) {
			AppHost.playableFile(((PMPETrack) track).getFilePath(), 60000);
		}
		// A stream the server refuses leaves the player holding a track with no file.
		host.server.setStreamError(500);
		press("Play");
		// Wait for exactly one stream request, so the refused stream has been tried before going
		// on.
		host.waitFor(() -> host.server.getStreamRequests().size() == 1);
		host.slide(main, R.string.mylibrary);
		click(list(), 0);
		press("Add to Local");
		// The local playlist tab; from here on, list() returns dataTable2.
		main.findViewById(R.id.playlistButton).performClick();
		host.idle();
		assertEquals("Cracked Black|Coarse Grind|Sea Salt|Pinch", rows(list()));
		// The stored list keeps the order shown.
		assertEquals("Cracked Black|Coarse Grind|Sea Salt|Pinch", stored("mylocalplaylist"));

		// Each tapped row, 0 then 1, shows the selected colour.
		for (int i = 0; i < 2; i++) {
			click(list(), i);
			assertEquals(main.getResources().getColor(R.color.light_cell_selected),
					((ColorDrawable) list().getChildAt(i).getBackground()).getColor());
		}
		press("Play");
		host.waitFor(() -> host.service().isFilePlaying() && host.service().getTrack().getTrackId().equals("1008"));

		menu(R.id.edit);
		// Moves row 0 to index 2: taking Cracked Black out leaves Coarse Grind|Sea Salt|Pinch, and
		// putting it back at 2 gives the order below.
		library().drop(0, 2);
		assertEquals("Coarse Grind|Sea Salt|Cracked Black|Pinch", rows(list()));
		// Moves the last row, Pinch, to the front.
		library().drop(3, 0);
		assertEquals("Pinch|Coarse Grind|Sea Salt|Cracked Black", rows(list()));
		assertEquals(rows(list()), stored("mylocalplaylist"));
		click(list(), 1);
		menu(R.id.delete);
		assertEquals("Pinch|Sea Salt|Cracked Black", rows(list()));
		assertEquals(rows(list()), stored("mylocalplaylist"));
		// Rows still show the drag handle after the delete, so edit mode stays on.
		assertNotNull(list().getAdapter().getView(0, null, list()).findViewById(R.id.drag_handler));
	}

	@Test
	public void offlineLibraryDeletesOneSingleWhileSortingAndDisconnects() throws Exception {
		// Launched first so the activity can serve as the database's context.
		Activity login = host.launch(LoginActivity.class, null);
		// Two singles (bundle id "0", as the service hands out tracks sent on their own) that
		// DownloadManager saved earlier, with the database set up as MainLayout does.
		Environment.getInstance().put("plaympe.database.class", "ca.raldaro.plaympe.api.adapter.AndroidDatabaseAdapter");
		Hashtable<String, Object> dbConfig = new Hashtable<String, Object>();
		dbConfig.put("android.plaympe.database.create.context", login);
		Environment.getInstance().put("plaympe.database.init.options", dbConfig);
		File[] files = { File.createTempFile("one", ".mp3"), File.createTempFile("two", ".mp3") };
		for (int i = 0; i < files.length; i++) {
			PMPETrack single = new PMPETrack();
			// Sets every other field to "x", so none of these keys is unset when the track is
			// saved.
			for (String key : new String[] { "track_artist", "track_url", "export_url", "small_image", "large_image",
					"album", "labels", "total_time", "track_sn" }) {
				single.setObject(key, "x");
			}
			single.setTrackId("200" + i);
			single.setBundleId("0");
			single.setTitle("Solo " + i);
			single.setBundleTitle("Solo " + i);
			single.setFilePath(files[i].getPath());
			PMPETrackList library = PMPEDatabase.getInstance().getTrackList("mylibrary");
			library.addTrack(single);
			library.save();
		}
		login.findViewById(R.id.mylibraryButton).performClick();
		main = (MainLayout) host.follow(login);
		// Recent first: Solo 1 was saved last.
		assertEquals("Solo 1|Solo 0", rows(list()));
		// A file that holds no audio (both are empty) does not play, and the library carries on.
		click(list(), 1);
		press("Play");
		assertFalse(host.service().isFilePlaying());
		// With a single playing, tapping another row shows its button cell.
		AppHost.playableFile(files[1].getPath(), 60000);
		click(list(), 0);
		press("Play");
		host.waitFor(() -> host.service().isFilePlaying());
		click(list(), 1);
		assertTrue(AppHost.find(main.findViewById(R.id.buttonCell), "Play") != null);

		// The tick follows the row from one order to the other, and both orders lose the row.
		menu(R.id.edit);
		// Ticks Solo 0 while the list is in recent order. In A–Z it is row 0, and the delete must
		// still remove it.
		click(list(), 1);
		main.findViewById(R.id.atozButton).performClick();
		menu(R.id.delete);
		assertEquals("Solo 1", stored("mylibrary"));
		main.findViewById(R.id.recentButton).performClick();
		assertEquals("Solo 1", rows(list()));
		main.findViewById(R.id.atozButton).performClick();
		assertEquals("Solo 1", rows(list()));
		// Deleting the row also deletes its file, and only that file.
		assertFalse(files[0].exists());
		assertTrue(files[1].exists());

		host.slide(main, R.string.login);
		// Choosing login from the slide menu starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedDownloadIsLeftOutAndDeletingTheLastTrackOfAReleaseRemovesIt() throws Exception {
		// Track 1011's download fails, so only Resin (1012) is saved.
		host.server.removeDownload("1011");
		logIn();
		click(list(), row(list(), "Juniper O'Neil"));
		// Releases is left before the release's tracks arrive: they download all the same.
		host.server.setSlow("doShowRelease", 1000);
		press("Download");
		host.slide(main, R.string.setting);
		waitForLibrary(1);
		host.server.setSlow(null, 0);
		// The name with an apostrophe is saved and read back.
		PMPETrack resin = track("1012");
		assertEquals("Juniper O'Neil|Resin", resin.getArtist() + "|" + resin.getTitle());
		File file = new File(resin.getFilePath());
		assertEquals("Juniper O'Neil - Resin.mp3", file.getName());
		// The folder holds only Resin's file: the failed download leaves nothing behind.
		assertEquals("[Juniper O'Neil - Resin.mp3]", java.util.Arrays.toString(file.getParentFile().list()));

		host.slide(main, R.string.mylibrary);
		click(list(), 0);
		press("Info");
		menu(R.id.edit);
		click(list(), 0);
		menu(R.id.delete);
		// Deleting the release's only track removes the release and returns to My Library.
		assertTrue(AppHost.section(main) instanceof MyLibraryFragment);
		assertEquals("", rows(list()));
		assertEquals("", stored("mylibrary"));
		assertFalse(file.exists());
	}

	private void logIn() throws Exception {
		// Waits for the releases list to show rows before a test uses it.
		main = host.logIn("demo", "demo123");
		host.waitFor(() -> list().getCount() > 0);
	}

	private void waitForLibrary(final int tracks) throws Exception {
		// An exact count: if the list never holds exactly this many tracks, the wait lasts until
		// it gives up.
		host.waitFor(() -> PMPEDatabase.getInstance().getTrackList("mylibrary").getTracks().size() == tracks);
	}

	/** The titles of the tracks of a stored list, in its order. */
	private static String stored(String listName) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Object track : PMPEDatabase.getInstance().getTrackList(listName).getTracks()) {
			// A '|' goes only between titles, so an empty list gives "".
			text.append(text.length() > 0 ? "|" : "").append(((PMPETrack) track).getTitle());
		}
		return text.toString();
	}

	/** Clicks the shown screen's menu item, as the action bar hands it to MainLayout. */
	private void menu(int itemId) {
		main.onOptionsItemSelected(((BaseFragment) AppHost.section(main)).mainMenu.findItem(itemId));
		// Let the menu action's screen changes finish before the next step.
		host.idle();
	}

	/**
	 * Returns null when no stored track has this id.
	 */
	private static PMPETrack track(String trackId) throws Exception {
		Vector tracks = PMPEDatabase.getInstance().getTrackList("mylibrary").getTracks();
		for (Object track : tracks) {
			if (((PMPETrack) track).getTrackId().equals(trackId)) {
				return (PMPETrack) track;
			}
		}
		return null;
	}

	private MyLibraryFragment library() {
		// The local playlist tab belongs to this screen, so the cast holds for it too.
		return (MyLibraryFragment) AppHost.section(main);
	}

	/** The list the screen shows: the section's own, or the local playlist's when that tab is up. */
	private ListView list() {
		View local = AppHost.section(main).getView().findViewById(R.id.dataTable2);
		// isShown() is false while the playlist tab is hidden, so the section's own list is used
		// then.
		if (local != null && local.isShown()) {
			return (ListView) local;
		}
		return (ListView) AppHost.section(main).getView().findViewById(R.id.dataTable);
	}

	private void click(ListView list, int position) {
		host.idle();
		// Child indexes count from the first visible row: with row 3 at the top, position 5 is
		// child 2. A row off screen gets a new view from the adapter instead.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, position);
		host.idle();
	}

	/** Presses the shown button cell's button with this label. */
	private void press(String label) {
		View screen = AppHost.section(main).getView();
		View cell = screen.findViewById(R.id.buttonCell);
		// buttonCell2 is used when the first cell is missing or hidden.
		host.press(cell != null && cell.isShown() ? cell : screen.findViewById(R.id.buttonCell2), label);
	}

	private static int row(ListView list, String artist) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh view per position, so rows off screen are searched too. The first row whose
			// artist or track text matches wins, and no match fails the test.
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.artistText)).getText().toString().equals(artist)
					|| ((TextView) row.findViewById(R.id.trackText)).getText().toString().equals(artist)) {
				return i;
			}
		}
		throw new AssertionError("no row " + artist);
	}

	/** The titles of the list's rows, joined by '|'. */
	private static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Track text only, so the titles read the same on every screen.
			text.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.trackText)).getText());
		}
		return text.toString();
	}
}
