package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;

/**
 * Logs out on a background thread and reports code 17. The session is dropped locally even when
 * the server call fails, so the login screen asks for credentials again.
 */
public class LogoutAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	
    public LogoutAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener) {
      this.listener = listener;
    }
	
	@Override
	protected ArrayList<?> doInBackground(String... url) {
	    try {
		    PlayMPEAPI.getInstance().logout();
		} 
	    catch (APIException e) {
			e.printStackTrace();
		}
	    
	    // A fresh context has an empty session id and password.
	    PlayMPEAPI.getInstance().setExecutionContext(new ExecutionContext());

	    return new ArrayList<String>();
	}
	
	@Override
	protected void onPostExecute(ArrayList<?> result) {
	    super.onPostExecute(result);

	    listener.onTaskComplete(result, 17);
	 }
}
