package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.PMPETrack;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Fetches the track's export URLs off the UI thread.
 */
public class DownloadExportLinksAsyncTask extends AsyncTask<String, Void, Vector> {
	private PMPETrack track;
	
    public DownloadExportLinksAsyncTask(PMPETrack track) {
      this.track = track;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected Vector doInBackground(String... url) {
		Vector urls = track.getExportURLs();
		
		return urls;
	}
	
	@Override
	protected void onPostExecute(Vector result) {
	    super.onPostExecute(result);
	    ArrayList<String> ret = new ArrayList<String>();
	    // Every element must be a String or the cast throws. The list built here is never passed
	    // on.
	    for (int i=0; i<result.size(); i++) {
	    	ret.add((String) result.elementAt(i));
	    }
	 }
}
