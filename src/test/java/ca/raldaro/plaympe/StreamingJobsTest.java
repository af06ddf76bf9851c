/*
 * Drives streaming through a logged-in app, using AppHost and its stub server. Each test logs in,
 * selects a release, presses Play, then waits on three things: the PCM bytes a ShadowAudioTrack
 * listener captures, the service's play and pause state, and the stream requests the server has
 * seen. The captured byte count, divided by BYTES_PER_SECOND, gives seconds played. The last
 * request's query shows which track was asked for and from which second. setUp registers the
 * listener, and tearDown stops the stream on its own thread, removes the listener, resets the time
 * zone and stops the host.
 */
package ca.raldaro.plaympe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import ca.raldaro.plaympe.utils.StreamingPlayerService;
import com.norlazo.MPEStreamPlayer;

import stubserver.StubServer;

/**
 * Streaming as the user runs it: Play on a release, pause and resume, Now Playing, the end of a
 * track, a stream that fails, and the headset button. The AudioTrack shadow records the PCM the
 * service writes.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingJobsTest {

	/**
	 * There are 44100 frames a second at 4 bytes each, so written() / BYTES_PER_SECOND gives whole
	 * seconds. For example, 529200 bytes is 3 s.
	 */
	private static final int BYTES_PER_SECOND = 44100 * 4;
	/**
	 * This is the length, in 16-bit samples, of one block that the watermark check reads. One
	 * block spans 13224 bytes of captured PCM.
	 */
	private static final int WATERMARK_BLOCK = 6612;

	private AppHost host;
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	private AudioTrack track;
	/**
	 * Each write appends to pcm under pcm's lock, which written() and the byte copy also take. The
	 * last AudioTrack seen is kept so that tests can check its state or pass it to
	 * onMarkerReached.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack audioTrack, byte[] data, AudioFormat format) {
			synchronized (pcm) {
				track = audioTrack;
				pcm.write(data, 0, data.length);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// The listener list is static in the shadow, so tearDown must remove this recorder again.
		ShadowAudioTrack.addAudioDataListener(recorder);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Stops the decoder, as leaving MainLayout does, so that it writes nothing into the next test's
		// buffer; off the test thread, so that a player stuck in Play() cannot hang the run.
		Thread stop = new Thread(host.service()::processStopStream);
		stop.start();
		// The join waits at most 5 s, so a stop that never returns still lets tearDown go on.
		stop.join(5000);
		ShadowAudioTrack.removeAudioDataListener(recorder);
		// Passing null restores the JVM's own default zone after the Now Playing test changes it.
		TimeZone.setDefault(null);
		host.stop();
	}

	@Test
	public void playOnAReleaseSendsWatermarkedAudioToTheAudioTrack() throws Exception {
		Activity main = playFirstRelease();
		// 40 blocks of 6612 samples at 2 bytes each need 528960 bytes, just under 3 s of audio.
		host.waitFor(() -> written() >= 40 * WATERMARK_BLOCK * 2);

		byte[] bytes;
		synchronized (pcm) {
			bytes = pcm.toByteArray();
		}
		Class<?> type = Class.forName("com.norlazo.MPEWaterMark");
		Constructor<?> create = type.getDeclaredConstructor(double.class, double.class, double.class);
		create.setAccessible(true);
		// The class is reached by reflection, so its constructor and check method are made
		// accessible before use.
		Object watermark = create.newInstance(1.0, 0.95, 0.95);
		Method check = type.getMethod("CheckAudio3", short[].class, int.class, double.class);
		check.setAccessible(true);
		// Each hex digit of this string gives four expected bits, highest bit first.
		String hex = StubServer.watermark("demo", "1001");
		short[] block = new short[WATERMARK_BLOCK];
		for (int b = 0; b < 40; b++) {
			for (int i = 0; i < WATERMARK_BLOCK; i++) {
				int at = (b * WATERMARK_BLOCK + i) * 2;
				// The samples are little-endian. The low byte is masked to 0-255, and the high
				// byte keeps its sign once shifted.
				block[i] = (short) ((bytes[at] & 0xff) | (bytes[at + 1] << 8));
			}
			// Block b reads digit b / 4 and bit 3 - b % 4 of it. For example, b = 6 takes digit 1,
			// shifted right by 1.
			int bit = (Character.digit(hex.charAt(b / 4), 16) >> (3 - b % 4)) & 1;
			assertEquals("watermark bit " + b, bit, check.invoke(watermark, block, WATERMARK_BLOCK, 1.0));
		}
		// A block that the decoder clipped at full scale (quiet, clipped and loud thirds) takes a 0 too.
		Method mark = type.getMethod("MarkAudio3", short[].class, int.class, int.class, double.class);
		mark.setAccessible(true);
		for (int i = 0; i < WATERMARK_BLOCK; i++) {
			// i * 3 / WATERMARK_BLOCK picks the third. Samples 0-2203 get 0.3, 2204-4407 get 1.5,
			// and the rest get 0.7. Level 1.5 goes past full scale and is clamped to the short
			// range on the next line.
			double level = new double[] { 0.3, 1.5, 0.7 }[i * 3 / WATERMARK_BLOCK];
			block[i] = (short) Math.max(-32768, Math.min(32767, (int) (level * 32767 * Math.sin(i * 0.0627))));
		}
		// The block is marked with bit 0, and the check must still read 0 despite the clipping.
		mark.invoke(watermark, block, WATERMARK_BLOCK, 0, 1.0);
		assertEquals(0, check.invoke(watermark, block, WATERMARK_BLOCK, 1.0));
		assertTrue(host.service().isStreamPlaying());
		assertTrue(notificationText().contains("Now playing: Harbour Nights"));
		// Only the playing release's row, row 0, shows the speaker icon.
		assertEquals(View.VISIBLE, speaker(main, 0).getVisibility());
		assertEquals(View.GONE, speaker(main, 1).getVisibility());

		// Logging out stops the service, and the system destroys it: playback ends, the track is freed.
		host.slide((MainLayout) main, R.string.logout);
		host.followWhenStarted(main);
		assertNotNull(shadowOf(host.app).getNextStoppedService());
		// onDestroy is called by hand. After it, the recorded AudioTrack's state reads
		// STATE_UNINITIALIZED, which is what a released AudioTrack reports.
		host.service().onDestroy();
		assertFalse(host.service().isStreamPlaying());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	@Test
	public void pauseAndResumeAskForTheStreamFromWhereItStopped() throws Exception {
		Activity main = playFirstRelease();
		host.waitFor(() -> written() > 0 && decodedAll());
		// Integer division truncates to whole seconds; at least 2 s must have been decoded.
		int played = written() / BYTES_PER_SECOND;
		assertTrue(played >= 2);
		// At the stream's end the decoder closes it and sets PlayState back to 0.
		Field player = StreamingPlayerService.class.getDeclaredField("mpePlayer");
		player.setAccessible(true);
		assertEquals(0, ((MPEStreamPlayer) player.get(host.service())).PlayState);

		press(main, "Pause");
		host.waitFor(() -> host.service().isStreamPaused());
		// The service's playback head matches the whole seconds captured before the pause.
		assertEquals(played, host.service().playbackHead());

		int before = written();
		press(main, "Play");
		host.waitFor(() -> written() > before && host.service().isStreamPlaying());
		// The resume request keeps the same d and dd values and adds start_sec set to the seconds
		// already played.
		assertEquals("d=1001&dd=64656d6f&start_sec=" + played, lastStreamRequest());

		// While paused, Play on another release starts that one from its beginning.
		press(main, "Pause");
		host.waitFor(() -> host.service().isStreamPaused());
		select(main, 1);
		press(main, "Play");
		// Row 1 is track 1007, and it starts at second 0 even though the previous release was
		// paused partway through.
		playsAgain("d=1007&dd=64656d6f&start_sec=0");
	}

	@Test
	public void nowPlayingShowsTheTrackSeeksAndStepsThroughTheList() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off the hour
		Activity main = playFirstRelease();
		host.waitFor(() -> written() > 0 && decodedAll());
		shadowOf(main).clickMenuItem(R.id.playingIcon);
		host.idle();
		String screen = AppHost.screenText(main);
		// The screen lists artist, title, release title and the track's place in the release's
		// list.
		assertTrue(screen, screen.contains("The Lanterns\nHarbour Nights\nHarbour Nights\n1 of 3\n"));
		// Advancing the main looper 200 ms lets the time display update before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int elapsed = written() / BYTES_PER_SECOND;
		assertEquals("00:0" + elapsed, AppHost.text(main, R.id.leftTime));
		// The track is 5 s long, so the left and right times add up to 5. For example, 00:03 and
		// 00:02.
		assertEquals("00:0" + (5 - elapsed), AppHost.text(main, R.id.rightTime));
		ImageView art = (ImageView) main.findViewById(R.id.largeAlbumArt);
		// The large art is loaded from the server off the main thread, so the test waits for the
		// 64-pixel-wide bitmap.
		host.waitFor(() -> ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 64);

		SeekBar bar = (SeekBar) main.findViewById(R.id.songPro);
		bar.setProgress(2);
		// setProgress does not end a touch, so the stop-tracking callback is called directly. That
		// call is what sends the request with start_sec=2.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		playsAgain("d=1001&dd=64656d6f&start_sec=2");

		main.findViewById(R.id.forwardButton).performClick();
		// Stepping forward asks for the next track with no start_sec.
		playsAgain("d=1002&dd=64656d6f");
		screen = AppHost.screenText(main);
		assertTrue(screen, screen.contains("Low Tide\nHarbour Nights\n2 of 3\n"));
		assertTrue(notificationText().contains("Now playing: Low Tide"));

		main.findViewById(R.id.backwardButton).performClick();
		playsAgain("d=1001&dd=64656d6f");
		assertTrue(AppHost.screenText(main).contains("1 of 3"));

		// The end of the track: the system calls the marker listener once the head reaches it.
		host.waitFor(() -> written() >= 4 * BYTES_PER_SECOND);
		host.service().onMarkerReached(track);
		playsAgain("d=1002&dd=64656d6f");
		assertTrue(notificationText().contains("Now playing: Low Tide"));

		// Opened while another release's tracks are on their way, it still redraws once every
		// 100 ms once that release plays.
		main.onBackPressed();
		host.waitFor(() -> list(main).getChildCount() > 1);
		// The server holds doShowRelease for 1000 ms, so the second release's tracks are still
		// loading when Play and Now Playing are pressed.
		host.server.setSlow("doShowRelease", 1000);
		select(main, 1);
		press(main, "Play");
		shadowOf(main).clickMenuItem(R.id.playingIcon);
		playsAgain("d=1007&dd=64656d6f&start_sec=0");
		// A one-element array lets the anonymous watcher change the count.
		int[] redraws = { 0 };
		((TextView) main.findViewById(R.id.leftTime)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				redraws[0]++;
			}

			public void afterTextChanged(Editable s) {
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second at one redraw per 100 ms gives 10. The bound of 11 allows one extra.
		assertTrue("" + redraws[0], redraws[0] <= 11);
	}

	@Test
	public void aStreamThatFailsLeavesThePlayerAbleToPlayAndStop() throws Exception {
		// The first stream request gets a 500 reply. The test only waits until that one request
		// has been made.
		host.server.setStreamError(500);
		Activity main = playFirstRelease();
		host.waitFor(() -> host.server.getStreamRequests().size() == 1);

		host.server.setStreamError(0);
		select(main, 1);
		press(main, "Play");
		host.waitFor(() -> written() > 0 && host.service().isStreamPlaying());
		assertEquals("d=1007&dd=64656d6f&start_sec=0", lastStreamRequest());

		press(main, "Pause");
		host.waitFor(() -> host.service().isStreamPaused() && !host.service().isStreamPlaying());
	}

	@Test
	public void theHeadsetButtonPausesResumesAndSkipsToTheNextTrack() throws Exception {
		Activity main = playFirstRelease();
		host.waitFor(() -> written() > 0 && host.service().isStreamPlaying());

		tapHeadset();
		// countTap back at 0 means the single tap has been handled, so the next tap starts a new
		// count.
		host.waitFor(() -> host.service().isStreamPaused() && !host.service().isStreamPlaying()
				&& host.service().countTap == 0);
		int played = host.service().playbackHead();

		tapHeadset();
		host.waitFor(() -> host.service().isStreamPlaying());
		assertEquals("d=1001&dd=64656d6f&start_sec=" + played, lastStreamRequest());

		// Back from Now Playing to Releases, a double tap plays the next track.
		shadowOf(main).clickMenuItem(R.id.playingIcon);
		host.idle();
		main.onBackPressed();
		host.idle();
		// Two taps sent back to back count as a double tap and step to track 1002.
		tapHeadset();
		tapHeadset();
		playsAgain("d=1002&dd=64656d6f");
	}

	/** Logs in as demo, selects the first release (The Lanterns, Harbour Nights) and presses Play. */
	private Activity playFirstRelease() throws Exception {
		final Activity main = host.logIn("demo", "demo123");
		// More than one child means the release rows have been laid out, so rows 0 and 1 can be
		// selected.
		host.waitFor(() -> list(main).getChildCount() > 1);
		select(main, 0);
		press(main, "Play");
		// Returns once the first stream request reaches the server. Audio may not have been
		// written yet.
		host.waitFor(() -> host.server.getStreamRequests().size() > 0);
		return main;
	}

	private void playsAgain(String request) throws Exception {
		// Bytes are counted at the time of the call, so only audio written after it satisfies the
		// wait.
		int before = written();
		host.waitFor(() -> request.equals(lastStreamRequest()) && written() > before
				&& host.service().isStreamPlaying());
	}

	private void tapHeadset() {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// A headset-hook key-up inside a media-button broadcast; idle() lets the registered
		// receiver run.
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		host.app.sendBroadcast(intent);
		host.idle();
	}

	private int written() {
		synchronized (pcm) {
			return pcm.size();
		}
	}

	/** The whole stream is decoded once nothing more arrives for a while. */
	private boolean decodedAll() throws InterruptedException {
		int now = written();
		// Audio that still arrives during these 300 ms means decoding is not finished.
		Thread.sleep(300);
		return written() == now;
	}

	private String lastStreamRequest() {
		List<String> requests = host.server.getStreamRequests();
		// Callers use this only after at least one request was seen; on an empty list, get(-1)
		// throws.
		return requests.get(requests.size() - 1);
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// This is the id the now-playing notification is looked up under. A missing notification
		// fails the test here.
		Notification notification = shadowOf(manager).getNotification(1023);
		assertNotNull(notification);
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static ListView list(Activity main) {
		return (ListView) main.findViewById(R.id.dataTable);
	}

	private void select(Activity main, int row) {
		ListView list = list(main);
		// getChildAt needs the row to be laid out, so row must be a visible child of the list.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		host.idle();
	}

	private static View speaker(Activity main, int row) {
		return list(main).getChildAt(row).findViewById(R.id.speakerIcon);
	}

	/** Presses the release cell's button with this label. */
	private void press(Activity main, String label) {
		// Presses the button labelled label within the release's button cell, through AppHost.
		host.press(main.findViewById(R.id.buttonCell), label);
	}
}
