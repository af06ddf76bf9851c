/*
 * Asks the server to remove one bundle from the user's flagged items. The bundle id given at
 * construction is sent with the context's session values, a fixed source and the OS as a form
 * body. Success is judged only by a zero error code.
 */
package ca.raldaro.plaympe.api.impl.action.flagged;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

public class RemoveBundleFromFlaggedAction extends BaseWebAction implements WebPostAction,
		JSONWebAction {

	private static final String TAG = RemoveBundleFromFlaggedAction.class.getName();

	private String bundleId;


	public RemoveBundleFromFlaggedAction(ExecutionContext executionContext,
			String bundleId) {
		super(executionContext);
		// The id is sent unencoded as bundle_id; a null id would be sent as the text "null".
		this.bundleId = bundleId;
	}

	public String getURLPath() {
		return "/mobile/mpe_flagged_bundle_remove.php";
	}

	public Object handleJSONObject(JSONAdapterObject result) throws APIException {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + result);

			int errorCode = result.getInt("errorCode");
			// A nonzero code becomes an APIException with the server's message. Zero returns
			// Boolean true without reading any data object.
			if (errorCode != 0) {
				String errorMessage = result.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}


			return new Boolean(true);
		} catch (APIException apiE) {
			throw apiE;
		} catch (Exception e) {
			// Other failures while reading the reply are wrapped with e.toString().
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
		params.append("bundle_id=").append(bundleId).append("&");
		// app is the last parameter and has no trailing ampersand.
		params.append("app=").append(OS);


		return params.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

}
