package ca.raldaro.plaympe.asynctask;

import android.os.AsyncTask;

import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;

import java.util.ArrayList;

/**
 * Removes the tracks of the given rows from the playlist, one call per track. The parameters are
 * not used. The listener gets the removed tracks with code 11.
 */
public class RemoveFromPlaylistAsyncTask extends AsyncTask<String, Void, ArrayList<?>> {
	private AsyncTaskCompleteListener<ArrayList<?>> listener;
	private ArrayList<PMPETrack> tracks;
	
    public RemoveFromPlaylistAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener, ArrayList<TableRowDataHolder> rows) {
      this.listener = listener;
      this.tracks = new ArrayList<PMPETrack>();
      for (int x=0; x<rows.size(); x++) {
    	  tracks.add(rows.get(x).getTrack());
      }
    }
	
	@Override
	protected ArrayList<?> doInBackground(String... url) {
		for (int x=0; x<tracks.size(); x++) {
		    try {
			    PlayMPEAPI.getInstance().removeTrackFromPlaylist(tracks.get(x).getBundleId(), tracks.get(x).getTrackId());
			} 
		    catch (APIException e) {
				e.printStackTrace();
			}
		}

	    return tracks;
	}
	
	@Override
	protected void onPostExecute(ArrayList<?> result) {
	    super.onPostExecute(result);

	    listener.onTaskComplete(result, 11);
	 }
}
