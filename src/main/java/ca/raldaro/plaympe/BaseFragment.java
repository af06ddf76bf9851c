package ca.raldaro.plaympe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.raldaro.plaympe.asynctask.AddFlagBundleAsyncTask;
import ca.raldaro.plaympe.asynctask.AddFlagTrackAsyncTask;
import ca.raldaro.plaympe.asynctask.AddRecentActivityAsyncTask;
import ca.raldaro.plaympe.asynctask.AddToPlaylistBundleAsyncTask;
import ca.raldaro.plaympe.asynctask.AddToPlaylistTrackAsyncTask;
import ca.raldaro.plaympe.asynctask.AsyncTaskCompleteListener;
import ca.raldaro.plaympe.asynctask.DownloadExportLinksBundleAsyncTask;
import ca.raldaro.plaympe.asynctask.DownloadTrackListAsyncTask;
import ca.raldaro.plaympe.customcomponents.ButtonCell;
import ca.raldaro.plaympe.customcomponents.MPService;
import ca.raldaro.plaympe.customcomponents.SortingBar;
import ca.raldaro.plaympe.customcomponents.TableRowDataAdapter;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;
import ca.raldaro.plaympe.utils.ButtonCellListener;
import ca.raldaro.plaympe.utils.DownloadManager;
import ca.raldaro.plaympe.utils.ListViewRefreshListener;
import ca.raldaro.plaympe.utils.StackManager;
import ca.raldaro.plaympe.utils.StreamingPlayerService;
import ca.raldaro.plaympe.utils.TBUtil;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class BaseFragment extends SherlockFragment implements TextView.OnEditorActionListener, AdapterView.OnItemClickListener, AsyncTaskCompleteListener<ArrayList<?>>, ListViewRefreshListener, ButtonCellListener, View.OnClickListener, AbsListView.OnScrollListener{
	
	//View objects
	protected ListView list;
	protected ActionBar actionBar;
	protected SortingBar sortingBar;
	protected Button atozButton;
	protected Button recentButton;
	
	//ButtonCell
	protected ButtonCell buttonCell;
	
	protected int currentIndexSelected = -1;
	
	protected ProgressBar progressBar;
	
	private MediaPlayer player;
	
	//Each tab has its own adapter
	protected TableRowDataAdapter recentAdapter;
	protected TableRowDataAdapter sortedAdapter;
	
	protected TableRowDataAdapter currentAdapter;
	
	protected boolean sortedFlag;
	
	protected String fragmentName;
	
	protected static Context appContext;
	
	public BaseFragment(ActionBar action)
	{
		actionBar = action;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.appContext = activity.getApplicationContext();
	}
	
	/**
	 * Inflates the given layout and wires the shared ButtonCell and back key. Subclasses pass
	 * their own layout resource and must use the returned view for findViewById, since the views
	 * are not attached to the activity yet.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutRes)
	{
		View view = inflater.inflate(layoutRes, container, false);
		
		// The service may not be bound yet, so the refresh listener is only registered when it
		// exists.
		if(MPService.getInstance().getService() != null)
			MPService.getInstance().getService().setRefreshListener(this); //Set the refresh listener
		
		
		// A fragment made again from the activity's saved state was handed no action bar.
		if(actionBar == null)
			actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		//Remember to call findViewById on the 'view', not on getActivity()
		buttonCell = (ButtonCell)view.findViewById(R.id.buttonCell);
		if(buttonCell != null)
		{
			buttonCell.setButtonCellListener(this);
			buttonCell.setBackgroundResource(TBUtil.getInstance().getButtonCellBG());
		}
		
		// Returning true for KEYCODE_BACK consumes the key, so the activity does not get the back
		// event while this view holds focus.
		view.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				boolean goBack = false;
				
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					System.out.println("Fragment back");
					goBack = true;
				}
				
				return goBack;
			}
		});
		
		return view;
	}
	
	protected void setActionBar(ActionBar action)
	{
		actionBar = action;
	}
	
	//Fake Data for list view (this should be the set of data for displaying Recent Activity)
	public void setupFakeListData(View view)
	{
		list = (ListView)view.findViewById(R.id.dataTable);
		
		//Let's fill the fake data with 10 rows
		TableRowDataHolder[] recentData = new TableRowDataHolder[10];
		for(int i=0; i<recentData.length; i++)
		{
			recentData[i] = new TableRowDataHolder(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), "Bundle Title", "Track Title", null, null);
		}
		
		recentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, recentData);
		
		list.setAdapter(recentAdapter);
		list.setOnItemClickListener(this);
		
		//Makes the whole row clickable (useful when an onClick method is attached to a row item) like a Button
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	//The logic for the tracks is quite complicated. 
	//There are multiple scenarios for each track and the playable buttons will be adjusted
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3)
	{
		ButtonCell buttonCell = ((ButtonCell)getActivity().findViewById(R.id.buttonCell));
		// Tapping the row that is already selected toggles it off. The ButtonCell is hidden and
		// the list gets its height back.
		if(currentIndexSelected == arg2)
		{
			//Hide the button cell
			ViewGroup.LayoutParams params = list.getLayoutParams();
			// The list grows by exactly the height the ButtonCell took from it when it was shown.
			// For example, a 600px list with a 100px ButtonCell goes back to 700px.
			params.height = list.getHeight() + buttonCell.getHeight();
			list.setLayoutParams(params);
			list.requestLayout();
			
			// -1 means no row is selected. The button handlers check this before reading
			// currentAdapter.
			currentIndexSelected = -1;
			
			currentAdapter.getItem(arg2).setSelected(false);
			arg1.setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());
			
			buttonCell.setVisibility(View.GONE);
			buttonCell.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.animate_down));
		}
		else
		{
			//Check if the button is already gone
			if(buttonCell.getVisibility() == View.GONE)
			{
				//Display the button cell or animate it if it has been hidden
				buttonCell.setVisibility(View.VISIBLE);
				buttonCell.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.animate_up));
				
				//Shrink the list view
				ViewGroup.LayoutParams params = list.getLayoutParams();
				params.height = list.getHeight() - buttonCell.getHeight();
				list.setLayoutParams(params);
				list.requestLayout();
			}
			
			currentIndexSelected = arg2;
			
			//Get the export links of the selected item
			Vector URLs = null;
			if(currentAdapter.getItem(arg2).getBundle() != null) //Bundle
			{
				// The export links load in the background, so the tap never waits for the network
				// and URLs stays null here. When they name a video while this row is still
				// selected, play and playlist are turned off as for a video below.
				DownloadExportLinksBundleAsyncTask downloadTask = new DownloadExportLinksBundleAsyncTask(currentAdapter.getItem(arg2).getBundle())
				{
					@Override
					protected void onPostExecute(Vector result)
					{
						super.onPostExecute(result);
						if(currentIndexSelected == arg2 && result != null && result.toString().contains("download_video"))
						{
							buttonCell.disablePlayButton();
							buttonCell.disablePlaylistButton();
						}
					}
				};
				downloadTask.execute();
			}
			else //Track
			{
				URLs = currentAdapter.getItem(arg2).getTrack().getExportURLs();
			}
			
			//First check if the file is a video itself
			boolean fileIsVideo = false;
			if(URLs != null)
			{
				int I = 0;
				for(I=0; I<URLs.size(); I++)
				{
					if(((String)URLs.get(I)).contains("download_video"))
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).disablePlayButton(); //Can't stream videos so the play and playlist buttons are disabled
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).disablePlaylistButton();
						fileIsVideo = true;
						break;
					}
				}
				
				if(I == URLs.size())
				{
					((ButtonCell)getActivity().findViewById(R.id.buttonCell)).enablePlayButton(); //Stream Audio
					((ButtonCell)getActivity().findViewById(R.id.buttonCell)).enablePlaylistButton();
				}
			}
			else
			{
				((ButtonCell)getActivity().findViewById(R.id.buttonCell)).enablePlayButton(); //Stream Audio
				((ButtonCell)getActivity().findViewById(R.id.buttonCell)).enablePlaylistButton();
			}
			
			
			if(currentAdapter.getItem(arg2).getBundle() != null)
			{
				//Bundle
				System.out.println("PREVIEWDRM: " + currentAdapter.getItem(arg2).getBundle().getPreviewDRM());
				// A bundle's video check runs when its export links arrive, after this, so preview
				// DRM can never re-enable play for a video. Only the download button still depends
				// on DRM here.
				if(!fileIsVideo)
				{
					// For bundles, any preview value other than "yes" disables streaming. This
					// call needs getPreviewDRM() to be non-null.
					if(!currentAdapter.getItem(arg2).getBundle().getPreviewDRM().equalsIgnoreCase("yes"))
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).disablePlayButton(); //Streaming
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).disablePlaylistButton();
					}
					else
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).enablePlayButton(); //Stream Audio
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).enablePlaylistButton();
					}
				}
				
				System.out.println("DOWNLOADDRM: " + currentAdapter.getItem(arg2).getBundle().getDownloadDRM());
				// Download follows the same rule: only "yes", ignoring case, enables it.
				if(!currentAdapter.getItem(arg2).getBundle().getDownloadDRM().equalsIgnoreCase("yes"))
				{
					((ButtonCell)getActivity().findViewById(R.id.buttonCell)).disableDownloadButton();
				}
				else
				{
					((ButtonCell)getActivity().findViewById(R.id.buttonCell)).enableDownloadButton();
				}
			}
			else
			{
				//Track
				if(!fileIsVideo)
				{
					// For tracks, a missing preview value counts as allowed, unlike for bundles.
					if(currentAdapter.getItem(arg2).getTrack().getPreviewDRM() == null || currentAdapter.getItem(arg2).getTrack().getPreviewDRM().equalsIgnoreCase("yes"))
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).enablePlayButton();
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).enablePlaylistButton();
					}
					else
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).disablePlayButton(); //Streaming
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).disablePlaylistButton();
					}
				}
				
				// A null download value on a track also enables download.
				if(currentAdapter.getItem(arg2).getTrack().getDownloadDRM() == null || currentAdapter.getItem(arg2).getTrack().getDownloadDRM().equalsIgnoreCase("yes"))
				{
					((ButtonCell)getActivity().findViewById(R.id.buttonCell)).enableDownloadButton();
				}
				else
				{
					((ButtonCell)getActivity().findViewById(R.id.buttonCell)).disableDownloadButton();
				}
			}
			
			//Check if the current file is a bundle or track
			//Check if the bundle is playing/paused/stopped
			if(MPService.getInstance().getService().isStreamPlaying())
			{
				//Highlight the current item in the list view
				if(MPService.getInstance().getService().getBundle() != null && currentAdapter.getItem(arg2).getBundle() != null) //The new text will need to reflect this selection (play/stop)
				{
					// Bundles are compared by bundle id.
					if(currentAdapter.getItem(arg2).getBundle().getBundleId().equals(MPService.getInstance().getService().getBundle().getBundleId()))
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).setPauseButton();
					}
					else
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).setPlayButton();
					}
				}
				else if(MPService.getInstance().getService().getBundle() == null && currentAdapter.getItem(arg2).getTrack() == null)
				{
					// This branch compares the selected bundle's id with the bundle id of the
					// service's single loaded track.
					if(currentAdapter.getItem(arg2).getBundle().getBundleId().equals(MPService.getInstance().getService().getTrack().getBundleId()))
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).setPauseButton();
					}
					else
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).setPlayButton();
					}
				}
				else
				{
					//Check if the selection track is the same as the one in the MPService
					if(currentAdapter.getItem(arg2).getTrack().getTrackId().equals(MPService.getInstance().getService().getTrack().getTrackId()))
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).setPauseButton();
					}
					else
					{
						((ButtonCell)getActivity().findViewById(R.id.buttonCell)).setPlayButton();
					}
				}
			}
			else
			{
				((ButtonCell)getActivity().findViewById(R.id.buttonCell)).setPlayButton();
			}
			
			//Deselect everything
			for(int I=0; I<currentAdapter.getCount(); I++)
			{
				currentAdapter.getItem(I).setSelected(false);
			}
			
			//Change all the background list views to be unselected
			for(int I=0; I<list.getChildCount(); I++)
			{
				list.getChildAt(I).setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());
			}
			
			currentAdapter.getItem(arg2).setSelected(true);
			arg1.setBackgroundResource(TBUtil.getInstance().getRowColorSelected());
			// The adapter redraws the rows from the selected flags set above.
			currentAdapter.notifyDataSetChanged();
		}
		
		//If an item is selected twice, then that should be de-selected and the ButtonCell should be hidden (and the row backgrounds should be back to normal)
	}
	
	public String getFragmentName()
	{
		return fragmentName;
	}
	
	//Simple sort from A-Z
	public void sortAtoZ(TableRowDataHolder[] data)
	{
		// temp is the same array as data, so Arrays.sort reorders the caller's array in place.
		TableRowDataHolder[] temp = data;
		
		Comparator strComparator = new Comparator()
		{
			// Rows are ordered by artist, compared case-sensitively. The first argument decides
			// whether both rows are read as bundles or as tracks, so an array should hold only one
			// kind.
			public int compare(Object arg0, Object arg1)
			{
				TableRowDataHolder a1 = (TableRowDataHolder)arg0;
				TableRowDataHolder a2 = (TableRowDataHolder)arg1;
				
				int value = 0;
				
				//The object type could be a Bundle or a Track
				if(a1.getBundle() != null)
				{
					PMPEBundle bundle1 = a1.getBundle();
					PMPEBundle bundle2 = a2.getBundle();
					value = bundle1.getArtist().compareTo(bundle2.getArtist());
				}
				else
				{
					PMPETrack track1 = a1.getTrack();
					PMPETrack track2 = a2.getTrack();
					value = track1.getArtist().compareTo(track2.getArtist());
				}
				
				return value;
			}
		};
		
		Arrays.sort(temp, strComparator);
		
		// Arrays.sort on null throws before this check is reached.
		if(temp == null)
			temp = new TableRowDataHolder[0];
		sortedAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, temp);
	}
	
	//Before every ayncTaskComplete call, assign the tag value to be specific to the asyncTask that got called
	@Override
	public void onTaskComplete(ArrayList<?> result, int tag)
	{
		// Tag 4 comes from buttonCell_playStream and tag 5 from buttonCell_download, both through
		// DownloadTrackListAsyncTask. These branches read list.get(0), so they expect at least one
		// track.
		if(tag == 4) //Streaming
		{
			ArrayList<PMPETrack> list = (ArrayList<PMPETrack>)result;
			
			//The result will contain a set of tracks
			System.out.println(list.get(0).getTrackURL());
			
			AddRecentActivityAsyncTask asyncTask = new AddRecentActivityAsyncTask();
			asyncTask.execute(list.get(0).getBundleId(), list.get(0).getArtist(), list.get(0).getTitle(), "Releases", "Played from " + fragmentName);
			
			Log.i("StreamPlayer", "PLAYING BASE ACTIVITY STREAMING: " + MPService.getInstance().getService().playbackHead());
			Log.i("StreamPlayer", "PLAYING BASE ACTIVITY TRACK: " + MPService.getInstance().getService().getTrack());
			
			//Set the first track and start playing immediately
			MPService.getInstance().getService().setTracks(list, list.get(0));
			
			Intent i = new Intent(appContext, StreamingPlayerService.class);
			// start_sec passes the service's playback head so the stream starts from that
			// position.
			i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getTrackURL() + "&start_sec=" + MPService.getInstance().getService().playbackHead());
			i.setAction("action.PLAY_STREAM");
			// appContext is used because this callback can arrive after the fragment has detached,
			// when getActivity() would be null.
			appContext.startService(i);
		}
		else if(tag == 5) //Downloading
		{
			//Add to the Recent Activity list. The tracks name their release, since the row may no
			//longer be selected.
			PMPETrack first = ((ArrayList<PMPETrack>)result).get(0);
			
			AddRecentActivityAsyncTask asyncTask = new AddRecentActivityAsyncTask();
			asyncTask.execute(first.getBundleId(), first.getArtist(), first.getBundleTitle(), "Playlist", "Downloaded");
			
			ArrayList<PMPETrack> list = (ArrayList<PMPETrack>)result;
			// Once the screen is left, the fragment has no activity; the one MainLayout set stays.
			if(getActivity() != null)
				DownloadManager.getInstance().setMainActivity(getActivity());
			DownloadManager.getInstance().addNewTracks(list);
			DownloadManager.getInstance().startNewDownload();
		}
		else if(tag == 7 || tag == 14) //Is Bundle Flagged || Is Track Flagged
		{
			// The activity can be gone by the time a flag or playlist task finishes, and the toast
			// needs it.
			if(getActivity() != null)
			{
				Toast.makeText(getActivity(), "Added to Flagged", Toast.LENGTH_SHORT).show();
			}
		}
		else if(tag == 9)
		{
			if(getActivity() != null)
			{
				Toast.makeText(getActivity(), "Added to Playlist", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void setMenuObject(Menu menu)
	{
		mainMenu = menu;
	}
	
	@Override
	public void onClick(View v)
	{
		// Switches the list between the recent and A-Z adapters and records which one is shown in
		// sortedFlag.
		if(list != null)
		{
			if(v.equals(recentButton))
			{
				currentAdapter = recentAdapter;
				list.setAdapter(currentAdapter);
				
				sortingBar.setCustomBackgroundImage(TBUtil.getInstance().getThemedImageResource("blue_button_left_active"));
				
				sortedFlag = false;
			}
			else if(v.equals(atozButton))
			{
				currentAdapter = sortedAdapter;
				list.setAdapter(currentAdapter);
				
				sortingBar.setCustomBackgroundImage(TBUtil.getInstance().getThemedImageResource("blue_button_right_active"));
				
				sortedFlag = true;
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean proceed = false;
		
		// The soft keyboard's search action comes with a null event; a hardware Enter key with one.
		if(event != null || actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			// The search runs over recentAdapter whatever tab is shown. It does a case-insensitive
			// substring match, and empty text matches every row.
			if(actionId == EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				//Go through all the data and get the matches according to the text
				ArrayList<TableRowDataHolder> searchResults = new ArrayList<TableRowDataHolder>();
				for(int I=0; I<recentAdapter.getCount(); I++)
				{
					if(recentAdapter.getItem(I).getBundle() != null)
					{
						// Artist is checked before title inside an else-if, so a row that matches
						// both is still added once.
						if(recentAdapter.getItem(I).getBundle().getArtist().toLowerCase().contains(v.getText().toString().toLowerCase()))
						{
							searchResults.add(recentAdapter.getItem(I));
						}
						else if(recentAdapter.getItem(I).getBundle().getTitle().toLowerCase().contains(v.getText().toString().toLowerCase()))
						{
							searchResults.add(recentAdapter.getItem(I));
						}
					}
					else
					{
						if(recentAdapter.getItem(I).getTrack().getArtist().toLowerCase().contains(v.getText().toString().toLowerCase()))
						{
							searchResults.add(recentAdapter.getItem(I));
						}
						else if(recentAdapter.getItem(I).getTrack().getTitle().toLowerCase().contains(v.getText().toString().toLowerCase()))
						{
							searchResults.add(recentAdapter.getItem(I));
						}
					}
				}
				
				TableRowDataHolder[] results = new TableRowDataHolder[searchResults.size()];
				for(int I=0; I<searchResults.size(); I++)
				{
					results[I] = searchResults.get(I);
				}
				
				// The results replace currentAdapter, so the button handlers act on positions in
				// the filtered list.
				currentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, results);
				list.setAdapter(currentAdapter);
				currentAdapter.notifyDataSetChanged();
				
				proceed = true;
			}
		}
		
		return proceed;
	}
	
	@Override
	public void buttonCell_playStream()
	{
		//Before playing a new stream, check if local streaming is playing
		if((MPService.getInstance().getService().isPlaying() || MPService.getInstance().getService().isPaused()))
		{
			MPService.getInstance().getService().processStopStream();
			MPService.getInstance().getService().processStopFile(); //Clear all the info from local file
		}
		
		// Guards against the -1 "nothing selected" value and a stale index after the adapter
		// changed.
		if(currentIndexSelected < currentAdapter.getCount() && currentIndexSelected >= 0)
		{
			//Check either bundle or track
			if(currentAdapter.getItem(currentIndexSelected).getBundle() != null) //Bundle
			{
				PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
				
				// A new stream starts when the stream is not paused, no bundle is loaded or the
				// paused bundle is another one. Otherwise the paused bundle resumes.
				if(!MPService.getInstance().getService().isStreamPaused() || MPService.getInstance().getService().getBundle() == null || !MPService.getInstance().getService().getBundle().getBundleId().equalsIgnoreCase(bundle.getBundleId())) //First time streaming or another bundle
				{
					//Reset the playback if the current bundle has a different artist or a single track is loaded
					if(MPService.getInstance().getService().getBundle() != null && !bundle.getArtist().equals(MPService.getInstance().getService().getBundle().getArtist()) || MPService.getInstance().getService().getTrack() != null)
					{
						MPService.getInstance().getService().resetPlayback();
					}
					
					MPService.getInstance().getService().setBundle(bundle);
					
					String[] params = {"Releases", bundle.getBundleId()};
					
					// The track list comes back through onTaskComplete with tag 4, which starts
					// the actual playback.
					DownloadTrackListAsyncTask downloadTask = new DownloadTrackListAsyncTask(this, 4);
					downloadTask.execute(params);
				}
				else
				{
					if(MPService.getInstance().getService().getBundle().getBundleId().equalsIgnoreCase(bundle.getBundleId())) //Check if the bundle is the same. If the bundle is the same, then resume playback at the proper position
					{
						System.out.println("PLAYING AT: " + MPService.getInstance().getService().playbackHead());
						Intent i = new Intent(getActivity(), StreamingPlayerService.class);
						i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getTrackURL() + "&start_sec=" + MPService.getInstance().getService().playbackHead());
						i.setAction("action.PLAY_STREAM");
						getActivity().startService(i);
						// A resume returns early, so the speaker icon and menu below are not
						// updated for it.
						return;
					}
				}
			}
			else //Track
			{
				PMPETrack track = currentAdapter.getItem(currentIndexSelected).getTrack();
				
				// A paused stream of the same track, matched by id ignoring case, resumes at the
				// playback head instead of restarting.
				if(MPService.getInstance().getService().isStreamPaused() && MPService.getInstance().getService().getTrack().getTrackId().equalsIgnoreCase(track.getTrackId()))
				{
					System.out.println("PLAYING AT: " + MPService.getInstance().getService().playbackHead());
					Intent i = new Intent(getActivity(), StreamingPlayerService.class);
					i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getTrackURL() + "&start_sec=" + MPService.getInstance().getService().playbackHead());
					i.setAction("action.PLAY_STREAM");
					getActivity().startService(i);
					return;
				}
				else
				{
					//Stop playback first
					MPService.getInstance().getService().resetPlayback();
					
					//Start playback
					MPService.getInstance().getService().setTracks(track);
					
					Intent i = new Intent(getActivity(), StreamingPlayerService.class);
					// No start_sec is sent here, so a new track plays from the beginning.
					i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getTrackURL());
					i.setAction("action.PLAY_STREAM");
					getActivity().startService(i); //Start streaming after setting the track object
				
					//Add it to the Recent Activity list
					AddRecentActivityAsyncTask asyncTask = new AddRecentActivityAsyncTask();
					asyncTask.execute(track.getBundleId(), track.getArtist(), track.getTitle(), "Playlist", "Played from " + fragmentName);
				}
			}
			
			// Both paths that start or queue a new stream reach this point and turn on the speaker
			// icon.
			MPService.getInstance().getService().setShouldPlayIconAppear(true); //Only set true here since the sound arrow should appear
			updateSpeakerIcon(true);
			getSherlockActivity().supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public void buttonCell_stopStream()
	{
		Intent i = new Intent(getActivity(), StreamingPlayerService.class);
		i.setAction("action.PAUSE_STREAM");
		getActivity().startService(i);
	}

	@Override
	public void buttonCell_download()
	{
		if(currentIndexSelected != -1)
		{
			if(currentAdapter.getItem(currentIndexSelected).getBundle() != null) //Bundle
			{
				PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
				
				String[] params = {"Releases", bundle.getBundleId()};
				
				// Tag 5 sends the bundle's track list to onTaskComplete, which queues every track
				// in the DownloadManager.
				DownloadTrackListAsyncTask downloadTask = new DownloadTrackListAsyncTask(this, 5);
				downloadTask.execute(params);
			}
			else //Track
			{
				PMPETrack track = currentAdapter.getItem(currentIndexSelected).getTrack();
				
				//Single download
				DownloadManager.getInstance().addNewTrack(track);
				DownloadManager.getInstance().startNewDownload();
				
				//Add to the Recent Activity list
				if(track != null)
				{
					AddRecentActivityAsyncTask asyncTask = new AddRecentActivityAsyncTask();
					asyncTask.execute(track.getBundleId(), track.getArtist(), track.getTitle(), "Playlist", "Downloaded");
				}
			}
			
			Toast.makeText(getSherlockActivity(), R.string.downloadToast, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void buttonCell_trackInfo(BaseFragment fragment)
	{
		(TBUtil.getInstance()).setFragmentID(2);
		// The menu is handed to the new fragment before the options menu is rebuilt for it.
		fragment.setMenuObject(mainMenu);
		
		getSherlockActivity().supportInvalidateOptionsMenu(); //Rebuilds the options menu for the new fragment
		
		if(fragment != null)
		{
			StackManager.getInstance().addToStack(fragment);
		}
	}
	
	@Override
	public void buttonCell_addToLocal()
	{
	}
	
	@Override
	public void buttonCell_playLocalFile()
	{
	}
	
	@Override
	public void buttonCell_playMyLibraryFile()
	{
	}
	
	@Override
	public void buttonCell_flag()
	{
		// This reads currentIndexSelected without a range check, so it relies on a row being
		// selected.
		PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
		PMPETrack track = currentAdapter.getItem(currentIndexSelected).getTrack();
		
		if(bundle != null)
		{
			AddFlagBundleAsyncTask addFlagBundleTask = new AddFlagBundleAsyncTask(this);
			
			String[] params = {bundle.getBundleId(), bundle.getArtist(), bundle.getTitle()};
			addFlagBundleTask.execute(params);
		}
		else if(track != null) //Track. The Track information is available through the currentAdapter object
		{
			AddFlagTrackAsyncTask addFlagTrackTask = new AddFlagTrackAsyncTask(this);
			
			String[] params = {track.getBundleId(), track.getTrackId(), track.getArtist(), track.getTitle()};
			addFlagTrackTask.execute(params);
		}
	}
	
	@Override
	public void buttonCell_addToPlaylist()
	{
		//A bundle row adds the bundle, a single track row its track
		
		PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
		PMPETrack track = currentAdapter.getItem(currentIndexSelected).getTrack();
		
		if(bundle != null)
		{
			AddToPlaylistBundleAsyncTask addToPlaylistTask = new AddToPlaylistBundleAsyncTask(this);
			
			String[] params = {bundle.getBundleId(), bundle.getArtist(), bundle.getTitle()};
			addToPlaylistTask.execute(params);
		}
		else if(track != null)
		{
			AddToPlaylistTrackAsyncTask addToPlaylistTask = new AddToPlaylistTrackAsyncTask(this);
			
			String[] params = {track.getBundleId(), track.getTrackId(), track.getArtist(), track.getTitle(), fragmentName};
			addToPlaylistTask.execute(params);
		}
	}
	
	@Override
	public void buttonCell_unflag()
	{
	}
	
	protected Menu mainMenu;
	
	protected void updateSpeakerIcon(boolean b)
	{
		// The service flag is set before the views are invalidated so the rows read the new state
		// when they redraw.
		MPService.getInstance().getService().setIsStreamGoingToPlay(b); //Without this, the change wouldn't work until the user stops playing and then re-plays
		list.invalidateViews();
	}
	
	//Called by the MPService through the refresh listener
	@Override
	public void refreshListView()
	{
		if(list != null)
		{
			list.invalidateViews();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		boolean scrolling = false;
		switch(scrollState)
		{
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				scrolling = false;
			break;
			
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING: //This is when the scrollview is moving and slowing down
				scrolling = true;
			break;
			
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: //This is when the scrollview is moving due to the user touching the scrollview
				scrolling = true;
			break;
		}
		
		// The adapter is told when scrolling starts and stops, and getAdapter() is only cast when
		// it really is a TableRowDataAdapter.
		if((list.getAdapter()) instanceof TableRowDataAdapter) //Make sure the scrollview has an adapter
		{
			TableRowDataAdapter adapter = (TableRowDataAdapter)list.getAdapter();
			adapter.setScrolling(scrolling);
		}
	}
}
