/*
 * Shows the user's saved library of bundles and a local playlist of tracks on two tabs of one
 * screen. setupData loads both from PMPEDatabase into TableRowDataAdapters: one in recent order
 * and one passed to sortAtoZ for the library, and one for the local playlist. The tab bar, sorting
 * bar, search action view and the home, edit and delete menu items then swap which adapter is
 * current. A tap on a row either toggles its check in edit mode or selects it and slides up a
 * button cell. The button cell's callbacks play a bundle, a single or a playlist track through
 * MPService and StreamingPlayerService, add a bundle's tracks to the local playlist, or open the
 * track info fragment. Deletions and drag-and-drop reorders are written back to the database
 * lists, and the shared fields currentAdapter, sortedFlag, the two edit flags and the two selected
 * indices tie these paths together.
 */
package ca.raldaro.plaympe;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ca.raldaro.plaympe.customcomponents.ButtonCell;
import ca.raldaro.plaympe.customcomponents.MPService;
import ca.raldaro.plaympe.customcomponents.SortingBar;
import ca.raldaro.plaympe.customcomponents.TabBar;
import ca.raldaro.plaympe.customcomponents.TableRowDataAdapter;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;
import ca.raldaro.plaympe.utils.DownloadImageManager;
import ca.raldaro.plaympe.utils.StackManager;
import ca.raldaro.plaympe.utils.StreamingPlayerService;
import ca.raldaro.plaympe.utils.TBUtil;
import ca.raldaro.plaympe.utils.TabBarListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class MyLibraryFragment extends BaseFragment implements TabBarListener, MenuItem.OnActionExpandListener, DragSortListView.DropListener
{

	
	/**
	 * Every method here tells which tab is showing by calling containsView(R.id.myLibraryView) or
	 * containsView(R.id.myLocalPlaylist) on this bar.
	 */
	private TabBar tab; 
	/**
	 * Button cell under the local playlist list; the library tab uses the inherited buttonCell
	 * instead.
	 */
	protected ButtonCell localButtonCell;
	/**
	 * Track info fragment last opened by buttonCell_trackInfo; it is reset to null each time the
	 * view is made and is handed out by getEditFragment.
	 */
	protected EditTrackInfoFragment etif;
	/**
	 * Adapter for the local playlist rows; it is replaced by a new adapter whenever the row layout
	 * changes (normal, edit, after a delete or an add), so never keep a reference to an old one.
	 */
	protected TableRowDataAdapter localAdapter;
	/**
	 * Local playlist list that supports dragging; drop() receives the finished moves.
	 */
	protected DragSortListView localPlayListView;
	/**
	 * Built once per view by buildController and used both as the float view manager and as the
	 * touch listener of the local list.
	 */
	private DragSortController mController;
	
	
	/**
	 * Edit mode of each tab is kept apart, so switching tabs brings back the mode that tab was
	 * left in.
	 */
	private boolean myLibraryEditMode;
	private boolean localEditMode;
	/**
	 * Set while the search action view is expanded and cleared on collapse.
	 */
	private boolean searchMode;
	
	/**
	 * Position of the highlighted local playlist row, or -1 for none; the library tab keeps its
	 * own in the inherited currentIndexSelected.
	 */
	private int localIndexSelected;




	/**
	 * The same ListView is also assigned to the inherited list field in onCreateView, so code that
	 * uses list acts on the library list.
	 */
	protected ListView myLibraryListView;

	/**
	 * Keeps the action bar and context for later use; both edit modes, sortedFlag and searchMode
	 * start false, so the screen opens in browse mode in recent order.
	 */
	public MyLibraryFragment(Context c, ActionBar actionBar)
	{
		super(actionBar);
		fragmentName = "My Library";
		this.actionBar = actionBar;
		this.appContext = c;
		
		myLibraryEditMode = false;
		localEditMode = false;
		sortedFlag = false;
		searchMode = false;
	}

	/** The framework makes the fragment again with this when it restores the activity's state. */
	public MyLibraryFragment()
	{
		this(null, null);
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		// The base class inflates the given layout; every view used below is looked up in the view
		// it returns.
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.mylibraryfragment);


		// A new view has no track info fragment open yet.
		etif = null;


		actionBar.setTitle("My Library");
		// A new view starts with no row selected on either tab.
		currentIndexSelected = -1;
		localIndexSelected = -1;

		//Setup first cell callback
		/////////////////////////////////////////////////////////////
		localButtonCell = (ButtonCell)view.findViewById(R.id.buttonCell2);
		// The local button cell is set up for playlist use and reports its button presses to this
		// fragment's buttonCell_ callbacks.
		localButtonCell.setupLocalPlaylistView();
		if (localButtonCell != null)
		{
			localButtonCell.setButtonCellListener(this);
		}

		//Setup references to the table views
		myLibraryListView = (ListView) view.findViewById(R.id.dataTable);
		// Both lists take the themed divider drawable from TBUtil.
		myLibraryListView.setDivider(getResources().getDrawable(TBUtil.getInstance().getListViewDivider()));
		
		localPlayListView = (DragSortListView) view.findViewById(R.id.dataTable2);
		localPlayListView.setDivider(getResources().getDrawable(TBUtil.getInstance().getListViewDivider()));
		
		//Drag and drop configurations
		mController = buildController(localPlayListView);
		// The controller draws the floating row and also takes the list's touches; dragging stays
		// off until the Edit menu item turns it on.
		localPlayListView.setFloatViewManager(mController);
		localPlayListView.setOnTouchListener(mController);
		localPlayListView.setDragEnabled(false);
		// Each completed move is passed to drop(from, to).
		localPlayListView.setDropListener(this);
		
		//Hide the local playlist container
		RelativeLayout l_orig = (RelativeLayout)view.findViewById(R.id.myLocalPlaylist);
		// The local playlist container starts hidden; the tab bar's containers decide which one
		// shows.
		l_orig.setVisibility(View.GONE);

		// list must point at the library list before setupData runs, since setupData binds the
		// recent adapter to it.
		list = myLibraryListView;
		//Add callback for onItemClick
		/////////////////////////////////////////////////////////////
		myLibraryListView.setOnItemClickListener(this);
		// Both lists share one click handler, which tells them apart by the tab that is showing.
		localPlayListView.setOnItemClickListener(this);


		//Setup 2nd cell callback
		/////////////////////////////////////////////////////////////
		buttonCell.setupMyLibraryView();


		//Setup sorting bar
		//////////////////////////////////////////////////////////////////
		sortingBar = (SortingBar)view.findViewById(R.id.sortingBar);

		// The sort buttons are wired only when the layout has a sorting bar; onClick compares the
		// clicked view with these two buttons.
		if (sortingBar != null)
		{
			//setup buttons
			recentButton = (Button) sortingBar.findViewById(R.id.recentButton);
			atozButton = (Button) sortingBar.findViewById(R.id.atozButton);
			recentButton.setOnClickListener(this);
			atozButton.setOnClickListener(this);
		}

		// Runs after both list views are found, because it sets adapters on both of them.
		setupData(view);

		//Setup tabBar
		////////////////////////////////////////////
		tab = (TabBar) view.findViewById(R.id.tabbar);
		tab.setTabNames("My Library","Local Playlist");
		// The tab bar gets the outer container and the two tab containers, and calls onTabClick on
		// this fragment when the user switches.
		tab.setContainers((RelativeLayout)view.findViewById(R.id.containerView), (RelativeLayout)view.findViewById(R.id.myLibraryView), (RelativeLayout)view.findViewById(R.id.myLocalPlaylist), actionBar);
		tab.setTabBarListener(this);
		tab.setTabBarImageName("tab_left_active_folder", "tab_right_active_folder");
		
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.superView);
		ll.setBackgroundResource(TBUtil.getInstance().getMainBackground());
		
		// Stores R.id.mylibrary under the "savedFragment" preference key each time the view is
		// made.
		TBUtil.getInstance().setSharedPreferenceInt("savedFragment", R.id.mylibrary);
		
		return view;
	}
	
	/**
	 * Drags start from the R.id.drag_handler view in each row. Sorting and removal are both
	 * enabled: a drag starts on touch-down and a fling removes the row.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handler);
		controller.setRemoveEnabled(true);
		controller.setSortEnabled(true);
		// With ON_DOWN a drag begins as soon as the handle is touched, rather than after a long
		// press.
		controller.setDragInitMode(DragSortController.ON_DOWN);
		controller.setRemoveMode(DragSortController.FLING_REMOVE);
		return controller;
	}

	//Loops through main database, and pulls out
	//all the bundles, putting them into a TableRowDataHolder, which is put into
	//TableDataAdapter which is used in the ListView
	private void setupData(View view)
	{
		PMPEBundleList bList = null;
		
		try
		{
			// The library holds bundles under the "mylibrary" key; the local playlist is read
			// below as tracks under "mylocalplaylist".
			bList = PMPEDatabase.getInstance().getBundleList("mylibrary");
		}
		catch(DatabaseException e)
		{
			e.printStackTrace();
		}
		
		// Each element is a PMPEBundle, cast back inside the loop.
		Vector bundles = bList.list();
		System.out.println("Vector size: " + bundles.size());
		// Two arrays of equal length get separate holder objects for the same bundles, so each
		// ordering keeps its own checked and selected flags; onClick matches rows across them by
		// bundle identity.
		TableRowDataHolder[] recentData = new TableRowDataHolder[bundles.size()];
		TableRowDataHolder[] sortedData = new TableRowDataHolder[bundles.size()];
		PMPEBundle bundleTemp; 
		
		//Wrap each bundle in a row holder
		for (int i = 0; i < bundles.size(); i++)
		{
			bundleTemp = (PMPEBundle)bundles.elementAt(i);
			
			// Library rows carry the bundle and a null track, and start with the launcher icon as
			// their picture.
			recentData[i] = new TableRowDataHolder(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher ),
					bundleTemp.getArtist(), 
					bundleTemp.getTitle(), 
					bundleTemp,
					null,
					true);
			
			sortedData[i] = new TableRowDataHolder(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher ),
					bundleTemp.getArtist(), 
					bundleTemp.getTitle(), 
					bundleTemp,
					null,
					true);
		}
		// Only the second array is handed to sortAtoZ; recentData keeps database order, which the
		// recent button shows.
		sortAtoZ(sortedData);
		recentAdapter = new TableRowDataAdapter( getActivity(), R.layout.table_item_row, recentData);
		// The recent ordering is what shows first, matching sortedFlag starting false.
		currentAdapter = recentAdapter;

		//Connect list to adapter & other accessories
		list.setAdapter( currentAdapter );
		list.setOnItemClickListener( this );
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnScrollListener(this);
		// The adapter is also the list's recycler listener, so it hears when row views are
		// recycled.
		list.setRecyclerListener(currentAdapter);
		
		Vector localTracks = null;
		
		try
		{
			// The local playlist is read as tracks in stored order, the same order drop() keeps.
			localTracks = PMPEDatabase.getInstance().getTrackList("mylocalplaylist").getTracks();
		}
		catch (DatabaseRuntimeException e1)
		{
			e1.printStackTrace();
		}
		catch (DatabaseException e1)
		{
			e1.printStackTrace();
		}
		
		TableRowDataHolder[] localPlaylist = new TableRowDataHolder[localTracks.size()];
		
		for (int i = 0; i < localTracks.size(); i++)
		{
			PMPETrack temp = (PMPETrack)localTracks.elementAt(i);
			
			// Local rows carry the track and a null bundle; onItemClick and the play callbacks
			// rely on which of the two is set to know the row's kind.
			localPlaylist[i] = new TableRowDataHolder(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher ),
					temp.getArtist(), 
					temp.getTitle(), 
					null,
					temp,
					true);
		}
		
		
		//Setup adapter for the local playlist
		localAdapter = new TableRowDataAdapter( getActivity(), R.layout.table_item_row, localPlaylist);
		localPlayListView.setAdapter(localAdapter);
		localPlayListView.setOnItemClickListener(this);
		localPlayListView.setItemsCanFocus(false);
		// Single choice mode, as on the library list.
		localPlayListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// The image manager is pointed at the library's recent adapter, given sortedAdapter as the
		// sorted data, and then started.
		DownloadImageManager.getInstance().setAdapater(currentAdapter, null);
		DownloadImageManager.getInstance().addNewTracks(currentAdapter);
		DownloadImageManager.getInstance().setSortedData(sortedAdapter);
		DownloadImageManager.getInstance().startNewDownload();
	}

	//Remembers which index is selected in the list
	private void setSelectedIndexValue(int newValue)
	{
		// Writes the index of whichever tab is showing; for example, selecting row 3 on the local
		// tab sets localIndexSelected to 3 and leaves currentIndexSelected as it was.
		if (tab.containsView(R.id.myLibraryView))
		{
			currentIndexSelected = newValue;
		}
		else
		{
			localIndexSelected = newValue;
		}
	}


	//Returns the index inside the ListView that is selected
	private int getSelectedIndexValue()
	{
		// Reads the index of the tab that is showing, paired with setSelectedIndexValue.
		return (tab.containsView(R.id.myLibraryView) == true) ? currentIndexSelected : localIndexSelected;
	}

	//Gets called whenever someone clicks on an item in the list
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		//Uncheck/Check
		if ((tab.containsView(R.id.myLibraryView) && myLibraryEditMode == true) || (tab.containsView(R.id.myLocalPlaylist) && localEditMode == true))
		{	
			// In edit mode a tap only flips the row's checked flag on currentAdapter, which the
			// edit menu item set to the adapter of the showing list.
			if (currentAdapter.getItem(position).checked == true)
			{
				currentAdapter.getItem(position).checked = false;
			}
			else
			{
				currentAdapter.getItem(position).checked = true;
			}
			
			// Redraws the rows so the checkbox shows the new state.
			currentAdapter.notifyDataSetChanged();
		}
		else
		{
			//Setup reference to the record button cell
			ButtonCell buttonCell = (ButtonCell) getActivity().findViewById(R.id.buttonCell);
			TableRowDataAdapter dataLookAdapter = currentAdapter;


			// The index is read before it changes, so comparing it with position tells a second
			// tap on the selected row from a tap on another row.
			int indexValue = getSelectedIndexValue();
			ListView list = this.list;

			// When the activity has no view with id buttonCell, the local button cell, local
			// adapter and local list are used instead.
			if (buttonCell == null)
			{
				buttonCell = localButtonCell;
				dataLookAdapter = localAdapter;
				list = localPlayListView;
			}

			//Reset highlight and close button cell
			if (indexValue == position)
			{	
				// A second tap on the selected row gives the button cell's height back to the
				// list, clears the selection to -1, and slides the cell down; for example a list
				// of 800 px with a 100 px cell grows back to 900 px.
				android.view.ViewGroup.LayoutParams params = list.getLayoutParams();
				params.height = list.getHeight() + buttonCell.getHeight();
				list.setLayoutParams(params);
				list.requestLayout();

				setSelectedIndexValue(-1);

				dataLookAdapter.getItem( position ).setSelected(false);
				view.setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());

				buttonCell.setVisibility(View.GONE);
				buttonCell.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), R.anim.animate_down));
			}
			else
			{	
				//Show button cell and highlight
				//////////////////////////////////////////////////////////////////////

				//Move the listview up since we will be putting in a button cell, otherwise it will overlap
				if (buttonCell.getVisibility() == View.GONE)
				{
					// The list is shrunk only when the cell was hidden, so tapping a different row
					// while the cell shows does not shrink it twice; for example 900 px becomes
					// 800 px with a 100 px cell.
					buttonCell.setVisibility(View.VISIBLE);
					buttonCell.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), R.anim.animate_up));
					android.view.ViewGroup.LayoutParams params = list.getLayoutParams();
					params.height = list.getHeight() - buttonCell.getHeight();
					list.setLayoutParams(params);
					list.requestLayout();
				}

				//Save the current position selected
				setSelectedIndexValue(position);


				//Set correct play/stop icon
				if (MPService.getInstance().getService().isFilePlaying())
				{
					// A library row carries a bundle and a local row carries a track. The pause
					// icon shows only when the selected row's bundle id, or its track id, matches
					// what the service is playing; a library row, when the service holds no bundle
					// (a single plays), shows Play.
					if (MPService.getInstance().getService().getBundle() != null && dataLookAdapter.getItem(getSelectedIndexValue()).getBundle() != null)
					{
						if (dataLookAdapter.getItem(getSelectedIndexValue()).getBundle().getBundleId().equals(MPService.getInstance().getService().getBundle().getBundleId()))
						{
							buttonCell.setPauseButton();
						}
						else
						{
							buttonCell.setPlayButton();
						}
					}
					else
					{
						// A local row is compared by track id with the service's current track.
						if (dataLookAdapter.getItem(getSelectedIndexValue()).getTrack() != null && dataLookAdapter.getItem(getSelectedIndexValue()).getTrack().getTrackId().equals(MPService.getInstance().getService().getTrack().getTrackId()))
						{
							buttonCell.setPauseButton();
						}
						else
						{
							buttonCell.setPlayButton();
						}
					}
				}
				else
				{
					// With nothing playing, every selected row offers Play.
					buttonCell.setPlayButton();
				}


				//Reset all items in list to look unhighlighted
				for (int i = 0; i < dataLookAdapter.getCount(); i++)
				{
					// Every holder's selected flag is cleared, including rows off screen, while
					// the next loop can only recolor the row views that currently exist as
					// children.
					dataLookAdapter.getItem(i).setSelected(false);
				}
				for (int i = 0; i < list.getChildCount(); i++)
				{
					list.getChildAt(i).setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());
				}

				//Now set that current list item to be highlighted
				dataLookAdapter.getItem( getSelectedIndexValue() ).setSelected(true);
				// Only the newly selected holder is flagged, and the tapped row's view is colored
				// at once.
				view.setBackgroundResource(TBUtil.getInstance().getRowColorSelected());

			}
		}
		
	}
	
	
	public void setupMenu(Menu menu)
	{
		// The menu is kept so the other handlers can show and hide its items later.
		mainMenu = menu;
		createSearchBar(menu, R.id.mylibrarysearch);
	}
	
	public void createSearchBar(Menu menu, int res)
	{
		// The search item's action view becomes a single-line EditText with a Search IME action;
		// its editor actions go to this fragment, and expanding or collapsing the item calls
		// onMenuItemActionExpand and onMenuItemActionCollapse.
		MenuItem mi = menu.findItem(res);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		EditText search = new EditText(appContext);
		search.setLayoutParams(layoutParams);
		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		search.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
		search.setMaxLines(1);
		search.setSingleLine(true);
		search.setOnEditorActionListener(this);
		mi.setActionView(search);
		mi.setOnActionExpandListener(this);
	}
	
	public void handleMenuClick(MenuItem item)
	{
		// Handles the three items that drive edit mode on the showing tab: home leaves edit mode,
		// edit enters it, and delete removes the checked rows.
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// Home leaves edit mode, so the browse logo comes back.
				actionBar.setLogo(R.drawable.general_lists_icon);
				
				if (tab.containsView(R.id.myLibraryView))
				{
					// Takes the adapter the showing tab uses: the library ordering chosen by
					// sortedFlag, or the local playlist.
					currentAdapter = sortedFlag ? sortedAdapter : recentAdapter;
				}
				else
				{
					currentAdapter = localAdapter;
				}
				
				// Every row's check is cleared before the normal row layout is built again, so a
				// later edit session starts with nothing checked.
				TableRowDataHolder[] data = currentAdapter.getArrayListData().toArray(new TableRowDataHolder[currentAdapter.getCount()]); 
				

				for (int i = 0; i < data.length; i++)
				{
					data[i].checked = false;
				}
				
				if (tab.containsView(R.id.myLibraryView))
				{
					// The new adapter is stored back into whichever ordering was current, so
					// sorting and tab switches find the rebuilt one.
					currentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, data);
					if (sortedFlag) sortedAdapter = currentAdapter; else recentAdapter = currentAdapter;
				}
				else
				{
					localAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, data);
					currentAdapter = localAdapter;
				}
				

				mainMenu.findItem(R.id.delete).setVisible(false);
				mainMenu.findItem(R.id.edit).setVisible(true);
				// The playing icon comes back only when the service says it should appear.
				if (MPService.getInstance().getService().getShouldPlayIconAppear())
				{
					mainMenu.findItem(R.id.playingIcon).setVisible(true);
				}

				// Search is offered only on the library tab.
				if (tab.containsView(R.id.myLibraryView))
				{
					mainMenu.findItem(R.id.mylibrarysearch).setVisible(true);
					myLibraryListView.setAdapter(currentAdapter);
					myLibraryEditMode = false;
				}
				else
				{
					mainMenu.findItem(R.id.mylibrarysearch).setVisible(false);
					localPlayListView.setAdapter(currentAdapter);
					localEditMode = false;
				}

				//Show the button cell only if an item is still selected
				for (int i = 0; i < currentAdapter.getCount(); i++)
				{
					// Rows are scanned in order: each unselected row hides the cell, and the first
					// selected row records its index, shows the cell and stops the scan; for
					// example rows 0 and 1 unselected and row 2 selected leave the cell shown with
					// index 2. With no selected row the cell stays hidden and the index is left as
					// it was.
					if (currentAdapter.getItem(i).isSelected() == false)
					{
						if (tab.containsView(R.id.myLibraryView))
						{
							buttonCell.setVisibility(View.GONE);
						}
						else
						{
							localButtonCell.setVisibility(View.GONE);
						}
					}
					else
					{
						setSelectedIndexValue(i);
						if (tab.containsView(R.id.myLibraryView))
						{
							buttonCell.setVisibility(View.VISIBLE);
						}
						else
						{
							localButtonCell.setVisibility(View.VISIBLE);
						}
						break;
					}
					
				}
				if (currentAdapter != null)
				{
					// Redraws the list with the rebuilt adapter.
					currentAdapter.notifyDataSetChanged();
				}
				break;
			}
			case R.id.edit:
			{
				System.out.println("Edit");
				// Dragging on the local list is turned on whichever tab is showing.
				localPlayListView.setDragEnabled(true);
				
				if (tab.containsView(R.id.myLibraryView))
				{
					// The button cell is hidden because taps now toggle checks instead of
					// selecting.
					buttonCell.setVisibility(View.GONE);
				}
				else
				{
					localButtonCell.setVisibility(View.GONE);
				}
				actionBar.setLogo(R.drawable.dark_edit_checkbox_check);
				// In edit mode only delete is offered; edit, search and the playing icon are
				// hidden.
				mainMenu.findItem(R.id.delete).setVisible(true);
				mainMenu.findItem(R.id.edit).setVisible(false);
				mainMenu.findItem(R.id.mylibrarysearch).setVisible(false);
				mainMenu.findItem(R.id.playingIcon).setVisible(false);
				
				if (tab.containsView(R.id.myLibraryView))
				{
					if (sortedFlag == false)
					{
						currentAdapter = recentAdapter;
					}
					else
					{
						currentAdapter = sortedAdapter;
					}
				}
				else
				{
					currentAdapter = localAdapter;
				}
				
				if (tab.containsView(R.id.myLibraryView))
				{
					// The same row data is shown again with the edit-mode row layout and stored
					// back into the current ordering.
					currentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row_editmode, currentAdapter.getTempData());
					if (sortedFlag) sortedAdapter = currentAdapter; else recentAdapter = currentAdapter;
					myLibraryListView.setAdapter(currentAdapter);
					myLibraryEditMode = true;
				}
				else
				{
					// The local tab uses the _movable edit layout while dragging is on.
					localAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row_editmode_movable, currentAdapter.getTempData());
					currentAdapter = localAdapter;
					localPlayListView.setAdapter(currentAdapter);
					localEditMode = true;
				}
				
				if (currentAdapter != null)
				{
					currentAdapter.notifyDataSetChanged();
				}
				break;
			}
			case R.id.delete:
			{
				// Rows are split by their checked flag; for example five rows with rows 1 and 3
				// checked give remains 0, 2 and 4, and delete 1 and 3.
				ArrayList<TableRowDataHolder> remains = new ArrayList<TableRowDataHolder>();
				ArrayList<TableRowDataHolder> delete = new ArrayList<TableRowDataHolder>();
				
				//Search for the checked items
				for (int i = 0; i < currentAdapter.getCount(); i++)
				{
					if (currentAdapter.getItem(i).checked == false)
					{
						remains.add(currentAdapter.getItem(i));
					}
					else
					{
						delete.add(currentAdapter.getItem(i));
					}
				}
				
				//Convert the arraylist of remaining tracks
				//into an array of TableRowDataHolder
				TableRowDataHolder[] updatedList = new TableRowDataHolder[remains.size()];
				// updatedList is used only for the local tab; the library tab is reloaded from the
				// database instead.
				for (int i = 0; i < remains.size(); i++)
				{
					updatedList[i] = remains.get(i);
				}
				
				
				if (tab.containsView(R.id.myLibraryView))
				{
					// Deleting library rows removes every track of each bundle and its file;
					// deleting local rows only takes the tracks out of the playlist.
					deleteFileTracks(delete);
				}
				else
				{
					deleteLocalPlaylistTracks(delete);
				}
					
				if (tab.containsView(R.id.myLibraryView))
				{
					// Both orderings, and the local playlist that deleting from the library can also
					// change, are rebuilt from the database; the ordering shown keeps edit mode.
					setupData(getView());
					// The reloaded ordering's data is shown again with the edit-mode layout, so
					// the user stays in edit mode after deleting.
					currentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row_editmode, (sortedFlag ? sortedAdapter : recentAdapter).getTempData());
					if (sortedFlag) sortedAdapter = currentAdapter; else recentAdapter = currentAdapter;
					list.setAdapter(currentAdapter);
				}
				else
				{
					// The local tab keeps the rows that were not checked, in their shown order,
					// with the movable edit layout.
					localAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row_editmode_movable, updatedList);
					currentAdapter = localAdapter;
					localPlayListView.setAdapter(currentAdapter);
				}
				
				
				
				
				
				if (currentAdapter != null)
				{
					currentAdapter.notifyDataSetChanged();
				}
				break;
			}
		
			default:
				break;
		}
	}
	
	private void deleteLocalPlaylistTracks(ArrayList<TableRowDataHolder> delete)
	{
		try
		{
			// Each row's track id is removed from "mylocalplaylist" and the list is saved once at
			// the end; the track files on disk stay. If fetching the list throws, nothing is
			// removed.
			PMPETrackList localdb = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
			
			for (int i = 0; i < delete.size(); i++)
			{

				//Delete the tracks from the local playlist
				localdb.removeTrack(delete.get(i).getTrack().getTrackId());
			}

			localdb.save();
		}
		catch (DatabaseRuntimeException e1)
		{
			e1.printStackTrace();
		}
		catch (DatabaseException e1)
		{
			e1.printStackTrace();
		}
	}
	
	private void deleteFileTracks(ArrayList<TableRowDataHolder> delete)
	{
		try
		{
			// Reassigned for each selected bundle to the tracks of that bundle.
			PMPETrackList bundleList = null;
			// The library and local playlist lists are loaded once and changed in memory for every
			// bundle, then saved together after the loop; files are collected here so they are
			// deleted only after both saves.
			PMPETrackList mylibrarydb = PMPEDatabase.getInstance().getTrackList("mylibrary");
			PMPETrackList localdb = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
			ArrayList<File> files = new ArrayList<File>();

			//Iterate through the selected items
			//For each, get all the tracks in that bundle
			//and remove them from the databases and the disk
			for (int i = 0; i < delete.size(); i++)
			{
				try
				{
					// If this lookup throws, the bundle is skipped, so no other bundle's files are
					// deleted in its place. A single (bundle id "0") is found by its flagged id.
					if (delete.get(i).getBundle().getBundleId().equalsIgnoreCase("0"))
						bundleList = PMPEDatabase.getInstance().getTrackListSingle("mylibrary", delete.get(i).getBundle().getFlaggedId());
					else
						bundleList = PMPEDatabase.getInstance().getTrackList("mylibrary", delete.get(i).getBundle().getBundleId());
				}
				catch (DatabaseRuntimeException e1)
				{
					e1.printStackTrace();
					continue;
				}
				catch (DatabaseException e1)
				{
					e1.printStackTrace();
					continue;
				}	

				//get all tracks in this bundle
				Vector tracks = bundleList.getTracks();

				for (int j = 0; j < tracks.size(); j++)
				{
					PMPETrack trackTemp = (PMPETrack)tracks.elementAt(j);
					//Delete the tracks from the different tables
					mylibrarydb.removeTrack(trackTemp.getTrackId());
					if (localdb.contains(trackTemp.getTrackId()))
					{
						localdb.removeTrack(trackTemp.getTrackId());
					}

					//Delete the files from local memory, once both lists are saved
					files.add(new File(trackTemp.getFilePath()));

					// A track the service is playing is stopped before its file is deleted.
					if (MPService.getInstance().getService().isFilePlaying())
					{
						if (MPService.getInstance().getService().getTrack().getTrackId().equalsIgnoreCase(trackTemp.getTrackId()))
						{
							MPService.getInstance().getService().processStopFile();
						}
					}
				}
			} //end iterating through selected items

			// Both lists are saved only after every bundle has been processed. An exception
			// partway through skips both saves, and the files stay.
			mylibrarydb.save();
			localdb.save();
			for (int i = 0; i < files.size(); i++)
			{
				// Runs only after both saves returned without an exception.
				files.get(i).delete();
			}
		}
		catch (DatabaseRuntimeException e1)
		{
			e1.printStackTrace();
		}
		catch (DatabaseException e1)
		{
			e1.printStackTrace();
		}
	}

	public boolean getEditMode()
	{
		// Reports edit mode for the tab that is showing; before onCreateView sets tab, it is
		// always false.
		boolean editMode = false;
		
		if (tab != null)
		{
			if (tab.containsView(R.id.myLibraryView) && myLibraryEditMode == true)
			{
				editMode = true;
			}
			else if (tab.containsView(R.id.myLocalPlaylist) && localEditMode == true)
			{
				editMode = true;
			}
		}
		
		return editMode;
	}
	
	//Called when the user switches tabs
	@Override
	public void onTabClick()
	{
		// Each of the four cases, library or local tab in browse or edit mode, sets the menu
		// items, the logo and currentAdapter to match that tab.
		if (tab.containsView(R.id.myLibraryView) && myLibraryEditMode == false)
		{
			mainMenu.findItem(R.id.delete).setVisible(false);
			mainMenu.findItem(R.id.edit).setVisible(true);	
			mainMenu.findItem(R.id.mylibrarysearch).setVisible(true);
			actionBar.setLogo(R.drawable.general_lists_icon);
			
			// The library tab returns to whichever ordering the sorting bar last picked.
			if (sortedFlag == false)
			{
				currentAdapter = recentAdapter;
			}
			else
			{
				currentAdapter = sortedAdapter;
			}
			// Redraws the library rows with the adapter they already have.
			myLibraryListView.invalidateViews();
		}
		else if (tab.containsView(R.id.myLibraryView) && myLibraryEditMode == true)
		{
			mainMenu.findItem(R.id.delete).setVisible(true);
			mainMenu.findItem(R.id.edit).setVisible(false);
			mainMenu.findItem(R.id.mylibrarysearch).setVisible(false);
			actionBar.setLogo(R.drawable.dark_edit_checkbox_check);
			if (sortedFlag == false)
			{
				currentAdapter = recentAdapter;
			}
			else
			{
				currentAdapter = sortedAdapter;
			}
		}
		
		if (tab.containsView(R.id.myLocalPlaylist) && localEditMode == false)
		{
			mainMenu.findItem(R.id.delete).setVisible(false);
			mainMenu.findItem(R.id.edit).setVisible(true);
			mainMenu.findItem(R.id.mylibrarysearch).setVisible(false);
			// Search is collapsed as well as hidden, so an open search view is not left behind on
			// the local tab.
			mainMenu.findItem(R.id.mylibrarysearch).collapseActionView();
			actionBar.setLogo(R.drawable.general_lists_icon);
			currentAdapter = localAdapter;
			localPlayListView.invalidateViews();
			
			// The image manager is pointed at the local adapter, with no sorted data, and started
			// again.
			DownloadImageManager.getInstance().setAdapater(currentAdapter, null);
			DownloadImageManager.getInstance().addNewTracks(currentAdapter);
			DownloadImageManager.getInstance().setSortedData(null);
			DownloadImageManager.getInstance().startNewDownload();
		}
		else if (tab.containsView(R.id.myLocalPlaylist) && localEditMode == true)
		{
			// In edit mode the local tab keeps delete showing and search hidden and collapsed.
			mainMenu.findItem(R.id.mylibrarysearch).setVisible(false);
			mainMenu.findItem(R.id.mylibrarysearch).collapseActionView();
			mainMenu.findItem(R.id.delete).setVisible(true);
			mainMenu.findItem(R.id.edit).setVisible(false);
			actionBar.setLogo(R.drawable.dark_edit_checkbox_check);
			currentAdapter = localAdapter;
		}
	}
	


	// Called when a user clicks one of the sorting images
	@Override
	public void onClick(View v) 
	{
		if (v.equals(recentButton))
		{
			int i, j;
			// Only edit mode needs the checks carried across, since browse mode has no checks to
			// keep.
			if (myLibraryEditMode)
			{
				// All recent rows are unchecked, and then the checks from the showing list are
				// copied across by bundle, as both orderings hold the same bundle objects. This
				// keeps the selection when the ordering changes in edit mode.
				for (i = 0; i < recentAdapter.getCount(); i++)
				{
					recentAdapter.getItem(i).checked = false;
				}
				
				for (i = 0; i < currentAdapter.getCount(); i++)
				{
					if (currentAdapter.getItem(i).checked)
					{
						for (j = 0; j < recentAdapter.getCount(); j++)
						{
							if (currentAdapter.getItem(i).getBundle() == recentAdapter.getItem(j).getBundle())
							{
								recentAdapter.getItem(j).checked = true;
								break;
							}
						}
					}
				}
				
				
			}

			// From here the recent ordering is the one shown.
			sortedFlag = false;

			if (!myLibraryEditMode)
			{
				// The recent rows are shown again with the layout that matches the current mode.
				recentAdapter = new TableRowDataAdapter( getActivity(), R.layout.table_item_row, recentAdapter.getTempData());
			}
			else
			{
				recentAdapter = new TableRowDataAdapter( getActivity(), R.layout.table_item_row_editmode, recentAdapter.getTempData());
			}
			
			currentAdapter = recentAdapter;
			list.setAdapter(currentAdapter);
			// The sorting bar's left half is drawn active.
			sortingBar.setCustomBackgroundImage(TBUtil.getInstance().getThemedImageResource("blue_button_left_active"));
		}
		else if (v.equals(atozButton))
		{
			int i, j;
			// Mirrors the recent branch: checks from the shown list are copied onto the A to Z
			// rows with the same bundle object.
			if (myLibraryEditMode)
			{
				for (i = 0; i < sortedAdapter.getCount(); i++)
				{
					sortedAdapter.getItem(i).checked = false;
				}
				
				
				for (i = 0; i < currentAdapter.getCount(); i++)
				{
					if (currentAdapter.getItem(i).checked)
					{
						for (j = 0; j < sortedAdapter.getCount(); j++)
						{
							if (currentAdapter.getItem(i).getBundle() == sortedAdapter.getItem(j).getBundle())
							{
								sortedAdapter.getItem(j).checked = true;
								break;
							}
						}
					}
				}
			}
			// From here the A to Z ordering is the one shown.
			sortedFlag = true;
			if (!myLibraryEditMode)
			{
				sortedAdapter = new TableRowDataAdapter( getActivity(), R.layout.table_item_row, sortedAdapter.getTempData());
			}
			else
			{
				sortedAdapter = new TableRowDataAdapter( getActivity(), R.layout.table_item_row_editmode, sortedAdapter.getTempData());
			}
			
			currentAdapter = sortedAdapter;
			list.setAdapter(currentAdapter);
			// The sorting bar's right half is drawn active.
			sortingBar.setCustomBackgroundImage(TBUtil.getInstance().getThemedImageResource("blue_button_right_active"));
			
		}
		
		if (currentAdapter != null)
		{
			currentAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onMenuItemActionExpand(MenuItem item)
	{
		// While searching, edit is hidden, the list is emptied by removing its adapter, and the
		// sorting bar is hidden.
		mainMenu.findItem(R.id.edit).setVisible(false);
		//Clear the data adapter
		list.setAdapter(null);
		sortingBar.setVisibility(View.GONE);
		
		//Reset the EditText
		searchMode = true;
		// The EditText set by createSearchBar is cleared, focused and given the soft keyboard.
		EditText tv = (EditText)item.getActionView();
		tv.setText("");
		tv.setFocusableInTouchMode(true);
		tv.requestFocus();
		
		InputMethodManager inputMgr = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		// Returning true lets the search view expand.
		return true;
	}
	
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item)
	{
		// Collapsing restores edit, the sorting bar and the ordering sortedFlag points to.
		mainMenu.findItem(R.id.edit).setVisible(true);
		searchMode = false;
		sortingBar.setVisibility(View.VISIBLE);
		if (sortedFlag == false)
		{
			currentAdapter = recentAdapter;
		}
		else
		{
			currentAdapter = sortedAdapter;
		}
		list.setAdapter(currentAdapter);
		currentAdapter.notifyDataSetChanged();
		// The keyboard is hidden using the search EditText's window token; returning true lets the
		// view collapse.
		EditText tv = (EditText)item.getActionView();
		InputMethodManager imm = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tv.getWindowToken(),0);
		return true;
	}


	//Called when user has selected to add tracks to local playlist
	@Override
	public void buttonCell_addToLocal()
	{
		//Setup tracks
		PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
		// The bundle comes from currentIndexSelected, the library tab's index, since this action
		// is offered for library rows.
		PMPETrackList bundleList = null;
		
		
		try
		{
			// A single (bundle id "0") is looked up by its flagged id, as in deleteFileTracks.
			if (bundle.getBundleId().equalsIgnoreCase("0"))
				bundleList = PMPEDatabase.getInstance().getTrackListSingle("mylibrary", bundle.getFlaggedId());
			else
				bundleList = PMPEDatabase.getInstance().getTrackList("mylibrary", bundle.getBundleId());
		}
		catch (DatabaseRuntimeException e1)
		{
			e1.printStackTrace();
		}
		catch (DatabaseException e1)
		{
			e1.printStackTrace();
		}
		
		
		Vector tracks = bundleList.getTracks();
		
		//Save to local playlist
		try
		{
			PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
			
			for (int j = 0; j < tracks.size(); j++)
			{
				// All the bundle's tracks are appended to the local playlist, which is saved once
				// after the loop.
				list.addTrack((PMPETrack)tracks.elementAt(j));
			}
			
			list.save();
		}
		catch (DatabaseException e)
		{
			// The toast below says the tracks were saved, so a failed save ends here.
			e.printStackTrace();
			return;
		}
		
		Vector localTracks = null;
		
		try
		{
			// The playlist is read again after the save, so the new rows match the stored order.
			localTracks = PMPEDatabase.getInstance().getTrackList("mylocalplaylist").getTracks();
		}
		catch (DatabaseRuntimeException e1)
		{
			e1.printStackTrace();
		}
		catch (DatabaseException e1)
		{
			e1.printStackTrace();
		}
		
		TableRowDataHolder[] localPlaylist = new TableRowDataHolder[localTracks.size()];
		PMPETrack temp;
		
		for (int i = 0; i < localTracks.size(); i++)
		{
			 temp = (PMPETrack)localTracks.elementAt(i);
			
			// These rows use the five-argument holder constructor, unlike the six-argument one in
			// setupData.
			localPlaylist[i] = new TableRowDataHolder(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher ),
					temp.getArtist(), 
					temp.getTitle(), 
					null,
					temp);
		}
		
		
		//Setup adapter for the local playlist
		localAdapter = new TableRowDataAdapter( getActivity(), R.layout.table_item_row, localPlaylist);
		// The new local adapter always uses the normal row layout.
		localPlayListView.setAdapter(localAdapter);
		
		
		localPlayListView.setOnItemClickListener(this);
		localPlayListView.setItemsCanFocus(false);
		localPlayListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		
		
		//Let the user know that the track has been saved to local playlist
		Toast.makeText(this.getSherlockActivity(), R.string.localplaylistToast, Toast.LENGTH_SHORT).show();
	
	}

	// Called when user hits stop-stream on local playlist
	@Override
	public void buttonCell_stopStream()
	{
		System.out.println("PAUSE SERVICE PLAY");
		
		// Pausing is asked of StreamingPlayerService with an action.PAUSE_FILE intent through
		// startService.
		Intent i = new Intent(getActivity(), StreamingPlayerService.class);
		i.setAction("action.PAUSE_FILE");
		getActivity().startService(i);
	}

	// Plays a track from local playlist
	@Override
	public void buttonCell_playLocalFile()
	{
		// Logs whether the service exists and, when it does, whether it is playing.
		if (MPService.getInstance().getService() == null)
		{
			Log.i("StreamPlayer", "Service null");
		}
		else
		{
			 Log.i("StreamPlayer", "Service exists!!!!!!!!!!!!!!!!!");
			 String playingMessage = "ISPLAYING: " + MPService.getInstance().getService().isPlaying();
			 Log.i("StreamPlayer", playingMessage);
		}
		PMPETrackList list = null;
		try
		{
			list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
		}
		catch (DatabaseRuntimeException e1)
		{
			e1.printStackTrace();
		}
		catch (DatabaseException e1)
		{
			e1.printStackTrace();
		}
		// The selected local row's track id, found with the local tab's index.
		String id = currentAdapter.getItem(this.getSelectedIndexValue()).getTrack().getTrackId();
				
		ArrayList<PMPETrack> allTracks = new ArrayList<PMPETrack>();
		Vector tracks = list.getTracks();
		PMPETrack playingTrack = null, track;
		// Every playlist track is copied into allTracks, and the one whose id matches, ignoring
		// case, becomes the track to play.
		for (int i = 0; i < tracks.size(); i++)
		{
			track = (PMPETrack)tracks.get(i);

			allTracks.add(track);
			

			if (id.equalsIgnoreCase(track.getTrackId()))
			{
				playingTrack = track;
			}

		}
		
		// The path of the service's current track is read before setTracks replaces it, so the old
		// and new files can be compared.
		String oldPath = "";
		
		if (MPService.getInstance().getService().getTrack() != null)
		{
			oldPath = MPService.getInstance().getService().getTrack().getFilePath();
		}
		
		MPService.getInstance().getService().setTracks(allTracks, playingTrack);
		MPService.getInstance().getService().setShouldPlayIconAppear(true);
	
		String path = playingTrack.getFilePath();
		
		// A streamed track has no file path.
		if (oldPath == null) { oldPath = ""; }
		
		// The current stream and file are stopped first when anything is playing or the path
		// differs; only the same file, while not playing, skips this.
		if (MPService.getInstance().getService().isPlaying() || !oldPath.equalsIgnoreCase(path))
		{
			MPService.getInstance().getService().processStopStream();
			MPService.getInstance().getService().processStopFile();
		}
		
		//Get correct bundle
		PMPEBundle bundle = null;
		// Takes the bundle of the first recent library row whose bundle id matches the track's,
		// ignoring case.
		for (int i = 0; i < recentAdapter.getCount(); i++)
		{
			bundle = recentAdapter.getItem(i).getBundle();
			if (playingTrack.getBundleId().equalsIgnoreCase(bundle.getBundleId()))
			{
				break;
			}
		}
		

		// The playing icon shows from now on.
		mainMenu.findItem(R.id.playingIcon).setVisible(true);
		
		MPService.getInstance().getService().setBundle(bundle);
		
		// The tracks are set again after the bundle, right before the play intent is sent.
		MPService.getInstance().getService().setTracks(allTracks, playingTrack);
		Log.i("StreamPlayer", MPService.getInstance().getService().getTracks().toString());
		Intent playIntent = new Intent(getActivity(), StreamingPlayerService.class);		
		// The file path goes in the "trackURL" extra with the action.PLAY_FILE action.
		playIntent.putExtra("trackURL", path);
		playIntent.setAction("action.PLAY_FILE");
		getActivity().startService(playIntent);
		
		this.updateSpeakerIcon(false);
	}

	@Override
	protected void updateSpeakerIcon(boolean goingToPlay)
	{
		// Tells the service the stream is not about to play and redraws the local rows.
		MPService.getInstance().getService().setIsStreamGoingToPlay(goingToPlay);
		localPlayListView.invalidateViews();
	}

	private void playSingle(String trackID)
	{
		
		PMPETrackList list = null;
		try
		{
			// A single is looked up by id in "mylibrary", and the first track of the result is
			// played.
			list = PMPEDatabase.getInstance().getTrackListSingle("mylibrary", trackID);
		}
		catch(DatabaseRuntimeException e)
		{
			e.printStackTrace();
		}
		catch(DatabaseException e)
		{
			e.printStackTrace();
		}
		PMPETrack track = (PMPETrack)list.getTracks().get(0);
		

		String oldPath = "";
		
		if (MPService.getInstance().getService().getTrack() != null)
		{
			oldPath = MPService.getInstance().getService().getTrack().getFilePath();

		}
		
		// The service gets this one track instead of a list.
		MPService.getInstance().getService().setTracks(track);

		String path = track.getFilePath();

		if (oldPath == null) { oldPath = ""; }

		// Same rule as buttonCell_playLocalFile: stop first unless the same file is loaded and not
		// playing.
		if (MPService.getInstance().getService().isPlaying() || !oldPath.equalsIgnoreCase(path))
		{
			MPService.getInstance().getService().processStopStream();
			MPService.getInstance().getService().processStopFile();
		}

		MPService.getInstance().getService().setShouldPlayIconAppear(true);
		Intent i = new Intent(getActivity(), StreamingPlayerService.class);
		i.putExtra("trackURL", path);
		i.setAction("action.PLAY_FILE");
		getActivity().startService(i);

		// The library rows and the options menu are redrawn so the playing state shows.
		MPService.getInstance().getService().setIsStreamGoingToPlay(false);
		myLibraryListView.invalidateViews();
        getSherlockActivity().supportInvalidateOptionsMenu();
	}
	
	// Plays a track from my library
	@Override
	public void buttonCell_playMyLibraryFile()
	{
		//Retrieve currently playing ID
		String bundleID = currentAdapter.getItem(currentIndexSelected).getBundle().getBundleId();

		// Bundle id "0" marks a single, which is played by its flagged id.
		if (bundleID.equalsIgnoreCase("0"))
		{
			playSingle(currentAdapter.getItem(currentIndexSelected).getBundle().getFlaggedId());
		}
		else
		{

			PMPETrackList list = null;
			try
			{
				list = PMPEDatabase.getInstance().getTrackList("mylibrary", bundleID);
			}
			catch (DatabaseRuntimeException e1)
			{
				e1.printStackTrace();
			}
			catch (DatabaseException e1)
			{
				e1.printStackTrace();
			}

			Vector tracks = list.getTracks();
			PMPETrack track = null;
			ArrayList<PMPETrack> allTracks = new ArrayList<PMPETrack>();
			PMPETrack playingTrack = null;
			// The bundle's first track starts playing, and all of its tracks go to the service in
			// stored order.
			for (int i = 0; i < tracks.size(); i++)
			{
				if (i == 0)
				{
					playingTrack = (PMPETrack)tracks.get(0);
				}

				track = (PMPETrack)tracks.get(i);

				allTracks.add(track);
			}

			// The service's current path is read before setTracks replaces the track, for the stop
			// check below.
			String oldPath = "";
			
			if (MPService.getInstance().getService().getTrack() != null)
			{
				oldPath = MPService.getInstance().getService().getTrack().getFilePath();
			}
			
			MPService.getInstance().getService().setTracks(allTracks, playingTrack);

			String path = playingTrack.getFilePath();
			
			if (oldPath == null) { oldPath = ""; }
			
			if (MPService.getInstance().getService().isPlaying() || !oldPath.equalsIgnoreCase(path))
			{
				MPService.getInstance().getService().processStopStream();
				MPService.getInstance().getService().processStopFile();
			}
			
			// Setting the bundle lets onItemClick show Pause when this bundle is selected again.
			MPService.getInstance().getService().setBundle(currentAdapter.getItem(currentIndexSelected).getBundle());

			MPService.getInstance().getService().setShouldPlayIconAppear(true);
			Intent i = new Intent(getActivity(), StreamingPlayerService.class);
			i.putExtra("trackURL", path);
			i.setAction("action.PLAY_FILE");
			getActivity().startService(i);

			MPService.getInstance().getService().setIsStreamGoingToPlay(false);
			myLibraryListView.invalidateViews();
            getSherlockActivity().supportInvalidateOptionsMenu();
			
		}
	}
	
	@Override
	public void buttonCell_trackInfo(BaseFragment fragment)
	{
		// Opens the info view for the selected library bundle, using the library tab's index.
		PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
		//switch view to edit track info view
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    // The new fragment gets the action bar, the bundle, the "mylibrarydrilldown" key and the
	    // "My Library" title, and shares this fragment's menu.
	    etif= new EditTrackInfoFragment(actionBar, bundle, null, "mylibrarydrilldown", "My Library");
	    etif.setMenu(mainMenu);
	    // container1's fragment is replaced, fragment id 1 is stored in TBUtil, the menu is
	    // rebuilt and the new fragment is pushed on StackManager's stack.
	    fragmentTransaction.replace(R.id.container1, etif);
	    fragmentTransaction.commit();
	    TBUtil.getInstance().setFragmentID(1);
	    this.getSherlockActivity().invalidateOptionsMenu();
	    StackManager.getInstance().addToStack(etif);
	}
	
	public EditTrackInfoFragment getEditFragment()
	{
		// Null until buttonCell_trackInfo runs after the view was last made.
		return etif;
	}

	@Override
	public void drop(int from, int to)
	{
		// Logs the two positions of each move.
		System.out.println("I dropped");
		System.out.println("From: " + from);
		System.out.println("To: " + to);
		
		// The row is taken out and put back at index "to", and the stored list is moved the same
		// way, so the saved order is the order shown.
		TableRowDataHolder moved = localAdapter.getItem(from);
		localAdapter.remove(moved);
		localAdapter.insert(moved, to);
		localAdapter.notifyDataSetChanged();
		
		try
		{
			PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
			// The stored list moves the same way; for example from 0 to 2 on A, B, C, D, remove(0)
			// gives B, C, D and add(2, A) gives B, C, A, D.
			list.getTracks().add(to, list.getTracks().remove(from));
			list.save();
		} 
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		
		
	}



	@Override
	public void refreshListView()
	{
		// Either list may not exist yet when this runs before onCreateView, so each is checked for
		// null.
		if (myLibraryListView != null)
		{
			myLibraryListView.invalidateViews();
		}
		
		if (localPlayListView != null)
		{
			localPlayListView.invalidateViews();
		}
	}
	
	@Override
	public void onDestroyView()
	{
		// The base class tears down its view first.
		super.onDestroyView();
		// Leaving the screen drops both edit modes and restores the normal logo, so returning
		// starts in browse mode; a stop that keeps the view keeps its edit mode too.
		actionBar.setLogo(R.drawable.general_lists_icon);
		myLibraryEditMode = false;
		localEditMode = false;
	}
}
