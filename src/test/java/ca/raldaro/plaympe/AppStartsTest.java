package ca.raldaro.plaympe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts on its launcher's screen, and after a login MainLayout shows each section that
 * its slide menu names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartsTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		// Cancels any row picture still loading so it cannot land in the next test.
		host.stop();
	}

	@Test
	public void firstRunStartsOnThePasscodeScreen() {
		Activity first = host.launch(PasscodeActivity.class, null);
		assertEquals(first.getString(R.string.passcodeEnter),
				AppHost.text(first, R.id.titlePasscode));
		assertTrue(first.findViewById(R.id.numberCell4).isShown());
	}

	@Test
	public void mainLayoutOpensEachSectionFromTheSlideMenu() throws Exception {
		final MainLayout layout = host.logIn("demo", "demo123");
		assertTrue(AppHost.section(layout) instanceof ReleasesFragment);

		// Pairs of menu title and the fragment class it should show; Releases comes last, so going
		// back to the first section is checked too.
		Object[][] sections = { { R.string.playlist, PlaylistFragment.class }, { R.string.flagged, FlaggedFragment.class },
				{ R.string.mylibrary, MyLibraryFragment.class }, { R.string.setting, SettingsFragment.class },
				{ R.string.releases, ReleasesFragment.class } };
		for (final Object[] section : sections) {
			host.slide(layout, (Integer) section[0]);
			// The section is swapped only after the looper runs, so this polls for up to 20
			// seconds.
			host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ((Class<?>) section[1]).isInstance(AppHost.section(layout));
				}
			});
		}
	}
}
