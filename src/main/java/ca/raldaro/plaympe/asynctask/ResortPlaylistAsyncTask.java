package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Sends the playlist order to the server. The tracks are taken from the rows when the task is
 * made, because the shown list keeps changing while the task runs. The parameters are not used.
 * The listener gets the tracks in their new order with code 13.
 */
public class ResortPlaylistAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	private Vector<PMPETrack> tracks;
	
    public ResortPlaylistAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener, ArrayList<TableRowDataHolder> rows) {
      this.listener = listener;
      this.tracks = new Vector<PMPETrack>();
      for (int x=0; x<rows.size(); x++) {
    	  tracks.add(rows.get(x).getTrack());
      }
    }
	
	@Override
	protected ArrayList<?> doInBackground(String... url) {
	    try {
		    PlayMPEAPI.getInstance().resortPlaylist(tracks);
		} 
	    catch (APIException e) {
			e.printStackTrace();
		}

	    return new ArrayList<PMPETrack>(tracks);
	}
	
	@Override
	protected void onPostExecute(ArrayList<?> result) {
	    super.onPostExecute(result);

	    listener.onTaskComplete(result, 13);
	 }
}
