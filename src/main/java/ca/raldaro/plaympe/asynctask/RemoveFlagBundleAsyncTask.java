package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;

/**
 * Unflags a bundle on a background thread. It expects url = {bundle id}.
 */
public class RemoveFlagBundleAsyncTask extends AsyncTask<String, Void, String> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	
    public RemoveFlagBundleAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener) {
      this.listener = listener;
    }
	
	@Override
	protected String doInBackground(String... url) {
	    try {
		    PlayMPEAPI.getInstance().removeBundleFromFlagged(url[0]);
		} 
	    catch (APIException e) {
			e.printStackTrace();
			// A failed unflag is not handed on as done.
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
	    
	    // Code 12 makes the flagged list reload.
	    listener.onTaskComplete(ret, 12);
	 }
}
