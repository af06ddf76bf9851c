/*
 * Records a recent-activity entry on the server off the UI thread from five strings: bundle id,
 * artist, title, source and action. No listener is notified. A failed call is only printed, and
 * the bundle id is returned either way.
 */
package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.Hashtable;

public class AddRecentActivityAsyncTask extends AsyncTask<String, Void, String> {
	
	@SuppressWarnings("unchecked")
	@Override
	protected String doInBackground(String... url) {
	    try {
	    	Hashtable params = new Hashtable();
	        params.put("bundle_id", url[0]);
	        params.put("bundle_artist", url[1]);
	        params.put("bundle_title", url[2]);
	        params.put("source", url[3]);
	        params.put("action", url[4]);
		    PlayMPEAPI.getInstance().addRecentActivity(params);
		} 
	    catch (APIException e) {
			e.printStackTrace();
		}

	    return url[0];
	}
	
}
