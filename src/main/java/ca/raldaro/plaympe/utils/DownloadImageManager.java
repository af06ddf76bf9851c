/*
 * Queues table rows whose images must be fetched and starts one DownloadImageAsyncTask per row,
 * never more at once than maxSimultaneousDownloads allows. A row leaves pendingDownloadTracks for
 * currentDownloadingTracks when its task starts, and the task gets the bundle image URL or the
 * track's large image URL. Each completion redraws the list row at keptIndex, or the whole adapter
 * when there is no list view, lowers the running count and starts the next pending row.
 * setAdapater must come before any completion, since onDownloadComplete uses adapter without a
 * null check; every method synchronizes on the one shared instance.
 */
package ca.raldaro.plaympe.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ListView;

import ca.raldaro.plaympe.asynctask.DownloadImageAsyncTask;
import ca.raldaro.plaympe.customcomponents.TableRowDataAdapter;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;

import java.util.ArrayList;

public class DownloadImageManager implements DownloadCompleteListener {

	/**
	 * Lazily created in getInstance and then shared by all callers.
	 */
	private static DownloadImageManager INSTANCE;
	private Activity mainActivity;
	/**
	 * With the limit at 1, startNewDownload launches a single task and each completion launches
	 * the next, so rows finish in queue order.
	 */
	private int maxSimultaneousDownloads =1;
	private int currentNumberOfDownloads = 0;
	private TableRowDataAdapter adapter;
	private ListView listview;
	/**
	 * Adapter position of the next row to redraw; it goes up by one on each completion, which
	 * relies on rows finishing in the order they were queued.
	 */
	private int keptIndex;
	private ArrayList<TableRowDataHolder> pendingDownloadTracks = new ArrayList<TableRowDataHolder>();
	private ArrayList<TableRowDataHolder> currentDownloadingTracks = new ArrayList<TableRowDataHolder>();
	
	/**
	 * Snapshot of the adapter's rows, searched for the entry that matches a pending row so the
	 * task can also update it.
	 */
	private TableRowDataHolder[] sortedData;
	
	/**
	 * Holds only the most recently started task, so cancelTask can cancel only that one.
	 */
	private DownloadImageAsyncTask task;
	public static synchronized DownloadImageManager getInstance() {
		if ( INSTANCE == null ) {
			INSTANCE = new DownloadImageManager();
		}
		return INSTANCE;
	}
	
	/**
	 * Empties both queues but leaves currentNumberOfDownloads alone, so a task still running will
	 * still decrement the count when it finishes.
	 */
	public synchronized void setAdapater(TableRowDataAdapter adapter, ListView listview) {
		// Clear what we have before
		pendingDownloadTracks.clear();
		currentDownloadingTracks.clear();
		this.adapter = adapter;
		this.listview = listview;
	}
	
	public synchronized void setMainActivity(Activity main) {
		mainActivity = main;
	}
	
	/**
	 * A null adapter gives an empty array, so no pending row finds a sorted match and each task
	 * gets a null sorted row.
	 */
	public synchronized void setSortedData(TableRowDataAdapter adp) {
		if ( adp == null ) sortedData = new TableRowDataHolder[0];
		else {
			sortedData = new TableRowDataHolder[adp.getCount()];
			for ( int i =0; i < adp.getCount(); i++ ) {
				sortedData[i] = adp.getItem(i);
			}
		}
	}
	
	/**
	 * Only queues the row; nothing downloads until startNewDownload runs.
	 */
	public synchronized void addTrack(TableRowDataHolder row) {
		pendingDownloadTracks.add(row);
	}
	
	
	/**
	 * Queues adapter rows from index to the end, so a 30-row adapter with index 20 adds rows 20 to
	 * 29. A chain is started only when the queue was empty, because a non-empty queue means a
	 * chain is already feeding itself through onDownloadComplete.
	 */
	public synchronized void addNewTracks(TableRowDataAdapter adp, int index) {
		boolean queueWasEmpty = false;
		if ( pendingDownloadTracks.size() == 0)
			queueWasEmpty = true;
		for ( int i = index; i < adp.getCount(); i++ ) {
			pendingDownloadTracks.add(adp.getItem(i));
		}
		
		if ( queueWasEmpty ) {
			// A row of this list still downloading (setAdapater and cancelTask empty
			// currentDownloadingTracks) redraws itself when done and so moves keptIndex on to index.
			if ( currentNumberOfDownloads == 0 || currentDownloadingTracks.size() == 0 )
				keptIndex = index;
			startNewDownload();
		}
	}
	
