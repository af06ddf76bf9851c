package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Loads one page of releases. It expects url = {label id, page number}. The listener gets code 3
 * for a fresh list, or code 6 when the page is appended to the list already shown. On error the
 * list is empty.
 */
public class DownloadBundleListAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	private boolean append;
	
    public DownloadBundleListAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener, boolean append) {
      this.listener = listener;
      this.append = append;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<?> doInBackground(String... url) {
		Vector<PMPEBundle> webBundles = new Vector<PMPEBundle>();
	    try {
			webBundles = PlayMPEAPI.getInstance().getBundle("Releases", url[0], Integer.parseInt(url[1]));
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

	    listener.onTaskComplete(result, append ? 6 : 3);
	 }
}
