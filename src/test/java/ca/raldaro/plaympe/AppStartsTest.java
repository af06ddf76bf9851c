package ca.raldaro.plaympe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
		host.stop();
	}

	@Test
	public void firstRunStartsOnThePasscodeScreen() {
		Activity first = host.launch(PasscodeActivity.class, null);
		assertEquals(first.getString(R.string.passcodeEnter),
				((TextView) first.findViewById(R.id.titlePasscode)).getText().toString());
		assertTrue(first.findViewById(R.id.numberCell4).isShown());
	}

	@Test
	public void mainLayoutOpensEachSectionFromTheSlideMenu() throws Exception {
		final Activity login = host.launch(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.username)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("demo123");
		login.findViewById(R.id.loginButton).performClick();
		final Activity[] main = new Activity[1];
		host.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				main[0] = host.follow(login);
				return main[0] != null;
			}
		});
		final MainLayout layout = (MainLayout) main[0];
		assertTrue(section(layout) instanceof ReleasesFragment);

		Object[][] sections = { { R.string.playlist, PlaylistFragment.class }, { R.string.flagged, FlaggedFragment.class },
				{ R.string.mylibrary, MyLibraryFragment.class }, { R.string.setting, SettingsFragment.class },
				{ R.string.releases, ReleasesFragment.class } };
		for (final Object[] section : sections) {
			ListView items = (ListView) layout.findViewById(R.id.slideMenuList);
			String title = layout.getString((Integer) section[0]);
			for (int i = 0; i < items.getCount(); i++) {
				TextView item = (TextView) items.getAdapter().getView(i, null, items).findViewById(R.id.slideMenuItemTitle);
				if (item.getText().toString().equals(title)) {
					items.performItemClick(items.getChildAt(i), i, i);
					break;
				}
			}
			host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ((Class<?>) section[1]).isInstance(section(layout));
				}
			});
		}
	}

	private static Fragment section(MainLayout layout) {
		return layout.getSupportFragmentManager().findFragmentById(R.id.container1);
	}
}
