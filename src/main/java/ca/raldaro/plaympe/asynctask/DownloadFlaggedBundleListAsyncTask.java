/*
 * Fetches the user's flagged bundles off the UI thread and passes them to the listener as an
 * ArrayList with the code 8. If the API call fails, the error is printed and the initial empty
 * Vector is copied instead. The listener is still called, with an empty list.
 */
package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

public class DownloadFlaggedBundleListAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	
    public DownloadFlaggedBundleListAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener) {
      this.listener = listener;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<?> doInBackground(String... url) {
		Vector<PMPEBundle> webBundles = new Vector<PMPEBundle>();
	    try {
			webBundles = PlayMPEAPI.getInstance().getFlagged();
		} 
	    catch (APIException e) {
			e.printStackTrace();
		}
	    
	    ArrayList<PMPEBundle> bundles = new ArrayList<PMPEBundle>();
	    for (int x=0; x<webBundles.size(); x++) {
	    	bundles.add(webBundles.get(x));
	    }
	    
	    return bundles;
	}
	
	@Override
	protected void onPostExecute(ArrayList<?> result) {
	    super.onPostExecute(result);

	    listener.onTaskComplete(result, 8);
	 }

}
