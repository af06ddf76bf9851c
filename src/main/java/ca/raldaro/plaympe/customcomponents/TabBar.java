/*
 * A two-tab bar that inflates its own layout and routes clicks on its two buttons to itself. Each
 * click swaps a caller-supplied container's content to the left or right view, switches the themed
 * background image and copies the tab's label into the action bar title. setContainers must be
 * called before a tab is clicked, since onClick uses the container and both views without null
 * checks. An optional listener is told after each switch.
 */
package ca.raldaro.plaympe.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ca.raldaro.plaympe.R;
import ca.raldaro.plaympe.utils.TBUtil;
import ca.raldaro.plaympe.utils.TabBarListener;

import com.actionbarsherlock.app.ActionBar;

public class TabBar extends LinearLayout implements View.OnClickListener 
{
	private Button library, playlist;
	private ViewGroup containerView;
	private ViewGroup leftView, rightView;
	private TabBarListener listener;
	private ActionBar actionBar;
	/**
	 * Image names looked up through TBUtil. The left one is the starting background, since the
	 * left tab shows as selected first.
	 */
	private String tabLeftFileName = "tab_left_active";
	private String tabRightFileName = "tab_right_active";
	
	public TabBar(Context context)
	{
		super(context);
		// setupView must run before setupListener, because the buttons are only found once the
		// layout is inflated.
		setupView();
		setupListener();
	}
	
	public TabBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupView();
		setupListener();
	}
	
	/***
	 * Constructs view
	 */
	public void setupView()
	{
		String service = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(service);
		// Attaching to this bar (true) makes the inflated views its children, so findViewById on
		// this bar can reach them.
		inflater.inflate(R.layout.tabbar_layout, this, true);
		LinearLayout bgLayout = (LinearLayout) findViewById(R.id.background);
		bgLayout.setBackgroundResource(TBUtil.getInstance().getThemedImageResource(tabLeftFileName));
	}
	
	public void setTabBarImageName(String left, String right)
	{	
		tabLeftFileName = left;
		tabRightFileName = right;
		LinearLayout bgLayout = (LinearLayout) findViewById(R.id.background);
		// Only the left image is applied now. The right name takes effect on the next playlist
		// click.
		bgLayout.setBackgroundResource(TBUtil.getInstance().getThemedImageResource(tabLeftFileName));
	}
	
	/***
	 * Set the click listener
	 * @param inListener object to set
	 */
	public void setTabBarListener(TabBarListener inListener)
	{
		listener = inListener;
	}
	
	private void setupListener()
	{
		library = (Button) findViewById(R.id.libraryButton);
		playlist = (Button) findViewById(R.id.playlistButton);
		
		library.setOnClickListener(this);
		playlist.setOnClickListener(this);
	}
	
	/***
	 * Sets the names of the tabs
	 * @param left name
	 * @param right name
	 */
	public void setTabNames(String left, String right)
	{ 
		library.setText(left);
		playlist.setText(right);
	}
	
	/***
	 * Sets the views to contain
	 * @param container view that holds the active tab content
	 * @param left content of the left tab
	 * @param right content of the right tab
	 * @param inActionBar action bar whose title follows the selected tab
	 */
	public void setContainers(ViewGroup container, ViewGroup left, ViewGroup right, ActionBar inActionBar)
	{
		containerView = container;
		leftView = left;
		rightView = right;
		actionBar = inActionBar;
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == library)
		{
			LinearLayout bgLayout = (LinearLayout) findViewById(R.id.background);
			bgLayout.setBackgroundResource(TBUtil.getInstance().getThemedImageResource(tabLeftFileName));
			
			// Clearing first leaves exactly one tab's content in the container. Android throws if
			// a view that still has a parent is added again.
			containerView.removeAllViews();
			containerView.addView(leftView);
			if (actionBar != null)
				actionBar.setTitle(library.getText());
		}
		else if (v == playlist)
		{
			LinearLayout bgLayout = (LinearLayout) findViewById(R.id.background);
			bgLayout.setBackgroundResource(TBUtil.getInstance().getThemedImageResource(tabRightFileName));
			
			containerView.removeAllViews();
			containerView.addView(rightView);
			// The right view may start hidden (GONE), so it is made visible once it is shown.
			if (rightView.getVisibility() == View.GONE) rightView.setVisibility(View.VISIBLE);
			if (actionBar != null)
				actionBar.setTitle(playlist.getText());
			
		}
		
		if (listener != null) listener.onTabClick();
	}

	public boolean containsView(int id)
	{
		// Searches the whole subtree of the container, so this is true only for views inside the
		// tab content now shown.
		return (containerView.findViewById(id) != null);
	}
}
