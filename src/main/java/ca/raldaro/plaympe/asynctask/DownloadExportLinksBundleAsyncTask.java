package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.PMPEBundle;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Fetches the bundle's export links off the UI thread, then stores them back on the bundle.
 */
public class DownloadExportLinksBundleAsyncTask extends AsyncTask<String, Void, Vector> {
	private PMPEBundle bundle;
	
    public DownloadExportLinksBundleAsyncTask(PMPEBundle bundle) {
      this.bundle = bundle;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected Vector doInBackground(String... url) {
		Vector urls = bundle.getExportLinks();
		
		return urls;
	}
	
	@Override
	protected void onPostExecute(Vector result) {
	    super.onPostExecute(result);
	    ArrayList<String> ret = new ArrayList<String>();
	    // Every element must be a String or the cast throws ClassCastException on the UI thread. A
	    // failed fetch gives null, which leaves the bundle's links unset.
	    for (int i=0; result != null && i<result.size(); i++) {
	    	ret.add((String) result.elementAt(i));
	    }
	    bundle.setExportLinks(result);
	 }
}
