/*
 * Hosts one container, R.id.container1, where section fragments are swapped in from the slide
 * menu, action bar items, the back key or, at launch, a saved preference. Each swap commits a
 * replace, pushes the fragment onto StackManager and stores a section id in TBUtil.
 * onPrepareOptionsMenu and onOptionsItemSelected read that id back, so it must be set before
 * invalidateOptionsMenu is called. The streaming service is started in onCreate, bound in onStart,
 * unbound in onStop and stopped at logout. The bound instance is published through MPService.
 */
package ca.raldaro.plaympe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import ca.raldaro.plaympe.asynctask.AsyncTaskCompleteListener;
import ca.raldaro.plaympe.asynctask.LogoutAsyncTask;
import ca.raldaro.plaympe.customcomponents.MPService;
import ca.raldaro.plaympe.customcomponents.MediaButtonIntentReceiver;
import ca.raldaro.plaympe.utils.DownloadManager;
import ca.raldaro.plaympe.utils.SearchPerformListener;
import ca.raldaro.plaympe.utils.SlideMenu;
import ca.raldaro.plaympe.utils.SlideMenuInterface;
import ca.raldaro.plaympe.utils.StackManager;
import ca.raldaro.plaympe.utils.StreamingPlayerService;
import ca.raldaro.plaympe.utils.TBUtil;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Acts as listener for slide menu clicks, action bar list navigation, search and async task
 * results, routing each to the section fragments it owns.
 */
