package ca.raldaro.plaympe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.PlayMPEAPI;
import ca.raldaro.plaympe.customcomponents.TableRowDataAdapter;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Flag, Flagged, unflag, flagged notes, feedback and the playlist, run through the screens against
 * the stand-in server after logging in as demo.
 */
@RunWith(RobolectricTestRunner.class)
public class FlaggedPlaylistJobsTest {

	private AppHost host;
	private MainLayout main;

	@Before
	public void logIn() throws Exception {
		host = new AppHost();
		main = host.logIn("demo", "demo123");
		// Every test's first select needs the rows to be loaded.
		waitForRows();
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void flagReleaseAndTrackThenUnflag() throws Exception {
		select("Salt & Pepper Trio");
		// First the press with an unknown session must do nothing, then the real press must
		// succeed.
		pressRefused("Flag");
		pressToasting("Flag", "Added to Flagged");
		select("Juniper O'Neil");
		// Info shows the release's tracks, where Resin is a row.
		press("Info");
		waitForRows();
		select("Resin");
		pressRefused("Flag");
		pressToasting("Flag", "Added to Flagged");

		open(R.string.flagged);
		// Both the flagged release and the flagged track are listed, in the order they were
		// flagged.
		assertEquals("[Salt & Pepper Trio / Cracked Black, Juniper O'Neil / Pine Needles]", rows().toString());
		select("Salt & Pepper Trio");
		pressRefused("Unflag");
		pressToasting("Unflag", "Unflagged");
		// Polls until the list shows exactly these rows.
		waitForRows("[Juniper O'Neil / Pine Needles]");

		// Made again from its saved state, as after the process was ended in the background.
		Bundle saved = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(main, saved);
		// The recreated screen must not bring the unflagged row back.
		main = Robolectric.buildActivity(MainLayout.class, main.getIntent()).setup(saved).get();
		waitForRows();
		assertEquals("[Juniper O'Neil / Pine Needles]", rows().toString());
	}

	@Test
	public void flaggedNotesWithFormCharactersAreSavedAndReadBack() throws Exception {
		select("Marina Vale");
		pressToasting("Flag", "Added to Flagged");
		open(R.string.flagged);
		select("Marina Vale");
		press("Info");
		waitForRows();
		EditText notes = notesField();
		// &, =, + and % mean something in a form body, so they must come back unchanged.
		notes.setText("Call Ada & Ben: A=1 + 50%");
		// The notes are saved by the field's editor action, not by a button.
		notes.onEditorAction(android.view.KeyEvent.KEYCODE_ENTER);
		waitForToast("Notes saved");

		// Leaving and reopening Flagged makes the notes load again.
		open(R.string.releases);
		open(R.string.flagged);
		select("Marina Vale");
		press("Info");
		waitForRows();
		assertEquals("Call Ada & Ben: A=1 + 50%", notesField().getText().toString());
	}

	@Test
	public void feedbackIsSentFromTrackInfoAndEmptyFeedbackRefused() throws Exception {
		select("Nova Hush");
		press("Info");
		waitForRows();
		EditText feedback = feedbackField();
		TextView submit = (TextView) AppHost.find(current().getView(), "Submit");
		// An empty and a blank-only feedback must both be refused.
		feedback.setText("");
		submit.performClick();
		feedback.setText("   ");
		submit.performClick();
		// The tasks run one after another, so a blank feedback sent above would reach the server first.
		feedback.setText("Café – 5 € & more");
		submit.performClick();
		waitForToast("Feedback sent");
		List<Map<String, String>> sent = host.server.getFeedback("demo");
		// One entry only, which shows that neither blank feedback was sent.
		assertEquals(1, sent.size());
		assertEquals("107", sent.get(0).get("bundle_id"));
		// Non-ASCII characters must arrive unchanged.
		assertEquals("Café – 5 € & more", sent.get(0).get("comments"));
	}

	@Test
	public void playlistAddRemoveAndReorder() throws Exception {
		select("The Lanterns");
		pressRefused("Add to Playlist");
		pressToasting("Add to Playlist", "Added to Playlist");
		select("Marina Vale");
		press("Info");
		waitForRows();
		select("Driftwood");
		pressRefused("Add to Playlist");
		pressToasting("Add to Playlist", "Added to Playlist");

		open(R.string.playlist);
		assertEquals("[The Lanterns / Harbour Nights, The Lanterns / Low Tide, The Lanterns / Fog Horn, "
				+ "Marina Vale / Driftwood]", rows().toString());

		PlaylistFragment playlist = (PlaylistFragment) current();
		// Turns on edit mode, where an item click ticks a row.
		menu(playlist, R.id.edit);
		// Leaving the app with Home and coming back keeps edit mode.
		Instrumentation hands = new Instrumentation();
		hands.callActivityOnPause(main);
		hands.callActivityOnStop(main);
		hands.callActivityOnRestart(main);
		hands.callActivityOnStart(main);
		hands.callActivityOnResume(main);
		host.idle();
		ListView list = (ListView) playlist.getView().findViewById(R.id.dragList);
		// Rows are Harbour Nights, Low Tide, Fog Horn, Driftwood. Ticking 1 and deleting removes
		// Low Tide.
		list.performItemClick(null, 1, 1);
		menu(playlist, R.id.delete);
		// This moves Harbour Nights to the end: Fog Horn, Driftwood, Harbour Nights.
		playlist.drop(0, 2);
		// Dragged back up to the top, then ticked and deleted there.
		playlist.drop(2, 0);
		// After the move back, Harbour Nights is row 0. Deleting it leaves Fog Horn and Driftwood.
		list.performItemClick(null, 0, 0);
		menu(playlist, R.id.delete);
		// Home leaves edit mode.
		menu(playlist, android.R.id.home);

		// Reopening makes the playlist load again instead of keeping the edited view.
		open(R.string.releases);
		open(R.string.playlist);
		assertEquals("[The Lanterns / Fog Horn, Marina Vale / Driftwood]", rows().toString());
	}

	// --- the user's hands ---

	private BaseFragment current() {
		return (BaseFragment) AppHost.section(main);
	}

	/** Opens the section with this title from the slide menu, and waits for its rows. */
	private void open(int title) throws Exception {
		host.slide(main, title);
		waitForRows();
	}

	/** Taps an action-bar item of the fragment's menu, or the Home/Up button. */
	private void menu(BaseFragment fragment, int id) {
		if (id == android.R.id.home) {
			main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
		} else {
			// The fragment's menu must already hold this item.
			main.onOptionsItemSelected(fragment.mainMenu.findItem(id));
		}
		host.idle();
	}

	private void waitForRows(final String rows) throws Exception {
		host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The comparison is of each row's "artist / track" text.
				return rows.equals(rows().toString());
			}
		});
	}

	/**
	 * Waits until the list on the shown fragment's current view has rows and shows them: a list
	 * emptied for a reload (as by the label list's first selection) still keeps its old adapter.
	 */
	private void waitForRows() throws Exception {
		host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				BaseFragment fragment = current();
				return fragment != null && fragment.getView() != null && fragment.currentAdapter != null
						&& fragment.currentAdapter.getCount() > 0 && fragment.list.isAttachedToWindow()
						&& fragment.list.getAdapter() != null;
			}
		});
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		TableRowDataAdapter adapter = current().currentAdapter;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row reads as "artist / track".
			rows.add(adapter.getItem(i).artistTitle + " / " + adapter.getItem(i).trackTitle);
		}
		return rows;
	}

	/** Taps the first row whose artist or title is the given text. */
	private void select(String text) {
		BaseFragment fragment = current();
		for (int i = 0; i < fragment.currentAdapter.getCount(); i++) {
			TableRowDataHolder row = fragment.currentAdapter.getItem(i);
			if (text.equals(row.artistTitle) || text.equals(row.trackTitle)) {
				// Builds a fresh row view, so the row need not be on screen.
				fragment.list.performItemClick(fragment.list.getAdapter().getView(i, null, fragment.list), i, i);
				host.idle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows());
	}

	private void press(String button) {
		View cell = current().getView().findViewById(R.id.buttonCell);
		// Fails at once if the button cell is hidden, rather than timing out.
		assertEquals(View.VISIBLE, cell.getVisibility());
		host.press(cell, button);
	}

	private void pressToasting(String button, String toast) throws Exception {
		// Cleared so that a toast from an earlier press cannot satisfy the wait.
		ShadowToast.reset();
		press(button);
		waitForToast(toast);
	}

	/** Presses the button while the server no longer knows the session: no toast may follow. */
	private void pressRefused(String button) throws Exception {
		ExecutionContext context = PlayMPEAPI.getInstance().getExecutionContext();
		String session = context.getSessionId();
		// Any id the server does not know will do.
		context.setSessionId("expired");
		ShadowToast.reset();
		press(button);
		// The tasks run one after another, so the pressed one is done when this one runs.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		// Delivers the task's result to the main thread, so any toast it would show is counted.
		host.idle();
		// Restored before the assert, so the next press uses the real session.
		context.setSessionId(session);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	private void waitForToast(final String text) throws Exception {
		host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private EditText notesField() {
		// Notes is the top field of the track-info footer and feedback is the bottom one.
		return fields().get(0);
	}

	private EditText feedbackField() {
		List<EditText> fields = fields();
		return fields.get(fields.size() - 1);
	}

	/** The edit fields of the track-info footer, top to bottom. */
	private List<EditText> fields() {
		List<EditText> fields = new ArrayList<EditText>();
		collect(current().getView(), fields);
		// Fails here, instead of with an index error, when the footer has no fields.
		assertFalse(fields.isEmpty());
		return fields;
	}

	private static void collect(View view, List<EditText> fields) {
		if (view instanceof EditText) {
			fields.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), fields);
			}
		}
	}
}
