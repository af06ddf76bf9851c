/*
 * Asks the server to flag a single track and reports success by whether the reply returns a bundle
 * title. Its form body matches the bundle-flagging request but adds track_id and targets a
 * track-specific path. The caller's table and the context's session values are read only when
 * getRequestPayload builds the body. handleJSONObject raises the server's error for a nonzero
 * code. Otherwise it reads data.bundle.bundle_title, where a non-empty title means flagged.
 */
package ca.raldaro.plaympe.api.impl.action.flagged;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

import java.util.Hashtable;

public class AddTrackToFlaggedAction extends BaseWebAction implements WebPostAction,
		JSONWebAction {

	private static final String TAG = AddTrackToFlaggedAction.class.getName();

	private String bundleId, trackId;

	private Hashtable bundleInfo;

	public AddTrackToFlaggedAction(ExecutionContext executionContext,
			Hashtable trackInfo) {
		super(executionContext);
		// The table is kept by reference; later changes to it before the payload is built are
		// sent.
		this.bundleInfo = trackInfo;
	}

	public String getURLPath() {
		return "/mobile/mpe_flagged_track_add.php";
	}

	public Object handleJSONObject(JSONAdapterObject result) throws APIException {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + result);

			int errorCode = result.getInt("errorCode");
			// Error replies are turned into APIException with the server's code and message.
			if (errorCode != 0) {
				String errorMessage = result.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}

			JSONAdapterObject dataObject = result.getJSONObject("data");
			JSONAdapterObject bundleObject = dataObject
					.getJSONObject("bundle");

			String bundleTitle = bundleObject.getString("bundle_title");

			boolean flagged = false;
			// For example, "Demo" gives true and "" gives false.
			if (bundleTitle.length() > 0) {
				flagged = true;
			}

			return new Boolean(flagged);
		} catch (APIException apiE) {
			throw apiE;
		} catch (Exception e) {
			// Other failures, such as a missing data or bundle object, are wrapped with
			// e.toString().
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
		// Track and bundle ids are appended unencoded; an absent key becomes the text "null".
		params.append("track_id=").append(bundleInfo.get("track_id")).append("&");
		params.append("bundle_id=").append(bundleInfo.get("bundle_id")).append("&");		
		params.append("action=").append(bundleInfo.get("action")).append("&");
		// These casts throw ClassCastException if the table holds a non-String artist or title.
		params.append("bundle_artist=").append(formEncode((String) bundleInfo.get("bundle_artist"))).append("&");
		params.append("bundle_title=").append(formEncode((String) bundleInfo.get("bundle_title"))).append("&");
		params.append("app=").append(OS);

		return params.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

}
