package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Loads one page of releases matching a keyword. It expects url = {label id, keyword, page
 * number}. The listener gets code 15 for a fresh list, or code 16 when the page is appended. On
 * error the list is empty.
 */
public class SearchBundleListAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	private boolean append;
	
    public SearchBundleListAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener, boolean append) {
      this.listener = listener;
      this.append = append;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<?> doInBackground(String... url) {
		// Starts empty, so a failed search still hands the listener an empty list and never null.
		Vector<PMPEBundle> webBundles = new Vector<PMPEBundle>();
	    try {
			// url[2] must be a decimal page number, since Integer.parseInt throws
			// NumberFormatException on anything else.
			webBundles = PlayMPEAPI.getInstance().getBundleSearch("Releases", url[0], url[1], Integer.parseInt(url[2]));
		} 
	    catch (APIException e) {
			e.printStackTrace();
		}
	    
	    // Copied into an ArrayList because that is the type the listener takes.
	    ArrayList<PMPEBundle> bundles = new ArrayList<PMPEBundle>();
	    for (int x=0; x<webBundles.size(); x++) {
	    	bundles.add(webBundles.get(x));
	    }
	    
	    return bundles;
	}
	
	@Override
	protected void onPostExecute(ArrayList<?> result) {
	    super.onPostExecute(result);

	    // 16 tells the listener to add this page below the rows it has, and 15 tells it to replace
	    // them.
	    listener.onTaskComplete(result, append ? 16 : 15);
	 }
}
