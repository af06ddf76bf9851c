package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Adds one track to the user's playlist off the UI thread and reports success to the listener.
 * doInBackground needs five strings: bundle id, track id, artist, title and source. onPostExecute
 * passes the bundle id in a one-element list with the code 9, the same code the bundle variant
 * uses.
 */
public class AddToPlaylistTrackAsyncTask extends AsyncTask<String, Void, String> {
		private AsyncTaskCompleteListener<ArrayList<?>> listener;
		
	    public AddToPlaylistTrackAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener) {
	      this.listener = listener;
	    }
		
		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(String... url) {
		    try {
		    	Hashtable params = new Hashtable();
		    	
		        params.put("bundle_id", url[0]);
		        params.put("track_id", url[1]);
		        params.put("bundle_artist", url[2]);
		        params.put("bundle_title", url[3]);
		        params.put("action", "Added%20to%20Playlist");
		        // Unlike the bundle task, the source is required here. Fewer than five strings end
		        // the task with an ArrayIndexOutOfBoundsException, which the APIException catch
		        // does not handle.
		        params.put("source", url[4]);
		        
		        PlayMPEAPI.getInstance().addTrackToPlaylist(params);
			} 
		    catch (APIException e) {
				e.printStackTrace();
				// A failed add is not handed on as done.
				return null;
			}
		    return url[0];
		}
		
		@Override
		protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		    if (result == null)
		    	return;
		    ArrayList<String> ret = new ArrayList<String>();
		    ret.add(result);
		    listener.onTaskComplete(ret, 9);
		    	
		 }
}
