/*
 * Asks the server to clear all of the user's flagged items. Only the context is needed: the form
 * body holds the session values, a fixed source and the OS. The reply counts as success when its
 * error code is zero.
 */
package ca.raldaro.plaympe.api.impl.action.flagged;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

public class RemoveAllFromFlaggedAction extends BaseWebAction implements WebPostAction,
		JSONWebAction {

	private static final String TAG = RemoveAllFromFlaggedAction.class.getName();


	public RemoveAllFromFlaggedAction(ExecutionContext executionContext
			) {
		super(executionContext);
	}

	public String getURLPath() {
		return "/mobile/mpe_flagged_all_remove.php";
	}

	public Object handleJSONObject(JSONAdapterObject result) throws APIException {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + result);

			int errorCode = result.getInt("errorCode");
			// A nonzero code is raised with the server's message. Zero returns Boolean true
			// without reading any data.
			if (errorCode != 0) {
				String errorMessage = result.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}


			return new Boolean(true);
		} catch (APIException apiE) {
			throw apiE;
		} catch (Exception e) {
			// Any other failure while reading the reply is wrapped with e.toString().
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
		// No bundle or track id is sent, so the request targets no single item.
		params.append("source=").append("Flagged").append("&");
		params.append("app=").append(OS);


		return params.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

}
