package ca.raldaro.plaympe.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

/**
 * Logs in on a background thread. It expects url = {username, password}. On success the API keeps
 * the session in its execution context and the listener gets "Success"; on failure it gets
 * "Failed: " followed by the server's description, which may hold HTML.
 */
public class LoginAsyncTask extends AsyncTask<String, Void, String> {
	private AsyncTaskCompleteListener<String> listener;
	
    public LoginAsyncTask(Context context, AsyncTaskCompleteListener<String> listener) {
      this.listener = listener;
    }
	
	@Override
	protected String doInBackground(String... url) {
		String result = "Success";
	    try {
		    PlayMPEAPI.getInstance().login(url[0], url[1]);
		} 
	    catch (APIException e) {
	    	// A refused login arrives as a LoginException, which is an APIException whose message
	    	// is the server's error description. The 8-character prefix is cut off by the listener.
			e.printStackTrace();
			result = "Failed: " + e.getMessage();
		}

	    return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);

	    // The login screen runs only this task, so the tag is not checked there.
	    listener.onTaskComplete(result, 0);
	 }
}
