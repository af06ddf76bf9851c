package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Loads the tracks of one release. It expects url = {source, bundle id} and reports with the code
 * given to the constructor. The listeners start with the first track, so an empty result (also
 * the result of an error) is not handed on.
 */
public class DownloadTrackListAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	private int tag;
	
    public DownloadTrackListAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener, int tag) {
      this.listener = listener;
      this.tag = tag;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<?> doInBackground(String... url) {
		Vector<PMPETrack> webTracks = new Vector<PMPETrack>();
	    try {
	    	webTracks = PlayMPEAPI.getInstance().getTracks(url[0], url[1]);
		} 
	    catch (APIException e) {
			e.printStackTrace();
		}

		ArrayList<PMPETrack> tracks = new ArrayList<PMPETrack>();
		for (int x=0; x<webTracks.size(); x++) {
			tracks.add(webTracks.get(x));
		}
		
		return tracks;
	}
	
	@Override
	protected void onPostExecute(ArrayList<?> result) {
	    super.onPostExecute(result);

	    if (result.size() > 0) {
	    	listener.onTaskComplete(result, tag);
	    }
	 }
}
