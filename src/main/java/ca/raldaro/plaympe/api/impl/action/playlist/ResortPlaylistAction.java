/*
 * Sends the new order of a playlist's tracks to the server as a form-encoded POST and reads the
 * JSON reply. getURLPath, getContentType and getRequestPayload describe the request, and
 * handleJSONObject turns the reply into a result. The track Vector given to the constructor is
 * read only when the payload is built, so its order at that moment is the order sent.
 */
package ca.raldaro.plaympe.api.impl.action.playlist;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

import java.util.Vector;

public class ResortPlaylistAction extends BaseWebAction implements WebPostAction, JSONWebAction {
	private static final String TAG = ResortPlaylistAction.class.getName();
	
	/**
	 * Each element must be a PMPETrack, and its index in the Vector becomes the position sent for
	 * it.
	 */
	private Vector tracks;
	
	public ResortPlaylistAction (ExecutionContext context, Vector tracks) {
		super(context);
		this.tracks = tracks;
	}
	
	public String getURLPath() {
		return "/mobile/mpe_playlist_resort.php";
	}	
	
	/**
	 * A zero errorCode gives a Boolean true result. Any other code becomes an APIException
	 * carrying the server's code and message. Any other failure, such as a missing key, is wrapped
	 * in an APIException with the exception's text.
	 */
	public Object handleJSONObject(JSONAdapterObject response) throws APIException {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: "+response);
			
			//obtain the error code from the response
			int errorCode = response.getInt("errorCode");
			
			if (errorCode != 0) {
				//obtain the error message from the json object
				String errorMessage = response.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}
			else {
				return new Boolean(true);
			}
		}
		catch (APIException ape) {
			// Rethrown as is so the generic catch below does not wrap the server's error a second
			// time.
			throw ape;
		}
		catch (Exception e) {
			throw new APIException(e.toString());
		}
	}

	public String getRequestPayload() {
		String sessionId = context.getSessionId();
		String sessionPassword = context.getSessionPassword();
		String os = context.getOS();
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("sess_id=").append(sessionId).append("&");
		buffer.append("sess_pass=").append(sessionPassword).append("&");
		buffer.append("source=").append("Playlist").append("&");
		// For track 11 and track 12 of bundle 5, in that order, this adds
		// resort_list=5:11:0,5:12:1. An empty Vector sends an empty list.
		buffer.append("resort_list=").append(encodeSortedTracks()).append("&");
		buffer.append("app=").append(os);

		return buffer.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}
	
	private String encodeSortedTracks() {
		StringBuffer buffer = new StringBuffer();
		
		for (int i=0; i<tracks.size(); i+=1) {
			PMPETrack track = (PMPETrack)tracks.elementAt(i);
			
			if (i>0) {
				buffer.append(",");
			}
			
			buffer.append(track.getBundleId()).append(":").append(track.getTrackId()).append(":").append(i);
		}
		
		PMPELogger.getInstance().info(TAG, "Sorted: "+buffer.toString());
		
		return buffer.toString();
	}
}
