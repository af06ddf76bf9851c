/*
 * Lists flagged bundles and acts on the selected one. onCreateView wires the view and starts a
 * background load whose result returns through onTaskComplete, where setupData binds the rows and
 * hands them to the shared image download manager. The button cell can unflag the selected bundle,
 * add it to a playlist or open its info in place of this fragment, and a tag-12 result clears the
 * selection and loads the list again. The running load and the image downloads are cancelled when
 * the view is destroyed.
 */
package ca.raldaro.plaympe;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ca.raldaro.plaympe.asynctask.AddToPlaylistBundleAsyncTask;
import ca.raldaro.plaympe.asynctask.DownloadFlaggedBundleListAsyncTask;
import ca.raldaro.plaympe.asynctask.RemoveFlagBundleAsyncTask;
import ca.raldaro.plaympe.customcomponents.SortingBar;
import ca.raldaro.plaympe.customcomponents.TableRowDataAdapter;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;
import ca.raldaro.plaympe.utils.DownloadImageManager;
import ca.raldaro.plaympe.utils.TBUtil;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

public class FlaggedFragment extends BaseFragment
{	
	/**
	 * Kept so onDestroyView can cancel the latest list load; it is replaced on each reload.
	 */
	private DownloadFlaggedBundleListAsyncTask task;
	
	public FlaggedFragment(ActionBar action)
	{
		super(action);
		fragmentName = "Flagged";
	}
	
	/** The framework makes the fragment again with this when it restores the activity's state. */
	public FlaggedFragment()
	{
		this(null);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		View V = super.onCreateView(inflater, container, savedInstanceState, R.layout.flaggedfragment);

		actionBar.setTitle("Flagged");
		buttonCell.setupFlaggedView();
		// A new view has no row selected and its button cell hidden.
		currentIndexSelected = -1;

		progressBar = (ProgressBar) V.findViewById(R.id.progress);
		
		sortingBar = (SortingBar) V.findViewById(R.id.sortingBar);
		
		// The sorting bar may be absent from the layout, so its buttons are only looked up and
		// wired when it is found.
		if (sortingBar != null)
		{		
			recentButton = (Button) sortingBar.findViewById(R.id.recentButton);
			atozButton = (Button) sortingBar.findViewById(R.id.atozButton);
			
			recentButton.setOnClickListener(this); 
			atozButton.setOnClickListener(this);
		}
		
		LinearLayout ll = (LinearLayout)V.findViewById(R.id.superView);
		ll.setBackgroundResource(TBUtil.getInstance().getMainBackground());
		
		task = new DownloadFlaggedBundleListAsyncTask(this);
		task.execute();
		
		// Records this screen under savedFragment in shared preferences.
		TBUtil.getInstance().setSharedPreferenceInt("savedFragment", R.id.flagged);
		return V;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// The list is loaded with the view, so it is cancelled with it too (a fragment made again
		// from saved state may lose its view without ever starting).
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
		{
			// Only a RUNNING task is cancelled, with interruption; a pending or finished one is
			// left as is, while image downloads are stopped in any case.
			task.cancel(true);
		}
		
		DownloadImageManager.getInstance().cancelTask();
		
		System.out.println("ONSTOPFLAGGED");
	}

	private void setupData(ArrayList<PMPEBundle> bundles)
	{
		// Runs from onTaskComplete, so it finds the list through the current view rather than in
		// onCreateView.
		list = (ListView)getView().findViewById(R.id.dataTable);
		list.setDivider(getResources().getDrawable(TBUtil.getInstance().getListViewDivider()));
		
		// Each bundle becomes a row showing its artist and title; the list starts on
		// recentAdapter, keeping the order the bundles arrived in.
		TableRowDataHolder[] recentData = new TableRowDataHolder[bundles.size()];
		TableRowDataHolder[] sortedData = new TableRowDataHolder[bundles.size()];
		
		for (int i = 0; i < bundles.size(); i++)
		{
			recentData[i] = new TableRowDataHolder(null, bundles.get(i).getArtist(), bundles.get(i).getTitle(), bundles.get(i), null);
			sortedData[i] = new TableRowDataHolder(null, bundles.get(i).getArtist(), bundles.get(i).getTitle(), bundles.get(i), null);
		}
		
		sortAtoZ(sortedData);
		
		recentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, recentData);
		currentAdapter = recentAdapter;
		
		list.setAdapter(currentAdapter);
		list.setOnItemClickListener(this);
		list.setItemsCanFocus(false);
		// Single choice keeps at most one row selected at a time.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		list.setOnScrollListener(this);
		list.setRecyclerListener(currentAdapter);
		
		// The spinner is hidden once data is bound; the image manager then gets the adapter and
		// list, then the rows, and only then starts downloading.
		progressBar.setVisibility(View.GONE);
		
		DownloadImageManager.getInstance().setAdapater(currentAdapter, list);
		DownloadImageManager.getInstance().addNewTracks(currentAdapter);
		DownloadImageManager.getInstance().setSortedData(sortedAdapter);
		DownloadImageManager.getInstance().startNewDownload();
	}
	
	public void onTaskComplete(ArrayList<?> result, int tag)
	{
		// The parent's handling runs first. Tag 8 carries the bundle list; tag 12 shows a toast,
		// clears the selection, hides the button cell and starts a fresh load stored in task.
		super.onTaskComplete(result, tag);
		//setup data
		//download
		if (tag == 8)
		{
			setupData((ArrayList<PMPEBundle>) result);
		}
		else if (tag == 12)
		{
			Toast.makeText(getActivity(), "Unflagged", Toast.LENGTH_SHORT).show();
			currentIndexSelected = -1;
			buttonCell.setVisibility(View.GONE);
			task = new DownloadFlaggedBundleListAsyncTask(this);
			task.execute();
		}
	}
	
	@Override
	public void buttonCell_unflag()
	{
		// Does nothing unless a row within the adapter's range is selected; otherwise that
		// bundle's id goes to the unflag task.
		if (currentIndexSelected >= 0 && currentIndexSelected < currentAdapter.getCount())
		{
			PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
			RemoveFlagBundleAsyncTask task = new RemoveFlagBundleAsyncTask(this);
			task.execute(bundle.getBundleId());
		}
	}
	
	@Override
	public void buttonCell_addToPlaylist()
	{
		PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
		AddToPlaylistBundleAsyncTask task = new AddToPlaylistBundleAsyncTask(this);
		// The task gets the bundle's id, artist and title in that order.
		task.execute(bundle.getBundleId(), bundle.getArtist(), bundle.getTitle());
	}
	
	@Override
	public void buttonCell_trackInfo(BaseFragment fragment)
	{
		PMPEBundle bundle = currentAdapter.getItem(currentIndexSelected).getBundle();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The info fragment gets the bundle with no track and Flagged as its parent constant; the
		// parent's handler then receives that new fragment.
		TrackInfoFragment trackInfo = new TrackInfoFragment(actionBar, bundle, null, "Flagged");
		fragmentTransaction.replace(R.id.container1, trackInfo);
		fragmentTransaction.commit();
		super.buttonCell_trackInfo(trackInfo);
	}
}
