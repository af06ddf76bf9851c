/*
 * Shows a paged list of releases for a record label chosen from the action bar's drop-down, and a
 * keyword search within that label. On start it fetches the labels; setupLabels puts a Show All
 * entry first and loads its page one. Results come back through onTaskComplete, whose tag decides
 * whether a list replaces the shown rows (setupData) or is appended to them (addToExistingData).
 * Scroll callbacks store the list position; when the list comes to rest near its end,
 * isScrollCompleted asks for the next page of the label list or of the search, guarded by the
 * loading flag and previousTotal. Images for new rows are queued in DownloadImageManager from
 * imageIndex on.
 */
package ca.raldaro.plaympe;

import android.content.Context;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.raldaro.plaympe.asynctask.AddToPlaylistBundleAsyncTask;
import ca.raldaro.plaympe.asynctask.DownloadBundleListAsyncTask;
import ca.raldaro.plaympe.asynctask.DownloadLabelsAsyncTask;
import ca.raldaro.plaympe.asynctask.SearchBundleListAsyncTask;
import ca.raldaro.plaympe.customcomponents.ActionBarArrayAdapter;
import ca.raldaro.plaympe.customcomponents.SortingBar;
import ca.raldaro.plaympe.customcomponents.TableRowDataAdapter;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;
import ca.raldaro.plaympe.utils.DownloadCompleteListener;
import ca.raldaro.plaympe.utils.DownloadImageManager;
import ca.raldaro.plaympe.utils.TBUtil;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class ReleasesFragment extends BaseFragment implements DownloadCompleteListener, AbsListView.OnScrollListener {

	/**
	 * Labels for the drop-down; after setupLabels its first entry is Show All with label id "0",
	 * and selectedRecordLabel indexes into it.
	 */
	private ArrayList<PMPERecordLabel> recordLabelList;
	/**
	 * Rows of the shown list; null until a first page arrives, which onCreateView and onStart use
	 * to tell a fresh start from a view made again.
	 */
	private ArrayList<PMPEBundle> bundleList;
	private DownloadLabelsAsyncTask labelTask;
	private DownloadBundleListAsyncTask bundleTask;
	private SearchBundleListAsyncTask searchTask;
	
	private ArrayList<Integer> labelIDs;
	/**
	 * Index into recordLabelList of the label whose releases are shown and searched.
	 */
	private int selectedRecordLabel;
	/**
	 * How close to the end the visible rows must reach for isScrollCompleted to ask for the next
	 * page.
	 */
	private int visibleThreshold = 1;
	/**
	 * Last page of the label list counted as loaded; the next request asks for currentPage + 1.
	 */
	private int currentPage = 1;
	/**
	 * Same as currentPage, for the pages of the current search.
	 */
	private int searchCurrentPage = 1;
	/**
	 * Row count when the last page was counted; a larger total means a requested page has arrived.
	 */
	private int previousTotal = 0;
	/**
	 * Latest values from onScroll and onScrollStateChanged, kept for the paging check.
	 */
	private int currentFirstVisibleItem;
	private int currentVisibleItemCount;
	private int currentTotalItemCount;
	private int currentScrollState;
	/**
	 * True from a next-page request until the row count grows past previousTotal; while set, no
	 * further page is requested.
	 */
	private boolean loading = false;
	private int previousIndex = -1;
	/**
	 * First adapter row not yet handed to DownloadImageManager.
	 */
	private int imageIndex = 0;
	/**
	 * True while the search bar is expanded; chooses which task and which page counter paging
	 * uses.
	 */
	private boolean searchMode = false;
	/**
	 * Keyword of the last submitted search, reused for its later pages.
	 */
	private String searchKeyword;
	
	/**
	 * Given to the action bar together with the label adapter in setupLabels.
	 */
	private ActionBar.OnNavigationListener listener;
	private EditText searchField;
	public ReleasesFragment(Context ctx, ActionBar ab, ActionBar.OnNavigationListener navList)
	{
		super(ab);
		this.listener = navList;
		appContext = ctx;
		fragmentName = "Releases";
	}
	
	/** The framework makes the fragment again with this when it restores the activity's state. */
	public ReleasesFragment()
	{
		this(null, null, null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.releasesfragment);
		
		actionBar.setDisplayShowTitleEnabled(true);
		// List navigation shows the label drop-down that setupLabels fills.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);	
		
		buttonCell.setupReleaseView();
		// A new view has no row selected and its button cell hidden.
		currentIndexSelected = -1;
		
		
		sortingBar = (SortingBar)view.findViewById(R.id.sortingBar);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		if (sortingBar != null)
		{
			recentButton = (Button) sortingBar.findViewById(R.id.recentButton);
			atozButton = (Button) sortingBar.findViewById(R.id.atozButton);
			recentButton.setOnClickListener(this);
			atozButton.setOnClickListener(this);
		}
		
		
		// A view made again shows the list already loaded, so it keeps that list's label and page;
		// image loading restarts from row 0.
		imageIndex = 0;
		
		
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.superView);
		
		ll.setBackgroundResource(TBUtil.getInstance().getMainBackground());
		TBUtil.getInstance().setSharedPreferenceInt("savedFragment", 0);
		

		
		// bundleList is the field here: null on a first creation, so nothing shows until a page
		// arrives; already set when the view is made again, so the loaded rows show at once.
		setupData(bundleList, view);
		
		return view;
		
	}
	/**
	 * Replaces the shown rows with the given bundles: one row holder per bundle goes into a new
	 * adapter, with this fragment as click, scroll and recycler listener, and images are queued
	 * from row 0. A null list changes nothing; with view null the list is found in the current
	 * view. It also re-enables the search field that onEditorAction disables.
	 */
	private void setupData(ArrayList<PMPEBundle> bundleList, View view)
	{
		if (bundleList != null)
		{
			this.bundleList = bundleList;
			
			if (view == null)
				list = (ListView)this.getView().findViewById(R.id.dataTable);
			else
				list = (ListView)view.findViewById(R.id.dataTable);
			
			
			list.setDivider(getResources().getDrawable(TBUtil.getInstance().getListViewDivider()));
			
			TableRowDataHolder[] recentData = new TableRowDataHolder[bundleList.size()];
			for (int i = 0; i < bundleList.size(); i++)
			{
				recentData[i] = new TableRowDataHolder(null, bundleList.get(i).getArtist(), bundleList.get(i).getTitle(), bundleList.get(i), null);
			}
			imageIndex = 0;
			
			recentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, recentData);
		
			currentAdapter = recentAdapter;
			
			list.setAdapter(currentAdapter);
			list.setOnItemClickListener(this);
			list.setItemsCanFocus(false);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setOnScrollListener(this);
			
			list.setRecyclerListener(currentAdapter);
			
			progressBar.setVisibility(View.INVISIBLE);
			// An empty page does not call the image manager at all.
			if (bundleList.size() > 0)
				downloadImages(bundleList, currentAdapter);
			
			if (searchField != null)
				searchField.setEnabled(true);
			
		}
	}
	
	/**
	 * Appends a further page to bundleList and recentAdapter, so setupData must have run first.
	 * Only the new rows' images are queued: with 20 rows shown imageIndex is 20, so a 20-row page
	 * queues rows 20 to 39 and leaves imageIndex at 40.
	 */
	private void addToExistingData(ArrayList<PMPEBundle> bundleList)
	{
		this.bundleList.addAll(bundleList);
		for (int i = 0; i < bundleList.size(); i++)		
		{
			recentAdapter.add(new TableRowDataHolder(null, bundleList.get(i).getArtist(), bundleList.get(i).getTitle(), bundleList.get(i), null));
		}
		currentAdapter = recentAdapter;
		progressBar.setVisibility(View.INVISIBLE);
		
		appendDownloadImages(bundleList, recentAdapter);
	}
	
	/**
	 * Unlike downloadImages, it keeps the adapter already given to the image manager and only adds
	 * rows from imageIndex on.
	 */
	private void appendDownloadImages(ArrayList<PMPEBundle> bundleList, TableRowDataAdapter adapter)
	{
		
		DownloadImageManager.getInstance().addNewTracks(adapter, imageIndex);
		imageIndex = adapter.getCount();
	}
	
	/**
	 * Points the image manager at this adapter and list, queues rows from imageIndex, then sets
	 * imageIndex to the row count so the next call starts after them.
	 */
	private void downloadImages(ArrayList<PMPEBundle> bundleList, TableRowDataAdapter adapter)
	{
		DownloadImageManager.getInstance().setAdapater(adapter, list);
		DownloadImageManager.getInstance().addNewTracks(adapter, imageIndex);
		imageIndex = adapter.getCount();
	}
	
	/**
	 * Turns the menu item into a one-line search box whose search or Enter key reaches
	 * onEditorAction; expanding and collapsing the item switch the fragment into and out of search
	 * mode, each emptying the list.
	 */
	private void createSearchBar(Menu menu, int res)
	{
		MenuItem item = menu.findItem(res);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		searchField = new EditText(appContext);
		searchField.setLayoutParams(layoutParams);
		
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
		searchField.setMaxLines(1);
		searchField.setSingleLine(true);
		
		searchField.setOnEditorActionListener(this);
		
		item.setActionView(searchField);
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
		{
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				// Leaving search cancels the search, any running page load and any image
				// downloads, then reloads page one of the selected label.
				if (bundleTask != null && bundleTask.getStatus() == Status.RUNNING)
					bundleTask.cancel(true);
				if (searchTask != null)
					searchTask.cancel(true);
				
				DownloadImageManager.getInstance().cancelTask();
				mainMenu.findItem(R.id.refresh).setVisible(true);
				System.out.println("Collapse: " + previousIndex);
				list.setAdapter(null);
				buttonCell.setVisibility(View.GONE);
				currentIndexSelected = -1;
				
				EditText tv = (EditText)item.getActionView();
				InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
				
				searchMode = false;
				TBUtil.getInstance().setSharedPreference("searchMode", false);
				
				progressBar.setVisibility(View.VISIBLE);
				// previousTotal and the page are reset so the scroll-paging check treats the
				// reloaded list as new.
				previousTotal = 0;
				currentPage = 1;
				bundleTask = new DownloadBundleListAsyncTask(ReleasesFragment.this, false);
				bundleTask.execute(recordLabelList.get(selectedRecordLabel).getLabelId(), "1");
				return true;
			}
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				// Returning false while there is no list yet keeps the item from expanding.
				boolean result = false;
				if (list != null)
				{
					if (labelTask != null && labelTask.getStatus() == Status.RUNNING)
						labelTask.cancel(true);
					
					if (bundleTask != null && bundleTask.getStatus() == Status.RUNNING)
						bundleTask.cancel(true);
					
					EditText tv = (EditText)item.getActionView();
					tv.setText("");
					previousIndex = currentIndexSelected;
					currentIndexSelected = -1;
					System.out.println("Expand: " + previousIndex);
					mainMenu.findItem(R.id.refresh).setVisible(false);
					buttonCell.setVisibility(View.GONE);
					list.setAdapter(null);
					
					
					tv.setFocusableInTouchMode(true);
					tv.requestFocus();
					
					InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					
					searchMode = true;
					TBUtil.getInstance().setSharedPreference("searchMode", true);
					result =  true;
				}
				return result;
			}
		});
		
	}
	
	/**
	 * Sets the list's height to the sum of its rows' measured heights plus the dividers between
	 * them, each row measured at most as wide as the list. Example: 3 rows of 50 px with a 2 px
	 * divider give 150 + 2 × 2 = 154. Does nothing when the list has no adapter.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView)
	{
			
		ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) 
        {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < listAdapter.getCount(); i++) 
        {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        
        
        
        listView.requestLayout();
        
        
	}
	
    /**
     * Must run before the search item is expanded or collapsed, because both listeners use
     * mainMenu to hide and show the refresh item.
     */
    public void setupMenu(Menu menu)
    {
		createSearchBar(menu, R.id.superman);
		mainMenu = menu;
    }
	
	/**
	 * Loads page one of the label at itemPosition. The name at that position is looked up again,
	 * so with duplicate names the first match wins. Image downloads and the current page task are
	 * cancelled, and the page, previousTotal and imageIndex reset, before the new request.
	 */
	public void handleLabelsClick(int itemPosition)
	{
		DownloadImageManager.getInstance().cancelTask();
		if (bundleTask != null)
			bundleTask.cancel(true);
		
		
		String name = recordLabelList.get(itemPosition).getName();
		int i;
		for (i = 0; i < recordLabelList.size();i++)
		{
			if (name.equalsIgnoreCase(recordLabelList.get(i).getName())) 
				break;
		}
		
		System.out.println("GARGAR" + recordLabelList.get(i).getName());
		if (list != null)
		{
			list.setAdapter(null);
		}
		selectedRecordLabel = i;
		currentPage = 1;
		previousTotal = 0;
		imageIndex = 0;
		progressBar.setVisibility(View.VISIBLE);
		bundleTask = new DownloadBundleListAsyncTask(this, false);
		bundleTask.execute(recordLabelList.get(selectedRecordLabel).getLabelId(), "1");
	}
	
	/**
	 * Refresh reloads page one of the current label; the search item is left to its expand
	 * listener; any other item is taken as a label, found in recordLabelList by its title ignoring
	 * case, and loaded from page one.
	 */
	public void handleMenuClick(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (list != null)
				{
					list.setAdapter(null);
					currentPage = 1;
					previousTotal = 0;
					imageIndex = 0;
					progressBar.setVisibility(View.VISIBLE);
					// A next page still loading would land on the refreshed list.
					if (bundleTask != null)
						bundleTask.cancel(true);
					bundleTask = new DownloadBundleListAsyncTask(this, false);
					bundleTask.execute(recordLabelList.get(selectedRecordLabel).getLabelId(), "1");
							
					if (buttonCell != null)
					{
						// give the button cell's space back to the list before hiding it
						ViewGroup.LayoutParams params = list.getLayoutParams();
						params.height = list.getHeight() + buttonCell.getHeight();
						list.setLayoutParams(params);
						list.requestLayout();
						buttonCell.setVisibility(View.GONE);
						if (getActivity() != null)
							buttonCell.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.animate_down));
					}
				}
				break;
			case R.id.superman:
				break;
			default:
				
				String name = item.getTitle().toString();
				int i;
				for (i = 0; i < recordLabelList.size();i++)
				{
					if (name.equalsIgnoreCase(recordLabelList.get(i).getName())) 
						break;
				}
				
				System.out.println("GAHGAH" + recordLabelList.get(i).getName());
				list.setAdapter(null);
				selectedRecordLabel = i;
				currentPage = 1;
				previousTotal = 0;
				imageIndex = 0;
				progressBar.setVisibility(View.VISIBLE);
				bundleTask = new DownloadBundleListAsyncTask(this, false);
				bundleTask.execute(recordLabelList.get(i).getLabelId(), "1");
				break;
				
		}
	}
	
	/**
	 * Keeps the delivered labels, makes sure Show All heads them, then loads it through
	 * handleLabelsClick(0). Show All is added only when the first entry is not already named so,
	 * ignoring case. The drop-down is filled only when no releases are loaded yet. A null result
	 * is ignored.
	 */
	private void setupLabels(ArrayList<PMPERecordLabel> result)
	{
		if (result == null)
			return;
		
		recordLabelList = result;
		PMPERecordLabel showAll = new PMPERecordLabel();
		showAll.setLabelId("0");
		showAll.setName("Show All");
		
		if (recordLabelList.size() > 0)
		{
			if (!recordLabelList.get(0).getName().equalsIgnoreCase("Show All"))
				recordLabelList.add(0, showAll);
		}
		else
			recordLabelList.add(0, showAll);
		
		// result and recordLabelList are the same list, so the names include Show All.
		String[] labels = new String[result.size()];
		for (int i = 0; i < result.size(); i++)
		{
			labels[i] = result.get(i).getName();
		}
		
		
		System.out.println("SETUP LABELS");
		if (bundleList == null || bundleList.size() == 0)
		{
			ActionBarArrayAdapter adp = new ActionBarArrayAdapter(getActivity(), labels);
			adp.setDropDownViewResource(ca.raldaro.plaympe.R.layout.sherlock_spinner_dropdown_item);
		
			actionBar.setListNavigationCallbacks(adp, listener);
			
		}
		
		handleLabelsClick(0);
	}
	
	/**
	 * Tags 3 and 15 replace the list with a first page and clear loading; tags 6 and 16 append a
	 * further page; tag 1 delivers labels. Any other tag is handled only by the base class.
	 */
	@Override
	public void onTaskComplete(ArrayList<?> result, int tag)
	{
		super.onTaskComplete(result, tag);
		// tag tells which task delivered the result
		if (tag == 3)
		{
			// A fresh first page: paging starts again from it, even if the last list ended while
			// loading.
			loading = false;
			setupData((ArrayList<PMPEBundle>)result, null);
			
		}
		else if (tag == 1)
		{
			setupLabels((ArrayList<PMPERecordLabel>)result);
			
		}
		else if (tag == 6)
		{
			
			addToExistingData((ArrayList<PMPEBundle>)result);
			
		}
		else if (tag == 15)
		{
			loading = false;
			setupData((ArrayList<PMPEBundle>)result, null);
		}
		else if (tag == 16)
		{
			addToExistingData((ArrayList<PMPEBundle>)result);
		}
		
		
	}
	@Override
	public void onDownloadComplete(String identifier, String filePath)
	{
		
	}
	/**
	 * Only stores the position; paging is checked on the next scroll state change.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		
		currentFirstVisibleItem = firstVisibleItem;
		currentVisibleItemCount = visibleItemCount;
		currentTotalItemCount = totalItemCount;
	}
	/**
	 * Tells the adapter whether the list is moving, then runs the paging check with the stored
	 * position.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		boolean scrolling = false;
		currentScrollState = scrollState;
		
		switch (scrollState)
		{
		case SCROLL_STATE_IDLE:
			scrolling = false;
			break;
		case SCROLL_STATE_FLING:
			scrolling = true;
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			scrolling = true;
			break;
		}
		
		TableRowDataAdapter adp = ((TableRowDataAdapter)list.getAdapter());
		if (adp != null)
			adp.setScrolling(scrolling);
		
		
		isScrollCompleted();
	}
	
	/** The task that loads the pages of the list shown: the search's in search mode. */
	private AsyncTask<?, ?, ?> pageTask()
	{
		return searchMode ? searchTask : bundleTask;
	}
	
	/**
	 * Runs the paging check. If a page was requested and the row count has since grown, loading is
	 * cleared and the current mode's page counter advances. Then, with the list idle and its last
	 * rows shown, the next page is requested unless that mode's task is still running. Example: 20
	 * rows, 8 visible, first visible 11, threshold 1: 20 - 8 = 12 <= 11 + 1, so page currentPage +
	 * 1 is requested; at first visible 10 it is not.
	 */
	private void isScrollCompleted()
	{
		
		if (loading)
		{
			if(currentTotalItemCount > previousTotal)
			{
				System.out.println("INVISY");
				loading = false;
				previousTotal = currentTotalItemCount;
				if (!searchMode)
				{
					currentPage++;
				}
				else
				{
					searchCurrentPage++;
				}
			}
			else if (pageTask() != null && pageTask().getStatus() == Status.FINISHED)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
		
		if (!loading && (currentTotalItemCount - currentVisibleItemCount <= (currentFirstVisibleItem + visibleThreshold))
				&& currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			
			if (pageTask() != null)
			{
				if (pageTask().getStatus() == Status.RUNNING)
					return;
			}
			
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
			
			loading = true;
			if (!searchMode)
			{
				bundleTask = new DownloadBundleListAsyncTask(this, true);
				bundleTask.execute(recordLabelList.get(selectedRecordLabel).getLabelId(), String.valueOf(currentPage + 1));
			}
			else
			{
				searchTask = new SearchBundleListAsyncTask(this, true);
				searchTask.execute(recordLabelList.get(selectedRecordLabel).getLabelId(), searchKeyword, String.valueOf(searchCurrentPage + 1));
			}
			System.out.println("Scroll call");
			
		}
		
		if (pageTask() != null && pageTask().getStatus() == Status.FINISHED)
			progressBar.setVisibility(View.INVISIBLE);
	}
	/**
	 * Needs a selected row: currentIndexSelected is -1 while none is selected.
	 */
	@Override
	public void buttonCell_addToPlaylist()
	{
		PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
		AddToPlaylistBundleAsyncTask task = new AddToPlaylistBundleAsyncTask(this);
		task.execute(bundle.getBundleId(), bundle.getArtist(), bundle.getTitle(), "Releases");
	}
	
	/**
	 * Opens track info for the selected release by replacing container1 with a new
	 * TrackInfoFragment, then hands that new fragment, not base, to the base class.
	 */
	@Override
	public void buttonCell_trackInfo(BaseFragment base)
	{
	
		PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	
		TrackInfoFragment trackInfo = new TrackInfoFragment(actionBar, bundle, null, "Releases");
		fragmentTransaction.replace(R.id.container1, trackInfo);
		
		fragmentTransaction.commit();
		super.buttonCell_trackInfo(trackInfo);
	}
	
	/**
	 * Runs a new search on the search action or Enter: hides the keyboard, disables the field
	 * until setupData re-enables it, resets the search page, imageIndex and previousTotal, cancels
	 * a running search and image downloads, and requests page 1 of the keyword within the selected
	 * label. Returns true only when it handled the event.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean result = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH || (event!= null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		{
			InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    
		    progressBar.setVisibility(View.VISIBLE);
		    progressBar.bringToFront();
		    
		    searchField.setEnabled(false);
		    searchCurrentPage = 1;
		    searchKeyword = v.getText().toString();
		    imageIndex = 0;
		    previousTotal = 0;
		    if (searchTask != null && searchTask.getStatus() == Status.RUNNING)
		    	searchTask.cancel(true);
		    
		    DownloadImageManager.getInstance().cancelTask();
			searchTask = new SearchBundleListAsyncTask(this, false);
			searchTask.execute(recordLabelList.get(selectedRecordLabel).getLabelId(), searchKeyword, String.valueOf(searchCurrentPage));
			
			result = true;
	    }
	    return result;
	}
	
	/**
	 * Only when no releases are loaded: fetches the labels and, if the stored searchMode flag
	 * shows the fragment was left in search, also loads page one of label "0" directly. The flag
	 * is cleared afterwards, so this happens once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (bundleList == null || bundleList.size() == 0)
		{
			labelTask = new DownloadLabelsAsyncTask(this);
			labelTask.execute(new String[1]);
			
			if (TBUtil.getInstance().getSharedPreference("searchMode", false))
			{
				bundleTask = new DownloadBundleListAsyncTask(this, false);
				bundleTask.execute("0", "1");
			}
			TBUtil.getInstance().setSharedPreference("searchMode", false);
			
		}
	}
	
	/**
	 * Cancels every running task and leaves search mode; the stored searchMode preference is kept
	 * for onStart to read.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (labelTask != null && labelTask.getStatus() == Status.RUNNING)
			labelTask.cancel(true);
		if (bundleTask != null && bundleTask.getStatus() == Status.RUNNING)
			bundleTask.cancel(true);
		if (searchTask != null && searchTask.getStatus() == Status.RUNNING)
			searchTask.cancel(true);
		
		searchMode = false;
		System.out.println("ONSTOPRELEASES");
	}
}
