package ca.raldaro.plaympe;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README: runs the app as its host does, against the stand-in server,
 * prints what the first screen shows and saves a picture of it. Not one of the tests (its name
 * keeps it out of the default run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		try {
			System.out.println("Stand-in server: " + host.server.getBaseUrl());
			// Starts where a first run starts, on the passcode screen.
			Activity first = host.launch(PasscodeActivity.class, null);
			System.out.println("Screen: " + first.getClass().getSimpleName());
			System.out.print(AppHost.screenText(first));
			// Real pixels need the class's native graphics mode.
			File picture = AppHost.screenshot(first, "start");
			System.out.println("Picture: " + picture.getAbsolutePath());
		} finally {
			// Runs even when printing or the picture fails, so the server and the image task do
			// not outlive the run.
			host.stop();
		}
	}
}
