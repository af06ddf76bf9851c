/*
 * Records a recent-activity entry for a bundle on the server. The constructor keeps the caller's
 * table of bundle fields. getRequestPayload merges it with the context's session and OS values
 * into a form body for the path from getURLPath. The reply is checked only for its error code.
 */
package ca.raldaro.plaympe.api.impl.action;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;

import java.util.Hashtable;

public class RecentActivityAction extends BaseWebAction implements WebPostAction,
		JSONWebAction {

	private static final String TAG = RecentActivityAction.class.getName();

	private String bundleId;

	private Hashtable bundleInfo;

	public RecentActivityAction(ExecutionContext executionContext,
			Hashtable bundleInfo) {
		super(executionContext);
		// Held by reference, so the table's contents at payload time are what get sent.
		this.bundleInfo = bundleInfo;
	}

	public String getURLPath() {
		return "/mobile/mpe_recent_activity_add.php";
	}

	public Object handleJSONObject(JSONAdapterObject result) throws APIException {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + result);

			int errorCode = result.getInt("errorCode");
			// Only the error code is inspected. Zero returns Boolean true without reading any data
			// object, and a nonzero value becomes an APIException with the server's message.
			if (errorCode != 0) {
				String errorMessage = result.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}

			return new Boolean(true);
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
		params.append("bundle_id=").append(bundleInfo.get("bundle_id"))
				.append("&");
		// Parameter names here are artist and title, but the values come from the bundle_artist
		// and bundle_title keys of the table.
		params.append("artist=").append(formEncode((String) bundleInfo.get("bundle_artist")))
				.append("&");
		params.append("title=").append(formEncode((String) bundleInfo.get("bundle_title"))).append(
				"&");
		params.append("action=").append(bundleInfo.get("action")).append("&");
		
		// source is sent only when the table has that entry; otherwise the parameter is left out
		// entirely. bundle_id and action, by contrast, are sent as "null" when absent.
		if(bundleInfo.get("source") != null)
		{	
			params.append("source=").append(bundleInfo.get("source")).append("&");
		}
		
		params.append("app=").append(OS);

		return params.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

}
