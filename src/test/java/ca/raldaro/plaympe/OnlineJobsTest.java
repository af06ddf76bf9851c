/*
 * Robolectric tests drive the login, passcode and MainLayout screens through a fresh AppHost per
 * test, which launches activities, follows the intents they start, runs the main looper and
 * exposes host.server. Each test acts as a user would, by clicking views, typing digits, dragging
 * lists and tapping action bar items. It then checks views, shared preferences, the API execution
 * context and the latest shadow dialog. The helpers at the end find views by their label, count
 * adapter rows and drag lists with synthetic touch events. Tests that slow the server with setSlow
 * reset it with setSlow(null, 0) before going on.
 */
package ca.raldaro.plaympe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.raldaro.plaympe.api.PlayMPEAPI;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;
import ca.raldaro.plaympe.utils.TBUtil;

import com.actionbarsherlock.app.ActionBar;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The online jobs as a user runs them against the stand-in server: passcode, settings, login and
 * logout, releases with paging, refresh, labels and search, a row's buttons, track info and Back,
 * the rows' artwork; then the error paths: wrong password, an empty search, an expired session.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

	/**
	 * Built again in setUp before every test and stopped in tearDown, so no test sees another's
	 * activities, database or server settings.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void passcodeIsSetConfirmedAndGuardsTheLibrary() throws Exception {
		Activity passcode = host.launch(PasscodeActivity.class, null);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Output is captured with autoflush so the log can be searched for the typed code
		// afterwards; the finally block restores System.out even when an assertion inside fails.
		System.setOut(new PrintStream(log, true));
		try {
			type(passcode, "1234");
			// A second code that differs from the first (1234, then 9999) sends the screen back to
			// asking for a code and starts no activity.
			type(passcode, "9999");
			assertEquals(passcode.getString(R.string.passcodeEnter), AppHost.text(passcode, R.id.titlePasscode));
			assertNull(shadowOf(passcode).peekNextStartedActivity());
			type(passcode, "5678");
			assertEquals(passcode.getString(R.string.passcodeConfirm), AppHost.text(passcode, R.id.titlePasscode));
			// Typing 5678 a second time confirms it, and the screen then hands on to
			// LoginActivity.
			type(passcode, "5678");
		} finally {
			System.setOut(out);
		}
		assertFalse(log.toString().contains("5678")); // the code typed stays out of the log
		assertTrue(host.follow(passcode) instanceof LoginActivity);
		// Once a code is saved, a new passcode screen launched with no extras also ends on
		// LoginActivity.
		assertTrue(host.follow(host.launch(PasscodeActivity.class, null)) instanceof LoginActivity);

		// With the "mylibrary" extra the screen checks the saved code, and a right code opens
		// MainLayout on My Library.
		Intent intent = new Intent(host.app, PasscodeActivity.class).putExtra("mylibrary", true);
		Activity check = host.launch(PasscodeActivity.class, intent);
		// A wrong code starts nothing, empties the field and shows the first and fourth digit
		// boxes with the empty box drawable again.
		type(check, "1111");
		assertNull(shadowOf(check).peekNextStartedActivity());
		assertEquals("", AppHost.text(check, R.id.edittext));
		for (int cell : new int[] { R.id.numberCell1, R.id.numberCell4 }) {
			assertEquals(R.drawable.general_passcode_box,
					shadowOf(((ImageView) check.findViewById(cell)).getDrawable()).getCreatedFromResId());
		}
		type(check, "5678");
		assertTrue(AppHost.section((MainLayout) host.follow(check)) instanceof MyLibraryFragment);
	}

	@Test
	public void settingsSwitchThePasscodeOffAndTheThemeToLight() throws Exception {
		MainLayout main = login("demo", "demo123", false);
		host.slide(main, R.string.setting);
		CompoundButton passcodeSwitch = (CompoundButton) main.findViewById(R.id.passcodeSwitch);
		assertTrue(passcodeSwitch.isChecked());
		// The switch starts checked, so one click turns it off; the read uses true as its default,
		// so only a stored false passes.
		passcodeSwitch.performClick();
		assertFalse(TBUtil.getInstance().getSharedPreference("passcodeEnable", true));

		main.findViewById(R.id.themeOption).performClick();
		host.idle();
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The click goes through the dialog's own item listener, which stores "light" and restyles
		// the settings text at once.
		options.performItemClick(options.getChildAt(1), 1, 1); // Light
		host.idle();
		assertEquals("light", TBUtil.getInstance().getSharedPreference("theme", "dark"));
		assertEquals(main.getResources().getColor(R.color.light_trackinfo_font_color),
				((TextView) main.findViewById(R.id.themeOptionText)).getCurrentTextColor());

		// With the passcode turned off, a passcode screen passes straight through to login.
		assertTrue(host.follow(host.launch(PasscodeActivity.class, null)) instanceof LoginActivity);
	}

	@Test
	public void loginRemembersTheUserAndLogoutAsksAgain() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		MainLayout main;
		try {
			// With remember ticked, the user name and password are still filled in on the login
			// screen shown after logout.
			main = login("demo", "demo123", true);
		} finally {
			System.setOut(out);
		}
		// The login reply carries the session password; the log must not.
		String sessionPass = PlayMPEAPI.getInstance().getExecutionContext().getSessionPassword();
		assertFalse(log.toString().contains(sessionPass));
		host.slide(main, R.string.logout);
		Activity again = host.followWhenStarted(main);
		// The screen left behind keeps its section's menu.
		assertTrue(AppHost.screenText(main).contains(main.getString(R.string.refresh)));
		assertTrue(again instanceof LoginActivity);
		assertEquals("", PlayMPEAPI.getInstance().getExecutionContext().getSessionId());
		assertEquals("demo", AppHost.text(again, R.id.username));
		assertEquals("demo123", AppHost.text(again, R.id.password));

		// This click unticks remember, so the second logout leaves the user name empty.
		again.findViewById(R.id.rememberme).performClick();
		again.findViewById(R.id.loginButton).performClick();
		MainLayout second = (MainLayout) host.followWhenStarted(again);
		// Back on the first screen, offline, Play in its cell tells so in that screen's window.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView list = (ListView) main.findViewById(R.id.dataTable);
		list.performItemClick(list.getChildAt(0), 0, 0);
		tap(main.findViewById(R.id.buttonCell), "Play");
		assertSame(main.getWindowManager(), ShadowDialog.getLatestDialog().getContext().getSystemService(Context.WINDOW_SERVICE));
		host.slide(second, R.string.logout);
		Activity cleared = host.followWhenStarted(main);
		assertEquals("", AppHost.text(cleared, R.id.username));

		cleared.findViewById(R.id.forgotPassword).performClick();
		Intent browser = shadowOf(cleared).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Forgot password opens a browser view intent; only its https scheme is checked.
		assertTrue(browser.getData().toString().startsWith("https://"));
		cleared.findViewById(R.id.mylibraryButton).performClick();
		assertTrue(AppHost.section((MainLayout) host.follow(cleared)) instanceof MyLibraryFragment);
	}

	@Test
	public void releasesPageSearchRefreshAndFilter() throws Exception {
		MainLayout main = login("demo", "demo123", false);
		ListView first = (ListView) main.findViewById(R.id.dataTable);
		ActionBar bar = main.getSupportActionBar();
		assertTrue(AppHost.screenText(main).contains("The Lanterns\nHarbour Nights\n"));
		host.waitFor(() -> ((ImageView) first.getChildAt(0).findViewById(R.id.imgIcon)).getDrawable() != null);
		// Pages hold 5 rows here: the login waits for 5, one drag reaches 10, and the next reaches
		// 12, where the last page holds only 2.
		assertEquals(10, scrollToEnd(first, 10));
		assertEquals(12, scrollToEnd(first, 12));
		// Another screen shows no label list; back on Releases the list goes on where it was.
		host.slide(main, R.string.setting);
		// The label list lives in the action bar's list navigation, so it shows only while
		// Releases is up.
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
		host.slide(main, R.string.releases);
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		ListView list = (ListView) main.findViewById(R.id.dataTable);
		assertEquals(12, scrollToEnd(list, 12)); // the last page
		// Loading must finish before the search starts, or a late page could land in the search
		// results.
		host.waitFor(() -> main.findViewById(R.id.progress).getVisibility() == View.INVISIBLE);

		EditText search = search(main, "e");
		// The field is waited on until it is enabled again, meaning the search reply has been
		// handled.
		host.waitFor(() -> rows(list) == 5 && search.isEnabled());
		assertEquals(10, scrollToEnd(list, 10));
		assertEquals(11, scrollToEnd(list, 11));
		// Navigate up leaves the search and reloads the unfiltered releases from their first page.
		tap(main.getWindow().getDecorView(), "Navigate up");
		host.waitFor(() -> rows(list) == 5);
		assertEquals(10, scrollToEnd(list, 10));
		// Position 5 is the first row of the second page.
		assertEquals("Lighthouse Keeper's Song", item(list, 5).getBundle().getTitle());
		tap(main.getWindow().getDecorView(), main.getString(R.string.refresh));
		host.waitFor(() -> rows(list) == 5);
		// On a slow network, neither a search left nor a next page asked before Refresh comes
		// before the new first page.
		host.server.setSlow("mpe_releases_bundle", 2000);
		search(main, "Nova");
		tap(main.getWindow().getDecorView(), "Navigate up");
		// While the slow replies arrive, either the 5 releases or a 2 row search result may be
		// shown. The artist check that follows needs the first page of all releases.
		host.waitFor(() -> rows(list) == 5 || rows(list) == 2);
		assertEquals("The Lanterns", item(list, 0).getBundle().getArtist());
		scrollToEnd(list, 5);
		// Refresh is tapped while the page asked for by the drag is still pending; once the
		// progress bar hides, only the 5 rows of the new first page remain.
		tap(main.getWindow().getDecorView(), main.getString(R.string.refresh));
		View progress = main.findViewById(R.id.progress);
		host.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
		assertEquals(5, rows(list));
		host.server.setSlow(null, 0);

		// Filtering by this label leaves 3 rows, led by Nova Hush.
		bar.setSelectedNavigationItem(3); // Quiet Orbit
		host.waitFor(() -> rows(list) == 3 && "Nova Hush".equals(item(list, 0).getBundle().getArtist()));
		host.slide(main, R.string.setting);
		host.slide(main, R.string.releases);
		// The list is looked up again after Releases is shown anew; Refresh must keep the chosen
		// label rather than fall back to all releases.
		ListView label = (ListView) main.findViewById(R.id.dataTable);
		tap(main.getWindow().getDecorView(), main.getString(R.string.refresh));
		host.waitFor(() -> rows(label) == 3 && "Nova Hush".equals(item(label, 0).getBundle().getArtist()));
		// Item 0 brings back the unfiltered 5 rows.
		bar.setSelectedNavigationItem(0);
		host.waitFor(() -> rows(label) == 5);

		// Made again from its saved state, as after the process was ended in the background.
		Bundle saved = new Bundle();
		// Instrumentation saves main's state into the Bundle. A new MainLayout built from the same
		// intent restores it and must load the 5 rows again.
		new Instrumentation().callActivityOnSaveInstanceState(main, saved);
		MainLayout again = Robolectric.buildActivity(MainLayout.class, main.getIntent()).setup(saved).get();
		host.waitFor(() -> rows((ListView) again.findViewById(R.id.dataTable)) == 5);
	}

	@Test
	public void aSelectedRowShowsItsButtonsAndInfo() throws Exception {
		MainLayout main = login("demo", "demo123", false);
		ListView list = (ListView) main.findViewById(R.id.dataTable);
		main.getSupportActionBar().setSelectedNavigationItem(4); // Tin Roof Recordings
		// Bundle id "110" in the first row shows the label filter has been applied, not merely
		// that some 3 rows are listed.
		host.waitFor(() -> rows(list) == 3 && "110".equals(item(list, 0).getBundle().getBundleId()));
		View cell = main.findViewById(R.id.buttonCell);
		// The tap does not wait for the release's export links.
		host.server.setSlow("download_bundle_", 2000);
		// The server holds "download_bundle_" requests for 2000 ms, so a click taking under 1000
		// ms shows the tap did not wait on them.
		long tapped = System.currentTimeMillis();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(System.currentTimeMillis() - tapped < 1000);
		host.server.setSlow(null, 0);
		assertEquals(View.VISIBLE, cell.getVisibility());
		// The first release offers only Flag and Info. The second adds Play, Download and Add to
		// Playlist. buttons() ends each label with a space.
		assertEquals("Flag Info ", buttons(cell));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("Play Download Add to Playlist Flag Info ", buttons(cell));

		tap(cell, "Info");
		// The track screen is loaded asynchronously; a track title in its text shows its data
		// arrived before Back is pressed.
		host.waitFor(() -> AppHost.section(main) instanceof TrackInfoFragment);
		host.waitFor(() -> AppHost.screenText(main).contains("Rooftop"));
		main.onBackPressed();
		host.idle();
		assertTrue(AppHost.section(main) instanceof ReleasesFragment);
		assertTrue(AppHost.screenText(main).contains(main.getString(R.string.refresh)));
		// One tap on the row selected before shows its cell again.
		ListView again = (ListView) main.findViewById(R.id.dataTable);
		// Waits for the rebuilt list to lay out at least two children before tapping the second
		// one.
		host.waitFor(() -> again.getChildCount() > 1);
		again.performItemClick(again.getChildAt(1), 1, 1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonCell).getVisibility());
	}

	@Test
	public void backFromALibraryTracksInfoKeepsTheDrillDownMenu() throws Exception {
		// The database is set up as the app does, with the Android adapter and the application as
		// its context, before the first PMPEDatabase call.
		Environment.getInstance().put("plaympe.database.class", "ca.raldaro.plaympe.api.adapter.AndroidDatabaseAdapter");
		Hashtable<String, Object> options = new Hashtable<String, Object>();
		options.put("android.plaympe.database.create.context", host.app);
		Environment.getInstance().put("plaympe.database.init.options", options);
		// Two tracks of one release, every field set and their URLs on host.server, are saved so
		// My Library shows a single release row without logging in.
		PMPETrackList downloaded = PMPEDatabase.getInstance().getTrackList("mylibrary");
		for (String id : new String[] { "1016", "1017" }) {
			PMPETrack track = new PMPETrack();
			track.setTrackId(id);
			track.setBundleId("107");
			track.setArtist("Nova Hush");
			track.setTitle("Track " + id);
			track.setBundleTitle("Signal Lost");
			track.setTrackURL(host.server.getBaseUrl() + "/preview/preview.oggx?d=" + id);
			track.setExportURL(host.server.getBaseUrl() + "/download/" + id + ".mp3");
			track.setSmallImageURL(host.server.getBaseUrl() + "/images/107.png");
			track.setLargeImageURL(track.getSmallImageURL());
			track.setAlbum("Signal Lost");
			track.setTrackLabel("Quiet Orbit");
			track.setTotalTime("00:05");
			track.setTrackSN(id);
			track.setFilePath("/sdcard/Music/Play_MPE/" + id + ".mp3");
			downloaded.addTrack(track);
		}
		downloaded.save();

		Activity login = host.launch(LoginActivity.class, null);
		// The My Library button on the login screen opens MainLayout without logging in.
		login.findViewById(R.id.mylibraryButton).performClick();
		MainLayout main = (MainLayout) host.follow(login);
		ListView library = (ListView) main.findViewById(R.id.dataTable);
		library.performItemClick(library.getChildAt(0), 0, 0);
		tap(main.findViewById(R.id.buttonCell), "Info");
		ListView tracks = (ListView) main.findViewById(R.id.dataTable);
		// Info on the release row opens EditTrackInfoFragment with its tracks. Info on a track
		// then opens another screen, and Back must return to the track list with its Edit item.
		host.waitFor(() -> AppHost.section(main) instanceof EditTrackInfoFragment && tracks.getChildCount() > 0);
		tracks.performItemClick(tracks.getChildAt(0), 0, 0);
		tap(main.findViewById(R.id.buttonCell), "Info");
		assertFalse(AppHost.section(main) instanceof EditTrackInfoFragment);
		main.onBackPressed();
		host.idle();
		assertTrue(AppHost.section(main) instanceof EditTrackInfoFragment);
		assertTrue(AppHost.screenText(main).contains(main.getString(R.string.edit)));
	}

	@Test
	public void rowsShowTheirOwnArtwork() throws Exception {
		MainLayout main = login("demo", "demo123", false);
		ListView list = (ListView) main.findViewById(R.id.dataTable);
		// Both rows must hold pictures first, so that row 1's view carries a bitmap to be
		// recycled.
		host.waitFor(() -> item(list, 0).hasImages() && item(list, 1).hasImages());
		// As when its picture can't be had (DownloadImageAsyncTask), then its row is bound to a
		// recycled view that showed another release's picture.
		item(list, 0).setImagePath(null);
		// Row 1's view is passed as convertView for position 0; the image must come back with a
		// null bitmap rather than keeping row 1's picture.
		View recycled = list.getAdapter().getView(0, list.getChildAt(1), list);
		assertNull(((BitmapDrawable) ((ImageView) recycled.findViewById(R.id.imgIcon)).getDrawable()).getBitmap());
	}

	@Test
	public void wrongPasswordShowsTheServersReason() throws Exception {
		Activity login = host.launch(LoginActivity.class, null);
		// The server refuses this password; its reason text must reach the dialog, and the login
		// button must stay usable with no screen started.
		AppHost.submitLogin(login, "demo", "wrong");
		host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Failed", shadowOf(failed).getTitle().toString());
		assertTrue(shadowOf(failed).getMessage().toString().contains("Invalid username or password."));
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void anEmptySearchAndADroppedSessionLeaveAnEmptyList() throws Exception {
		MainLayout main = login("demo", "demo123", false);
		ListView list = (ListView) main.findViewById(R.id.dataTable);
		EditText search = search(main, "zzz");
		// "zzz" matches nothing: once the field is enabled again, the list is empty and the
		// progress bar hidden.
		host.waitFor(() -> search.isEnabled());
		assertEquals(0, rows(list));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progress).getVisibility());
		tap(main.getWindow().getDecorView(), "Navigate up");
		host.waitFor(() -> rows(list) == 5);

		// The server no longer knows the app's session, as after it expired there.
		PlayMPEAPI.getInstance().getExecutionContext().setSessionId("expired");
		// A row tapped then gets no export links.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// With the session replaced, Refresh gets no releases; the list empties and the progress
		// bar hides rather than staying shown.
		tap(main.getWindow().getDecorView(), main.getString(R.string.refresh));
		host.waitFor(() -> rows(list) == 0);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progress).getVisibility());
	}

	// helpers

	private void type(Activity passcode, String digits) {
		// Digits are appended one at a time, as key presses arrive. Two seconds of looper time
		// then let any delayed handling after the last digit run before the caller checks.
		EditText field = (EditText) passcode.findViewById(R.id.edittext);
		for (char digit : digits.toCharArray()) {
			field.append(String.valueOf(digit));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private MainLayout login(String user, String password, boolean remember) throws Exception {
		// Launches LoginActivity, ticks remember only when asked, logs in through host and waits
		// for the first 5 release rows that every caller expects.
		Activity login = host.launch(LoginActivity.class, null);
		if (remember) {
			login.findViewById(R.id.rememberme).performClick();
		}
		MainLayout main = host.logIn(login, user, password);
		ListView list = (ListView) main.findViewById(R.id.dataTable);
		host.waitFor(() -> rows(list) == 5);
		return main;
	}

	private int scrollToEnd(ListView list, int expected) throws Exception {
		// Fakes a drag from 5 px above the list's bottom, rising 100 px per move over 40 moves in
		// 4 seconds. With a height of 800, y starts at 795 and ends at -3205, far enough to reach
		// the end and ask for the next page.
		long time = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y = list.getHeight() - 5;
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 40; step++) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 100, MotionEvent.ACTION_MOVE, x, y - step * 100, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 4100, MotionEvent.ACTION_UP, x, y - 4000, 0));
		// Three seconds of looper time let the fling settle before waiting for at least the
		// expected rows; the actual count is returned so callers can assert it exactly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		host.waitFor(() -> rows(list) >= expected);
		return rows(list);
	}

	private EditText search(MainLayout main, String keyword) {
		// Taps the action bar's Search item, fills the EditText it shows and sends the keyboard's
		// search action.
		tap(main.getWindow().getDecorView(), "Search");
		EditText field = shownEditText(main.getWindow().getDecorView());
		field.setText(keyword);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return field;
	}

	private static EditText shownEditText(View view) {
		// Depth first, returning the first EditText that is shown; null if the tree has none.
		if (view instanceof EditText && view.isShown()) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = shownEditText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Presses the view that shows the label or is described by it. */
	private void tap(View root, String label) {
		// TextViews match by their text and other touchables, such as Navigate up, by content
		// description. The first shown match is clicked and the looper run; no match fails the
		// test.
		for (View view : root.getTouchables()) {
			CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
			if (view.isShown() && text != null && label.equals(text.toString())) {
				view.performClick();
				host.idle();
				return;
			}
		}
		throw new AssertionError("nothing to tap: " + label);
	}

	/** The labels of the cell's buttons a user can press. */
	private static String buttons(View cell) {
		StringBuilder labels = new StringBuilder();
		for (View button : cell.getTouchables()) {
			if (button.isShown() && button.isEnabled()) {
				// Only shown, enabled buttons count, each followed by a space, so two buttons read
				// "Flag Info ".
				labels.append(((TextView) button).getText()).append(' ');
			}
		}
		return labels.toString();
	}

	private static int rows(ListView list) {
		// -1 before any adapter is set, so a wait for 0 rows cannot pass before the list is
		// filled.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private static TableRowDataHolder item(ListView list, int position) {
		// Rows' items are the data holders whose bundle and image fields the tests read and
		// change.
		return (TableRowDataHolder) list.getAdapter().getItem(position);
	}
}