	/**
	 * Queues every row and points keptIndex at the first one, but starts no download.
	 */
	public synchronized void addNewTracks(TableRowDataAdapter adp) {
		for ( int i = 0; i < adp.getCount(); i++ ) {
			pendingDownloadTracks.add(adp.getItem(i));
		}
		keptIndex = 0;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void startNewDownload() {
		// Removing the started row and stepping i back keeps the loop on the next row. With a
		// limit of 1, the first pending row starts, the count becomes 1, and every later pass
		// skips the rest.
		for ( int i = 0; i < pendingDownloadTracks.size(); i++ ) {
			if ( maxSimultaneousDownloads > currentNumberOfDownloads ) {
		
				TableRowDataHolder sortedRow = null;
				if ( sortedData != null ) {
					for ( int j =0; j < sortedData.length; j++ ) {
						// Bundles are matched by bundle id and plain tracks by track id, both
						// ignoring case; sortedRow stays null when no sorted row matches.
						if ( pendingDownloadTracks.get(i).getBundle() != null ) {
							
							if ( sortedData[j].getBundle() != null && pendingDownloadTracks.get(i).getBundle().getBundleId().equalsIgnoreCase(sortedData[j].getBundle().getBundleId())){	
								sortedRow = sortedData[j];
								System.out.println("Found sorted Data!!");
								break;
							}
						} else {
							if (sortedData[j].getTrack() != null && pendingDownloadTracks.get(i).getTrack().getTrackId().equalsIgnoreCase(sortedData[j].getTrack().getTrackId())){
								sortedRow = sortedData[j];
								break;
							}
						}
					}
				}
				task = new DownloadImageAsyncTask(this, pendingDownloadTracks.get(i),sortedRow);
				
				if ( pendingDownloadTracks.get(i).getBundle() != null ) {
					// Above Honeycomb the thread pool executor is named so the task does not wait
					// on the default serial executor that other AsyncTasks share.
					if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB )
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingDownloadTracks.get(i).getBundle().getImageURL());
					else
						task.execute(pendingDownloadTracks.get(i).getBundle().getImageURL());
				} else {
					if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB )
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingDownloadTracks.get(i).getTrack().getLargeImageURL());
						else
							task.execute(pendingDownloadTracks.get(i).getTrack().getLargeImageURL());
				}
				// Move the object into current d/l track
				currentDownloadingTracks.add(pendingDownloadTracks.remove(i));
				System.out.println("PENDINGDOWNLOAD SIZE:" + pendingDownloadTracks.size());
				i--;
				currentNumberOfDownloads++;
				
				
			}
		}
	}
	/**
	 * The tag and path are ignored. The child view is found by screen offset, for example
	 * keptIndex 12 with first visible position 10 gives child 2, and getView rebinds that view in
	 * place.
	 */
	@Override
	public synchronized void onDownloadComplete(String tag, String filePath) {
		
		if ( listview == null ) {
			adapter.notifyDataSetChanged();
		} else {
			View v = listview.getChildAt(keptIndex -
			        listview.getFirstVisiblePosition());
			adapter.getView(keptIndex, v, listview);
			keptIndex++;
		}
	
		currentNumberOfDownloads--;
		
		startNewDownload();
	}
	
	/**
	 * Resets the count and both queues but not keptIndex, so a later addNewTracks call with an
	 * empty queue sets it again.
	 */
	public synchronized void cancelTask() {
		if ( task != null ) {
			task.cancel(true);
		}
		currentNumberOfDownloads = 0;
		pendingDownloadTracks.clear();
		currentDownloadingTracks.clear();
		
	
	}
}
