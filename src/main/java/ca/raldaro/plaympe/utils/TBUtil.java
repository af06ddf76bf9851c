/*
 * Gives the app one shared helper that stores settings in the default shared preferences and turns
 * the stored "theme" value into Android resource IDs. Each theme getter reads "theme" with "dark"
 * as the fallback. It picks the light resource only when that value equals "light" ignoring case,
 * so any other value gives the dark set. All preference and resource access goes through the
 * Context passed to setContext, so that must be called on the instance before those methods. The
 * class also holds a fragment ID and a login check that only prints to standard output.
 */
package ca.raldaro.plaympe.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ca.raldaro.plaympe.R;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.PlayMPEAPI;

public class TBUtil {
	/**
	 * Preference key under which the theme name is stored and read by every theme getter.
	 */
	public static final String CURRENT_THEME = "theme";
	
	/**
	 * Key names for login and passcode entries in the default shared preferences.
	 */
	public static final String LOGIN_USERNAME = "username";
	public static final String LOGIN_PASSWORD = "password";
	public static final String LOCK_PASSCODE = "passcode";
	public static final String SESSION_PASSCODE = "sessionPasscode";
	public static final String PASSCODE_ENABLED = "passcodeEnable";
	
	/**
	 * Created lazily by getInstance; being public and mutable, assigning it replaces the shared
	 * instance.
	 */
	public static TBUtil INSTANCE = null;

	/**
	 * Null until setContext is called; every preference and resource method passes it on, so they
	 * need it set first.
	 */
	private Context context;
	private int fragmentID;
	private String themeColor = "light";

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TBUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TBUtil();
		}
		return INSTANCE;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Builds the drawable name as theme, underscore, fileName, e.g. theme "light" and "play_icon"
	 * give "light_play_icon", then looks it up in the app package; Resources.getIdentifier returns
	 * 0 when no such drawable exists.
	 */
	public int getThemedImageResource(String fileName) {
		fileName = this.getSharedPreference(CURRENT_THEME, "dark") + "_"
				+ fileName;
		return this.context.getResources().getIdentifier(fileName, "drawable",
				"ca.raldaro.plaympe");
	}

	/**
	 * Same naming scheme with the fixed suffix "_checkbox_selector", so a stored theme without a
	 * matching drawable yields 0.
	 */
	public int getCheckboxTheme() {
		return context.getResources().getIdentifier(
				getSharedPreference(CURRENT_THEME, "dark") + "_checkbox_selector",
				"drawable", "ca.raldaro.plaympe");
	}

	/**
	 * Picks between fixed resource IDs, e.g. a stored "LIGHT" gives light_cell_selected, while an
	 * unset value falls back to "dark" and gives dark_cell_selected.
	 */
	public int getRowColorSelected() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light") ? R.color.light_cell_selected
				: R.color.dark_cell_selected;
	}

	public int getRowColorNotSelected() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light") ? R.color.light_cell_not_selected
				: R.color.dark_cell_not_selected;
	}

	public int getRowLayoutResource() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light")? R.drawable.light_table_item_row_bg :
			R.drawable.dark_table_item_row_bg;
	}
	
	public int getMenuBGColor() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light")? R.color.light_menu_bg :
			R.color.dark_menu_bg;
	}
	
	public int getMenuDivider() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light")? R.drawable.light_custom_divider_menu :
			R.drawable.dark_custom_divider_menu;
	}
	
	public int getListViewDivider() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light")? R.drawable.light_custom_divider :
			R.drawable.dark_custom_divider;
	}
	
	public int getButtonCellBG() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light")? R.color.light_buttoncell_bg :
			R.color.dark_buttoncell_bg;
	}
	
	public int getTrackInfoTopDividerColor() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light")? R.color.light_trackinfo_top_divider :
			R.color.dark_trackinfo_top_divider;
	}
	
	public int getTrackInfoBottomDividerColor() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light")? R.color.light_trackinfo_bottom_divider :
			R.color.dark_trackinfo_bottom_divider;
	}
	
	public int getTrackInfoFontColor() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light")? R.color.light_trackinfo_font_color :
			R.color.dark_trackinfo_font_color;
	}
	
	public int getTrackInfoTitleFontColor() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light")? R.color.light_trackinfo_title_font_color :
			R.color.dark_trackinfo_title_font_color;
	}
	
	/**
	 * Like the other getters, any stored value but "light" selects the dark background texture.
	 */
	public int getMainBackground() {
		String theme = getSharedPreference(CURRENT_THEME, "dark");
		return theme.equalsIgnoreCase("light")? R.drawable.light_bg_hash_texture:
			R.drawable.dark_bg_hash_texture;		
	}
	
	/**
	 * Returns nothing; it prints true when the API's execution context holds a session password
	 * and false otherwise, and needs that context to be non-null.
	 */
	public void isLoggedIn() {
		ExecutionContext ec = PlayMPEAPI.getInstance().getExecutionContext();
		System.out.println(ec.getSessionPassword() != null);
	}
	
	/**
	 * Kept only in memory for getFragmentID; it starts at 0 until set.
	 */
	public void setFragmentID(int id) {
		this.fragmentID = id;		
	}
	
	public int getFragmentID() {
		return fragmentID;
	}
	
	/**
	 * Each setter writes one key and calls commit, which saves synchronously before returning.
	 */
	public void setSharedPreferenceInt(String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void setSharedPreference(String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void setSharedPreference(String key, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Each getter returns defaultVal when the key is absent; a key stored under another type makes
	 * the SharedPreferences getter throw ClassCastException.
	 */
	public int getSharedPreferenceInt(String key, int defaultVal) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(key, defaultVal);
	}

	public String getSharedPreference(String key, String defaultVal) {
		SharedPreferences prefs = PreferenceManager .getDefaultSharedPreferences(context);
		return prefs.getString(key, defaultVal);
	}

	public boolean getSharedPreference(String key, boolean defaultVal) {
		SharedPreferences prefs = PreferenceManager .getDefaultSharedPreferences(context);
		return prefs.getBoolean(key, defaultVal);
	}
	
	/**
	 * Deletes the key with a synchronous commit, so later getters fall back to their defaults for
	 * it.
	 */
	public void removeSharedPreference(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
	}
}
