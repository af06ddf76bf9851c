/*
 * Shows the settings screen: a theme row and a passcode switch. Tapping the theme row opens a
 * context menu of dark and light; a choice stores "theme" through TBUtil and repaints the screen
 * with setThemeColors. The switch starts from the stored "passcodeEnable" value, true when none is
 * stored, and writes each change back at once.
 */
package ca.raldaro.plaympe;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.raldaro.plaympe.utils.TBUtil;

import com.actionbarsherlock.app.ActionBar;

import org.jraf.android.backport.switchwidget.Switch;

public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener
{
	private Switch toggleSwitch;
	
	
	public SettingsFragment(Context ctx, ActionBar ab)
	{
		super(ab);
		fragmentName = "Settings";
	}
	
	/** The framework makes the fragment again with this when it restores the activity's state. */
	public SettingsFragment()
	{
		this(null, null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.settingsfragment);
		
		// The row opens the context menu both on a long press and, through onClick, on a plain
		// tap.
		RelativeLayout ll = (RelativeLayout)view.findViewById(R.id.themeOption);
		registerForContextMenu(ll);
		
		ll.setOnClickListener(this);	
		
		setThemeColors(view);
		
		toggleSwitch = (Switch)view.findViewById(R.id.passcodeSwitch);
		toggleSwitch.setChecked(TBUtil.getInstance().getSharedPreference("passcodeEnable", true));
		toggleSwitch.setOnCheckedChangeListener(this);
		
		actionBar.setTitle("Settings");
		
		return view;
	}
	
	/**
	 * Applies the colors and backgrounds TBUtil gives for the row, its divider, its text and the
	 * screen; it also runs after each theme choice so the shown view changes at once.
	 */
	private void setThemeColors(View view)
	{
		RelativeLayout rel = (RelativeLayout)view.findViewById(R.id.themeOption);
		rel.setBackgroundResource( TBUtil.getInstance().getRowColorNotSelected());
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.themeOptionTopDivider);
		ll.setBackgroundResource(TBUtil.getInstance().getTrackInfoTopDividerColor());
		TextView tv = (TextView)view.findViewById(R.id.themeOptionText);
		tv.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		
		ll = (LinearLayout)view.findViewById(R.id.settingsBackground);
		
		ll.setBackgroundResource(TBUtil.getInstance().getMainBackground());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.theme_options, menu);
		menu.setHeaderTitle("Select an Option");
	}
	
	/**
	 * Returns false for items other than the two themes, so those go on to other handlers.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		switch(item.getItemId())
		{
		case R.id.darkOption:
			TBUtil.getInstance().setSharedPreference("theme", "dark");
			setThemeColors(getView());
			break;
		case R.id.lightOption:
			TBUtil.getInstance().setSharedPreference("theme", "light");
			setThemeColors(getView());
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Only the theme row has this fragment as its click listener here, so a tap opens that row's
	 * menu.
	 */
	@Override
	public void onClick(View v)
	{
		getActivity().openContextMenu(v);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		TBUtil.getInstance().setSharedPreference("passcodeEnable", isChecked);
		
	}
}
