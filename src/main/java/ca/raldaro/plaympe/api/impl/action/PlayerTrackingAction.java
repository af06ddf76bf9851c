/*
 * Sends one player-tracking event for a bundle and track to the server and reports whether the
 * reply names the bundle. The constructor keeps the caller's table of bundle fields.
 * getRequestPayload combines that table with the session id, password and OS from the context into
 * a URL-encoded form body, which is posted to the path from getURLPath with the form content type.
 * handleJSONObject checks the reply's error code, then turns the returned bundle title into a
 * Boolean.
 */
package ca.raldaro.plaympe.api.impl.action;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;

import java.util.Hashtable;

public class PlayerTrackingAction extends BaseWebAction implements WebPostAction,
		JSONWebAction {

	private static final String TAG = PlayerTrackingAction.class.getName();

	private String bundleId;

	private Hashtable bundleInfo;

	public PlayerTrackingAction(ExecutionContext executionContext,
			Hashtable trackInfo) {
		super(executionContext);
		// The table is stored by reference, not copied, so the entries sent are the ones present
		// when getRequestPayload runs.
		this.bundleInfo = trackInfo;
	}

	public String getURLPath() {
		return "/cgi-local/v2/player/player_tracking.cgi";
	}

	public Object handleJSONObject(JSONAdapterObject result) throws APIException  {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + result);

			int errorCode = result.getInt("errorCode");
			// A nonzero code is raised as an APIException carrying the server's own code and
			// message, before any data is read.
			if (errorCode != 0) {
				String errorMessage = result.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}

			JSONAdapterObject dataObject = result.getJSONObject("data");
			JSONAdapterObject bundleObject = dataObject
					.getJSONObject("bundle");

			String bundleTitle = bundleObject.getString("bundle_title");

			boolean playerTracked = false;
			// Only a non-empty title counts as tracked: "Live" gives true, "" gives false.
			if (bundleTitle.length() > 0) {
				playerTracked = true;
			}

			return new Boolean(playerTracked);
		} catch (APIException apiE) {
			throw apiE;
		} catch (Exception e) {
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
		// These three values are appended unencoded, and an absent key becomes the text "null".
		// The type parameter takes the table's "action" entry.
		params.append("bundle_id=").append(bundleInfo.get("bundle_id")).append("&");
		params.append("track_id=").append(bundleInfo.get("track_id")).append("&");
		params.append("type=").append(bundleInfo.get("action")).append("&");
		// Artist and title are cast to String before encoding, so a non-String value throws
		// ClassCastException here.
		params.append("bundle_artist=").append(formEncode((String) bundleInfo.get("bundle_artist"))).append("&");
		params.append("bundle_title=").append(formEncode((String) bundleInfo.get("bundle_title"))).append("&");
		params.append("app=").append(OS);

		return params.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

}
