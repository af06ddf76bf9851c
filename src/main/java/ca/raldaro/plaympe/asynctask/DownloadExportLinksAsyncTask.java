package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;
import android.os.Build;

import ca.raldaro.plaympe.PMPETrack;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Fetches the track's export URLs off the UI thread, then starts the track's download with the
 * first one.
 */
public class DownloadExportLinksAsyncTask extends AsyncTask<String, Void, Vector> {
	private PMPETrack track;
	private DownloadFileAsyncTask download;
	
    public DownloadExportLinksAsyncTask(PMPETrack track, DownloadFileAsyncTask download) {
      this.track = track;
      this.download = download;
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
	    // Every element must be a String or the cast throws.
	    for (int i=0; i<result.size(); i++) {
	    	ret.add((String) result.elementAt(i));
	    }
	    // With no link the download fails at once and reports an empty path.
	    String link = ret.size() > 0 ? ret.get(0) : "";
	    if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB )
	    	download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
	    else
	    	download.execute(link);
	 }
}
