package ca.raldaro.plaympe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.raldaro.plaympe.api.PlayMPEAPI;
import ca.raldaro.plaympe.customcomponents.MPService;
import ca.raldaro.plaympe.customcomponents.StreamingPlayer;
import ca.raldaro.plaympe.utils.DownloadImageManager;
import ca.raldaro.plaympe.utils.DownloadManager;
import ca.raldaro.plaympe.utils.StackManager;
import ca.raldaro.plaympe.utils.StreamingPlayerService;
import ca.raldaro.plaympe.utils.TBUtil;

import com.norlazo.CircularByteBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * The host's part of running the app under Robolectric, for the screen tests and AppStart: a fresh
 * process (no singleton left from an earlier run), the stand-in server with the base-URL setting
 * pointed at it, the StreamingPlayerService that MainLayout starts and binds, the started-service
 * intents handed to it, and the main looper run while background tasks finish; and the user's
 * hands that the screen tests share: logging in, the slide menu, the shown section, a button-cell
 * button.
 */
public class AppHost {

	public final StubServer server;
	public final Application app;
	private ServiceController<StreamingPlayerService> serviceController;
	private int startId;

	public AppHost() throws IOException {
		// Clearing these makes each getInstance build afresh, so nothing carries over from an
		// earlier test in the same JVM.
		Class<?>[] singletons = { Environment.class, PlayMPEAPI.class, PMPEDatabase.class, TBUtil.class,
				StackManager.class, MPService.class, NowPlayingFragment.class, DownloadManager.class,
				DownloadImageManager.class, StreamingPlayer.class, CircularByteBuffer.class };
		// Each one's static non-final field is its instance (PlayMPEAPI's is typed API).
		for (Class<?> singleton : singletons) {
			for (Field field : singleton.getDeclaredFields()) {
				// Every static non-final field is nulled, not only the instance. A primitive one
				// would make set throw IllegalArgumentException.
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
					// Needed because the instance fields are private.
					field.setAccessible(true);
					try {
						field.set(null, null);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		server = StubServer.start(0);
		// Put after the reset above, which would otherwise drop it.
		Environment.getInstance().put("plaympe.base.url", server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		// Only created. Started-service intents reach it through idle.
		serviceController = Robolectric.buildService(StreamingPlayerService.class).create();
		ShadowApplication shadowApp = shadowOf(app);
		// bindService for this component returns this service's binder, so MainLayout talks to the
		// same instance the tests read.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, StreamingPlayerService.class),
				serviceController.get().onBind(new Intent()));
	}

	public StreamingPlayerService service() {
		return serviceController.get();
	}

	/** Launches an activity as the launcher or an intent would, and runs the looper until it is idle. */
	public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		// With no intent, an explicit one for the class is made, as the launcher would.
		if (intent == null) {
			intent = new Intent(app, activityClass);
		}
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		idle();
		return controller.get();
	}

	/**
	 * Launches the activity that the given one started last, the way the system answers
	 * startActivity; null when it started none.
	 */
	@SuppressWarnings("unchecked")
	public Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		// The started intent must name its component, since an implicit one has none to load.
		Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return launch(target, next);
	}

	/**
	 * Hands started-service intents to the service and runs the main looper once. Robolectric
	 * lists the bindService intent among them too; the app's own start intents all carry an action.
	 */
	public void idle() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// Skips the bindService intent, which carries no action.
			if (started.getAction() != null) {
				// startId counts from 1, one per delivered intent.
				service().onStartCommand(started, 0, ++startId);
			}
		}
		// Runs the main-thread work that is due, including results posted by finished background
		// tasks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the looper, as the device would, until the condition holds; fails after 20 seconds. */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			// Checked after idle, so results posted since the last pass are applied first.
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Gives background threads time to finish between checks.
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until the activity has started another one (as after a login or logout), and launches
	 * that one.
	 */
	public Activity followWhenStarted(Activity from) throws Exception {
		Activity[] next = new Activity[1];
		// A one-element array, because the lambda can only capture effectively final locals.
		waitFor(() -> (next[0] = follow(from)) != null);
		return next[0];
	}

	/** Types the user and password into the login screen and presses its Login button. */
	public static void submitLogin(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	/** Logs in from a fresh login screen and returns the MainLayout it starts. */
	public MainLayout logIn(String user, String password) throws Exception {
		return logIn(launch(LoginActivity.class, null), user, password);
	}

	/** Logs in from the given login screen (Remember me may be ticked) and returns the MainLayout it starts. */
	public MainLayout logIn(Activity login, String user, String password) throws Exception {
		submitLogin(login, user, password);
		return (MainLayout) followWhenStarted(login);
	}

	/** Clicks the slide-menu item with this title, as a user does, and runs the looper. */
	public void slide(MainLayout main, int titleRes) {
		ListView items = (ListView) main.findViewById(R.id.slideMenuList);
		String title = main.getString(titleRes);
		for (int i = 0; i < items.getCount(); i++) {
			// Builds a fresh row from the adapter, so the item need not be laid out on screen.
			View row = items.getAdapter().getView(i, null, items);
			if (title.equals(((TextView) row.findViewById(R.id.slideMenuItemTitle)).getText().toString())) {
				// The item click reaches the menu's listener even while the menu is hidden.
				items.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no slide-menu item " + title);
	}

	/** The fragment that MainLayout shows (its container1). */
	public static Fragment section(MainLayout main) {
		// Null when no fragment is in container1.
		return main.getSupportFragmentManager().findFragmentById(R.id.container1);
	}

	/** Presses the shown button with this label in a button cell (or any view), and runs the looper. */
	public void press(View cell, String label) {
		View button = find(cell, label);
		if (button == null) {
			throw new AssertionError(label);
		}
		button.performClick();
		idle();
	}

	/** The first shown TextView (buttons included) under root with this text; null when none. */
	public static View find(View root, String text) {
		// isShown also fails when any ancestor is hidden, so a whole hidden subtree is skipped.
		if (!root.isShown()) {
			return null;
		}
		// Matches the whole text exactly.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text of the activity's TextView with this id. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of every shown TextView (buttons included), one a line. */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
		// INVISIBLE and GONE subtrees are both skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), text);
			}
		}
	}

	/** Draws the window into a PNG under target/screens (needs @GraphicsMode(NATIVE)). */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// At least 1 by 1, because createBitmap throws on a zero size, as for a window not yet
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Lets MediaPlayer (Robolectric's ShadowMediaPlayer, which needs to be told of each data
	 * source) play the local file at path as audio of the given length.
	 */
	public static void playableFile(String path, int milliseconds) {
		// The 0 is the preparation delay, so prepare completes at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
	}

	/** Ends the run: a row picture still loading would otherwise land in the next one. */
	public void stop() {
		// Cancelled before the server stops.
		DownloadImageManager.getInstance().cancelTask();
		server.stop();
	}
}
