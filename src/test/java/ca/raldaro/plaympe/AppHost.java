package ca.raldaro.plaympe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
 * intents handed to it, and the main looper run while background tasks finish.
 */
public class AppHost {

	public final StubServer server;
	public final Application app;
	private ServiceController<StreamingPlayerService> serviceController;
	private int startId;

	public AppHost() throws IOException {
		Class<?>[] singletons = { Environment.class, PlayMPEAPI.class, PMPEDatabase.class, TBUtil.class,
				StackManager.class, MPService.class, NowPlayingFragment.class, DownloadManager.class,
				DownloadImageManager.class, StreamingPlayer.class, CircularByteBuffer.class };
		// Each one's static non-final field is its instance (PlayMPEAPI's is typed API).
		for (Class<?> singleton : singletons) {
			for (Field field : singleton.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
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
		Environment.getInstance().put("plaympe.base.url", server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		serviceController = Robolectric.buildService(StreamingPlayerService.class).create();
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, StreamingPlayerService.class),
				serviceController.get().onBind(new Intent()));
	}

	public StreamingPlayerService service() {
		return serviceController.get();
	}

	/** Launches an activity as the launcher or an intent would, and runs the looper until it is idle. */
	public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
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
			if (started.getAction() != null) {
				service().onStartCommand(started, 0, ++startId);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the looper, as the device would, until the condition holds; fails after 20 seconds. */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** The texts of every shown TextView (buttons included), one a line. */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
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
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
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
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
	}

	/** Ends the run: a row picture still loading would otherwise land in the next one. */
	public void stop() {
		DownloadImageManager.getInstance().cancelTask();
		server.stop();
	}
}
