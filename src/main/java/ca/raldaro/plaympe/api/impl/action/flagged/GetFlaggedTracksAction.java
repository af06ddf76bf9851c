/*
 * Fetches the tracks of one flagged release, named by the id given at construction, and builds a
 * PMPETrack for each entry of the reply's tracks_list. Per-track fields come from each list entry.
 * Images and bundle and contact details come from the single data.bundle object, so every track in
 * one reply shares them. The tracks are returned in a Vector in reply order. The form body sends
 * the session values, a fixed source, the release id and the OS.
 */
package ca.raldaro.plaympe.api.impl.action.flagged;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.Utils;
import ca.raldaro.plaympe.adapter.JSONAdapterArray;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

import java.util.Vector;

public class GetFlaggedTracksAction extends BaseWebAction implements WebPostAction,
		JSONWebAction {

	private static final String TAG = GetFlaggedTracksAction.class.getName();

	private String releaseId;

	public GetFlaggedTracksAction(ExecutionContext executionContext,
			String releaseId) {
		super(executionContext);
		// The release id is stored as given and sent as release_id; null would be sent as the text
		// "null".
		this.releaseId = releaseId;
	}

	public String getURLPath() {
		return "/mobile/mpe_flagged_doShowRelease.php";
	}

	public Object handleJSONObject(JSONAdapterObject result) throws APIException {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + result);

			int errorCode = result.getInt("errorCode");
			if (errorCode != 0) {
				String errorMessage = result.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}

			JSONAdapterObject dataObject = result.getJSONObject("data");
			// Both tracks_list and the bundle object are read before the loop. A missing bundle
			// therefore fails the call even when the list is empty.
			JSONAdapterArray tracksList = dataObject.getJSONArray("tracks_list");

			Vector tracks = new Vector();
			
			JSONAdapterObject releaseObject = dataObject
			.getJSONObject("bundle");

			// An empty tracks_list returns an empty Vector.
			for (int i = 0; i < tracksList.length(); i++) {
				//Handle each tracks in track list
				JSONAdapterObject trackObject = tracksList
						.getJSONObject(i);
				PMPETrack track = new PMPETrack();
				track.setTrackId(trackObject.getString("track_id"));
				track.setArtist(trackObject.getString("track_artist"));
				track.setTitle(trackObject.getString("track_title"));
				track.setAlbum(trackObject.getString("album"));
				track.setTrackURL(trackObject.getString("track_url"));
				track.setExportURL(trackObject.getString("export_url"));

				//Images
				String smallImageURL = Utils.buildURLWithPath(releaseObject.getString("bundle_image"));
				String largeImageURL = Utils.buildURLWithPath(releaseObject.getString("bundle_image2"));
								
				track.setSmallImageURL(smallImageURL);
				track.setLargeImageURL(largeImageURL);
				
				track.setTrackLabel(trackObject.getString("labels"));
				
				track.setTrackDescription(trackObject.getString("track_desc"));
				track.setDownloadDRM(trackObject.getString("download_drm"));
				track.setExportDRM(trackObject.getString("export_drm"));
				track.setPreviewDRM(trackObject.getString("preview_drm"));
				track.setBurnDRM(trackObject.getString("burn_drm"));
				
				track.setTotalTime(trackObject.getString("total_time"));
				
				
				//bundle info
				track.setBundleId(releaseObject.getString("bundle_id"));
				track.setEncUser(releaseObject.getString("enc_user"));
				track.setEncBundle(releaseObject.getString("enc_bundle"));
				track.setArtistWebsite(releaseObject.getString("artistwebsite"));
				track.setLabelWebsite(releaseObject.getString("labelwebsite"));
				track.setGeneralInfo(releaseObject.getString("generalinfo"));
				track.setContactName(releaseObject.getString("contactname"));
				track.setContactEmail(releaseObject.getString("contactemail"));
				track.setContactPhone(releaseObject.getString("contactphone"));
				track.setAlbumInfo(releaseObject.getString("albuminfo"));

				// Unlike bundle_id above, bundle_title and track_sn are read from each track
				// entry.
				track.setBundleTitle(trackObject.getString("bundle_title"));
				track.setTrackSN(trackObject.getString("track_sn"));
					
				// An exception on any track aborts the whole call and is wrapped below, so no
				// partial list is returned.
				tracks.addElement(track);
			}
				
			return tracks;
		} catch (APIException apiE) {
			throw apiE;
		} catch (Exception e) {
			// The message of the wrapped APIException is the original exception's toString().
			throw new APIException(e.toString());
		}
	}

	/**
	 * Returns the post payload
	 * 
	 * @return - the POST payload
	 */
	public String getRequestPayload() {
		String sessionId = context.getSessionId();
		String sessionPass = context.getSessionPassword();
		String OS = context.getOS();

		StringBuffer params = new StringBuffer();
		params.append("sess_id=").append(sessionId).append("&");
		params.append("sess_pass=").append(sessionPass).append("&");
		params.append("source=").append("Flagged").append("&");
		// The release id is appended unencoded.
		params.append("release_id=").append(releaseId).append("&");
		params.append("app=").append(OS);


		return params.toString();
	}


	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

}
