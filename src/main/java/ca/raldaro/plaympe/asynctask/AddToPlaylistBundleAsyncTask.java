package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Adds a whole bundle to the user's playlist off the UI thread and reports success to the
 * listener. doInBackground takes the bundle id, artist, title and an optional source.
 * onPostExecute passes the bundle id in a one-element list with the code 9, the same code the
 * track variant uses.
 */
public class AddToPlaylistBundleAsyncTask extends AsyncTask<String, Void, String> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	
    public AddToPlaylistBundleAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener) {
      this.listener = listener;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected String doInBackground(String... url) {
	    try {
	    	Hashtable params = new Hashtable();
	        params.put("bundle_id", url[0]);
	        params.put("bundle_artist", url[1]);
	        params.put("bundle_title", url[2]);
	        params.put("action", "Added%20to%20Playlist");
	        
	        // The source is sent only when exactly four strings are given; any other count leaves
	        // it out.
	        if (url.length == 4) {
		        params.put("source", url[3]);
	        }
	        
		    // The API's return value is only printed.
		    System.out.println("PLAYLISTADD: " + PlayMPEAPI.getInstance().addBundleToPlaylist(params));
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
