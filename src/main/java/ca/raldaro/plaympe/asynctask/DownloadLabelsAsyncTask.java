package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.PMPERecordLabel;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Loads the record labels of the releases and hands them to the listener with code 1. The
 * parameters are not used. On error the list is empty.
 */
public class DownloadLabelsAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	
    public DownloadLabelsAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener) {
      this.listener = listener;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<?> doInBackground(String... url) {
		Vector<PMPERecordLabel> webLabels = new Vector<PMPERecordLabel>();
	    try {
	    	webLabels = PlayMPEAPI.getInstance().getRecordLabels("Releases");
		} 
	    catch (APIException e) {
			e.printStackTrace();
		}
	    
	    ArrayList<PMPERecordLabel> labels = new ArrayList<PMPERecordLabel>();
	    for (int x=0; x<webLabels.size(); x++) {
	    	labels.add(webLabels.get(x));
	    }
	    
	    return labels;
	}
	
	@Override
	protected void onPostExecute(ArrayList<?> result) {
	    super.onPostExecute(result);

	    listener.onTaskComplete(result, 1);
	 }
}
