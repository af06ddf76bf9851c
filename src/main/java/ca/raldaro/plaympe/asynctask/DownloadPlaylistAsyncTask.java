/*
 * Fetches the user's playlist tracks off the UI thread and passes them to the listener as an
 * ArrayList with the code 10. The tracks are copied one by one from the API's Vector in the same
 * order.
 */
package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

public class DownloadPlaylistAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	
    public DownloadPlaylistAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener) {
      this.listener = listener;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<?> doInBackground(String... url) {
		// Stays empty when the API call fails, so the listener then gets an empty list rather than
		// no call.
		Vector<PMPETrack> webTracks = new Vector<PMPETrack>();
	    try {
	    	webTracks = PlayMPEAPI.getInstance().getPlaylist();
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

	    listener.onTaskComplete(result, 10);
	 }
}
