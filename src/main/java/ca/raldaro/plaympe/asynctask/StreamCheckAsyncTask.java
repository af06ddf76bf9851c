package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Checks that a stream URL answers before playback starts. It expects url = {stream URL}. The
 * result is true when the server answers with a status below 400, and false when it answers with
 * an error or cannot be reached. The listener gets the same value with code 2.
 */
public class StreamCheckAsyncTask extends AsyncTask<String, Void, Boolean> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	
    public StreamCheckAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener) {
      this.listener = listener;
    }
	
	@Override
	protected Boolean doInBackground(String... url) {
		// Stays false when opening the connection or reading the status throws, so a bad URL and a
		// dead server look the same.
		boolean reachable = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url[0]).openConnection();
			// Only the status line is read; disconnecting drops the stream body.
			reachable = connection.getResponseCode() < 400;
			connection.disconnect();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return Boolean.valueOf(reachable);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
	    super.onPostExecute(result);

	    // Wrapped as a one-element list because the listener takes an ArrayList, so the caller
	    // reads element 0.
	    ArrayList<Boolean> ret = new ArrayList<Boolean>();
	    ret.add(result);
	    listener.onTaskComplete(ret, 2);
	 }
}