public class MainLayout extends SherlockFragmentActivity implements
		SlideMenuInterface.OnSlideMenuItemClickListener, ActionBar.OnNavigationListener, SearchPerformListener, AsyncTaskCompleteListener<ArrayList<?>> {

	/**
	 * The section fragments are built once in setup and reused on every swap, so each section
	 * keeps its state. releasesFragment is assigned only when the launch intent lacks the
	 * "mylibrary" extra.
	 */
	private NowPlayingFragment nowPlayingFragment;
	private PlaylistFragment playlist;
	private FlaggedFragment flagged;
	private ReleasesFragment releasesFragment;
	private MyLibraryFragment library;
	private SlideMenu slidemenu;
	private ActionBar actionBar;

	/**
	 * Null until onServiceConnected runs after the bind in onStart.
	 */
	public StreamingPlayerService mp3Service;

	/**
	 * Set by onPause and cleared only in onCreate; onDestroy stops playback only while it is still
	 * false.
	 */
	private boolean pausedApp = false;
	/**
	 * Holds the bindService result so onStop unbinds only a connection that was actually made;
	 * unbinding an unregistered connection throws IllegalArgumentException.
	 */
	private boolean isBinded = false;
	@Override
	protected void onPause() {
		super.onPause();
		this.pausedApp = true;
		System.out.println("Mainlayout paused");
	}
	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("Mainlayout stopped");

		Log.i("StreamPlayer", "UNBINDED");

		if (isBinded) {
			unbindService(mp3PlayerServiceConnection);
			isBinded = false;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("Mainlayout destroyed");
		// Stops file and stream playback and unregisters the media button receiver that onCreate
		// registered.
		if (!pausedApp) {
			System.out.println("STOPED ME LALA");
			MPService.getInstance().getService().processStopFile();
			MPService.getInstance().getService().processStopStream();
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			ComponentName mediaButtonReceiver = new ComponentName(this, MediaButtonIntentReceiver.class.getName());
			am.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_other);
		
		// Starting the service, not just binding it, keeps it running after onStop unbinds; it
		// runs until stopService in onTaskComplete.
		Intent i = new Intent(this, StreamingPlayerService.class);
		i.setAction("action.INIT");
		startService(i);
		
		pausedApp = false;
		System.out.println("mainlayout create");
		// A new activity creates new fragment instances, so stack entries from an earlier instance
		// are dropped.
		StackManager.getInstance().clearStack();

		// Initialize db. For Android we need db with context
		Environment.getInstance().put(
				"plaympe.database.class",
				"ca.raldaro.plaympe.api.adapter.AndroidDatabaseAdapter");

		Hashtable<String, Object> dbConfig = new Hashtable<String, Object>();
		dbConfig.put("android.plaympe.database.create.context", this);
		Environment.getInstance().put("plaympe.database.init.options",
				dbConfig);

		// Initialize singleton
		PMPEDatabase.getInstance();

		// setup runs after setContentView because it looks up the slide menu view in the layout.
		setup(savedInstanceState);
		
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		ComponentName mediaButtonReceiver = new ComponentName(this, MediaButtonIntentReceiver.class.getName());
		// Paired with the unregister call in onDestroy.
		am.registerMediaButtonEventReceiver(mediaButtonReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Intent i = new Intent(this, StreamingPlayerService.class);
		int bindFlags = Context.BIND_AUTO_CREATE;
		// On API levels above 11 the flags become BIND_IMPORTANT alone and no longer include
		// BIND_AUTO_CREATE, so the connection relies on the service started in onCreate.
		if (Build.VERSION.SDK_INT>11) {
			bindFlags=Context.BIND_IMPORTANT;
		}
		isBinded = bindService(i, mp3PlayerServiceConnection,
				bindFlags);
		
		Log.i("StreamPlayer", "BINDSERVICE: " + String.valueOf(isBinded));
	}

	/**
	 * Configures the service connection
	 */
	private ServiceConnection mp3PlayerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the service returns its LocalBinder, which gives the service object
			// directly.
			StreamingPlayerService.LocalBinder b = (StreamingPlayerService.LocalBinder) service;
			mp3Service = b.getService();
			
			// Publishing through MPService lets onDestroy, the menus and the login path reach the
			// service. The NowPlayingFragment singleton is attached so playback updates reach it.
			MPService.getInstance().setService(mp3Service);
			if (MPService.getInstance().getService() != null) {
			MPService.getInstance().getService().setUpdateNowPlayingListener(
				NowPlayingFragment.getInstance());
			}
		}
	};
	
	/**
	 * Shows the fragment matching a saved section id and returns true. Any other id returns false,
	 * including 0, the preference default, and setup then falls back to Releases. For example, a
	 * saved R.id.playlist shows the playlist and returns true. The release branch needs
	 * releasesFragment, which setup creates before calling this.
	 */
	private boolean restoreFragment(int fragment)
	{
		boolean response = true;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		
		if (fragment == R.id.release)
		{
			TBUtil.getInstance().setFragmentID(R.id.release);
			fragmentTransaction.replace(R.id.container1, releasesFragment);
			fragmentTransaction.commit();
			StackManager.getInstance().addToStack(releasesFragment);
		}
		else if (fragment == R.id.mylibrary)
		{
			TBUtil.getInstance().setFragmentID(R.id.mylibrary);
			fragmentTransaction.replace(R.id.container1, library);
			fragmentTransaction.commit();
			StackManager.getInstance().addToStack(library);
		}
		else if (fragment == R.id.flagged)
		{
			TBUtil.getInstance().setFragmentID(R.id.flagged);
			fragmentTransaction.replace(R.id.container1, flagged);
			fragmentTransaction.commit();
			StackManager.getInstance().addToStack(flagged);
		}
		else if (fragment == R.id.nowplaying)
		{
			TBUtil.getInstance().setFragmentID(R.id.nowplaying);
			fragmentTransaction.replace(R.id.container1, nowPlayingFragment);
			fragmentTransaction.commit();
			StackManager.getInstance().addToStack(nowPlayingFragment);
		}
		else if (fragment == R.id.playlist)
		{
			TBUtil.getInstance().setFragmentID(R.id.playlist);
			fragmentTransaction.replace(R.id.container1, playlist);
			fragmentTransaction.commit();
			StackManager.getInstance().addToStack(playlist);
		}
		else
		{
			response = false;
		}
		return response;
		
	}

	/**
	 * Builds the fragments and picks a mode from the launch intent. In normal mode it restores the
	 * saved section and uses the full slide menu; the "mylibrary" extra shows only My Library with
	 * the slide_library menu.
	 */
	private void setup(Bundle savedInstanceState) {
		DownloadManager.getInstance().setMainActivity(this);
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		nowPlayingFragment = NowPlayingFragment.getInstance();
		nowPlayingFragment.init(actionBar);
		library = new MyLibraryFragment(getApplicationContext(), actionBar);
		playlist = new PlaylistFragment(actionBar);
		flagged = new FlaggedFragment(actionBar);

		if (!getIntent().getBooleanExtra("mylibrary", false)) {
			TBUtil.getInstance().setFragmentID(R.id.release);
			releasesFragment = new ReleasesFragment(
					getApplicationContext(), actionBar, this);
			
			// 0 when the preference is absent; onTaskComplete writes 0 back at logout.
			int savedFragment = TBUtil.getInstance().getSharedPreferenceInt("savedFragment", 0);
			if (!restoreFragment(savedFragment))
			{
				// Fallback when restoreFragment rejects the saved id; the fragment id was already
				// set to release above.
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.replace(R.id.container1,
						releasesFragment);
				StackManager.getInstance().addToStack(releasesFragment);
				fragmentTransaction.commit();

				this.setTitle("Releases");
			}
			

			slidemenu = (SlideMenu) findViewById(R.id.slideMenu);
			slidemenu.init(this, R.menu.slide, this, 333);
		} else {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			TBUtil.getInstance().setFragmentID(R.id.mylibrary);
			fragmentTransaction.replace(R.id.container1, library);
			StackManager.getInstance().addToStack(library);
			fragmentTransaction.commit();
			this.setTitle("My Library");

			// In this mode releasesFragment stays null.
			slidemenu = (SlideMenu) findViewById(R.id.slideMenu);
			slidemenu.init(this, R.menu.slide_library, this,
					333);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		System.out.println("OnCreate");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on each invalidation from the current section id. Ids 1
		// and 2 come from getStackFragmentID for the edit and plain track info screens.
		menu.clear();

		if (TBUtil.getInstance().getFragmentID() == R.id.release) {
			getSupportMenuInflater().inflate(R.menu.main_actionbar_menu, menu);
			releasesFragment.setupMenu(menu);

		} else if (TBUtil.getInstance().getFragmentID() == R.id.mylibrary) {
				MenuInflater inflater = getSupportMenuInflater();
				inflater.inflate(R.menu.mylibrary_actionbar_menu, menu);
				library.setupMenu(menu);
		} else if (TBUtil.getInstance().getFragmentID() == R.id.flagged) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.flagged_actionbar_menu, menu);
			flagged.setMenuObject(menu);
		} else if (TBUtil.getInstance().getFragmentID() == R.id.playlist) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.playlist_actionbar_menu, menu);
			playlist.setMenuObject(menu);
		}else if (TBUtil.getInstance().getFragmentID() == R.id.nowplaying) {
			getSupportMenuInflater().inflate(R.menu.nowplaying_actionbar_menu,
					menu);
		}else if (TBUtil.getInstance().getFragmentID() == 1) {
				getSupportMenuInflater().inflate(R.menu.mylibrarydrilldown_actionbar_menu,
						menu);				
		} else if (TBUtil.getInstance().getFragmentID() == 2) {
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.flagged_actionbar_menu, menu);				
		}  

		// The playing icon is only made visible, never hidden, here. It needs the inflated menu to
		// contain it, the service to be bound, and the service to report that it should appear.
		if (menu.findItem(R.id.playingIcon) != null && MPService.getInstance().getService() != null) {
			if (MPService.getInstance().getService().getShouldPlayIconAppear()) {
				menu.findItem(R.id.playingIcon).setVisible(true);
			}			
		}
		return true;
	}

	@Override
	public void onSlideMenuItemClick(int itemId) {
		FragmentManager fragmentManager;
		FragmentTransaction fragmentTransaction;
		if (itemId == TBUtil.getInstance().getFragmentID())
			return;

		fragmentManager = getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		switch (itemId) {
		case R.id.playlist:
			fragmentTransaction.replace(R.id.container1, playlist);
			StackManager.getInstance().addToStack(playlist);
			fragmentTransaction.commit();
			actionBar.setTitle("Playlist");
			break;
		case R.id.release:			
			fragmentTransaction.replace(R.id.container1, releasesFragment);
			StackManager.getInstance().addToStack(releasesFragment);
			fragmentTransaction.commit();
			actionBar.setTitle("Releases");
			break;
		case R.id.mylibrary:
			fragmentTransaction.replace(R.id.container1, library);
			StackManager.getInstance().addToStack(library);
			fragmentTransaction.commit();
			actionBar.setTitle("My Library");
			break;
		case R.id.flagged:
			fragmentTransaction.replace(R.id.container1, flagged);
			StackManager.getInstance().addToStack(flagged);
			fragmentTransaction.commit();
			actionBar.setTitle("Flagged");
			break;
		case R.id.setting:
			SettingsFragment settings = new SettingsFragment(this.getApplicationContext(),
					actionBar);
			StackManager.getInstance().addToStack(settings);
			fragmentTransaction.replace(R.id.container1, settings);
			fragmentTransaction.commit();
			actionBar.setTitle("Settings");
			break;
		case R.id.logout:
			// The task is given this activity; onTaskComplete acts only on tag 17.
			LogoutAsyncTask task = new LogoutAsyncTask(this);
			task.execute("");
			return;
		case R.id.login: // disconnect
			// Opens the login screen without a history entry, stops file playback and clears
			// loaded tracks.
			Intent myIntent = new Intent(this, LoginActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			startActivity(myIntent);
			MPService.getInstance().getService().processStopFile();
			MPService.getInstance().getService().cleanAllLoadedTracks();
			return;
		}
		// Logout and login return above, so the fragment ID stays that of the section shown.
		TBUtil.getInstance().setFragmentID(itemId);
		// Triggers onPrepareOptionsMenu, which reads the id set on the line above.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Hides the soft keyboard before any item is handled.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					0);
		}

		// The playing icon jumps to Now Playing from any section and records that section id so
		// the matching menu is inflated.
		if (item.getItemId() == R.id.playingIcon) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.container1, nowPlayingFragment);
			StackManager.getInstance().addToStack(nowPlayingFragment);
			fragmentTransaction.commit();
			actionBar.setTitle("Now Playing");
			TBUtil.getInstance().setFragmentID(R.id.nowplaying);
			invalidateOptionsMenu();
		} else {
			// Edit modes take priority over normal routing. The library edit mode always consumes
			// the click, while its edit fragment, while shown, consumes it only when it reports it
			// handled it.
			if (library != null) {
				if (library.getEditMode()) {
					library.handleMenuClick(item);
					return true;
				}else if (library.getEditFragment() != null && library.getEditFragment().isVisible()) {
					if (library.getEditFragment().handleMenuClick(item)) {
						return true;
					}						
				}
			}
				// Playlist edit mode is checked before the home button, so while editing even home
				// goes to the playlist rather than opening the slide menu. Flagged, settings and
				// the track info ids have no branch, so their items reach none of the handlers
				// below.
				if (playlist != null && playlist.getEditMode()) {
				playlist.handleMenuClick(item);
			}else if (item.getItemId() == android.R.id.home) {
				slidemenu.show();
			}else if (TBUtil.getInstance().getFragmentID() == R.id.release) {
				releasesFragment.handleMenuClick(item);
			} else if (TBUtil.getInstance().getFragmentID() == R.id.mylibrary) {
				library.handleMenuClick(item);
			} else if (TBUtil.getInstance().getFragmentID() == R.id.playlist) {
				playlist.handleMenuClick(item);
			} else if (TBUtil.getInstance().getFragmentID() == R.id.nowplaying) {
				nowPlayingFragment.handleMenuClick(item);
			}
		}
		// Every item is reported as consumed.
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		System.out.println("======================CLICKING=======================");
		releasesFragment.handleLabelsClick(itemPosition);
		return true;
	}

	private String getStringByResource(int res) {
		return getResources().getString(res);
	}

	@Override
	public void performSearch(String searchText) {
	}

	/**
	 * Maps a popped fragment back to its section id and sets the action bar title as a side
	 * effect. EditTrackInfoFragment is excluded from the TrackInfoFragment test, so edit screens
	 * map to 1 and plain info to 2. Any other type returns 0, which matches no branch in
	 * onPrepareOptionsMenu and leaves the menu empty with the title unchanged.
	 */
	private int getStackFragmentID(BaseFragment base)
	{
		int ret = 0;
		if (base instanceof ReleasesFragment)
		{
			ret = R.id.release;
			actionBar.setTitle(R.string.releases);
		}
		else if (base instanceof FlaggedFragment)
		{
			ret = R.id.flagged;
			actionBar.setTitle(R.string.flagged);
		}
		else if (base instanceof MyLibraryFragment)
		{
			ret = R.id.mylibrary;
			actionBar.setTitle(R.string.mylibrary);
		}
		else if (base instanceof PlaylistFragment)
		{
			ret = R.id.playlist;
			actionBar.setTitle(R.string.playlist);
		}
		else if (base instanceof SettingsFragment)
		{
			ret = R.id.setting;
			actionBar.setTitle(R.string.setting);
		}
		else if (base instanceof TrackInfoFragment && !(base instanceof EditTrackInfoFragment))
		{
			ret = 2;
			actionBar.setTitle(R.string.trackinfo);
		}
		else if (base instanceof EditTrackInfoFragment)
		{
			ret = 1;
			actionBar.setTitle(R.string.trackinfo);
		}
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// With entries on the stack, the popped fragment is shown, or the activity finishes if
		// popOffStack returns null. An empty stack falls back to default back handling.
		if (StackManager.getInstance().getStackSize() > 0) {
			BaseFragment b = StackManager.getInstance().popOffStack();
			if (b == null)
			{
				finish();
			} else
			{
				ft.replace(R.id.container1, b);
				ft.commit();
				TBUtil.getInstance().setFragmentID(getStackFragmentID(b));			
				invalidateOptionsMenu();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onTaskComplete(ArrayList<?> result, int tag)
	{
		// Tag 17 clears the session passcode to an empty value and empties the stack. It resets
		// savedFragment to 0 so the next launch opens Releases, stops the service started in
		// onCreate and opens the login screen without history.
		if (tag == 17)
		{
			TBUtil.getInstance().setSharedPreference("sessionPasscode", "");
			StackManager.getInstance().clearStack();
			
			TBUtil.getInstance().setSharedPreferenceInt("savedFragment", 0);
			
			Intent i = new Intent(this, StreamingPlayerService.class);
			stopService(i);
			Intent myIntent = new Intent(this, LoginActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(myIntent);
		}
	}

}
