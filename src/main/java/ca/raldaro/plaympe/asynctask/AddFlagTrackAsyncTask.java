/*
 * Flags a single track on the server off the UI thread and, on success, reports back to the
 * listener. doInBackground expects the bundle id, track id, artist and title in that order.
 * onPostExecute passes a one-element list with the code 14, and only when the call succeeded.
 */
package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Hashtable;

public class AddFlagTrackAsyncTask extends AsyncTask<String, Void, String> {
		private AsyncTaskCompleteListener<ArrayList<?>> listener;
		
	    public AddFlagTrackAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener) {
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
		        params.put("action", "Added%20to%20Flagged");
		        
		        PlayMPEAPI.getInstance().addTrackToFlagged(params);
			} 
		    catch (APIException e) {
				e.printStackTrace();
				// A failed flag is not handed on as done.
				return null;
			}

		    // The listener receives the bundle id, not the track id.
		    return url[0];
		}
		
		@Override
		protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		    if (result == null)
		    	return;
		    ArrayList<String> ret = new ArrayList<String>();
		    ret.add(result);
		    listener.onTaskComplete(ret, 14);
		 }
}
