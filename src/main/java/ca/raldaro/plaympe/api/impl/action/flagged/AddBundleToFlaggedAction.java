/*
 * Asks the server to flag one bundle and reports whether the reply returns that bundle. The
 * caller's table supplies the id, action, artist and title, and the context supplies the session
 * and OS. These go into a form body for the path from getURLPath. handleJSONObject rejects a
 * nonzero error code, then reads data.bundle.bundle_title and returns true only for a non-empty
 * title.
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

public class AddBundleToFlaggedAction extends BaseWebAction implements WebPostAction,
		JSONWebAction {

	private static final String TAG = AddBundleToFlaggedAction.class.getName();

	private String bundleId;

	private Hashtable bundleInfo;

	public AddBundleToFlaggedAction(ExecutionContext executionContext,
			Hashtable bundleInfo) {
		super(executionContext);
		// Stored by reference, not copied; values are read only when the payload is built.
		this.bundleInfo = bundleInfo;
	}

	public String getURLPath() {
		return "/mobile/mpe_flagged_bundle_add.php";
	}

	public Object handleJSONObject(JSONAdapterObject result) throws APIException {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + result);

			int errorCode = result.getInt("errorCode");
			// A nonzero code stops here with the server's code and message.
			if (errorCode != 0) {
				String errorMessage = result.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}

			JSONAdapterObject dataObject = result.getJSONObject("data");
			JSONAdapterObject bundleObject = dataObject
					.getJSONObject("bundle");

			String bundleTitle = bundleObject.getString("bundle_title");

			boolean flagged = false;
			// For example, a reply title "Demo" yields true and "" yields false. A null title
			// throws NullPointerException, which the generic catch wraps.
			if (bundleTitle.length() > 0) {
				flagged = true;
			}

			return new Boolean(flagged);
		} catch (APIException apiE) {
			throw apiE;
		} catch (Exception e) {
			// Missing keys or other read failures reach the caller as APIException with
			// e.toString() as the message.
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
		// The source parameter is fixed, not taken from the table.
		params.append("source=").append("Flagged").append("&");
		// An absent id or action is appended as the text "null" by StringBuffer, not skipped; the
		// URL-encoded artist and title must be present.
		params.append("bundle_id=").append(bundleInfo.get("bundle_id")).append("&");		
		params.append("action=").append(bundleInfo.get("action")).append("&");
		params.append("bundle_artist=").append(formEncode((String) bundleInfo.get("bundle_artist"))).append("&");
		params.append("bundle_title=").append(formEncode((String) bundleInfo.get("bundle_title"))).append("&");
		// app is the last parameter, so it has no trailing ampersand.
		params.append("app=").append(OS);

		return params.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

}
