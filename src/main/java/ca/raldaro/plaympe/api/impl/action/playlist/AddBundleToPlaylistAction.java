/*
 * Adds a whole bundle to the playlist by posting its details, taken from a Hashtable the caller
 * supplies, with the session credentials, then reports success from the JSON reply. The
 * constructor only stores the Hashtable, which is read when getRequestPayload runs. Entries
 * changed between the two calls are therefore the ones sent. A non-zero errorCode in the reply
 * becomes an APIException; otherwise the result is Boolean true.
 */
package ca.raldaro.plaympe.api.impl.action.playlist;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

import java.util.Hashtable;

public class AddBundleToPlaylistAction extends BaseWebAction implements WebPostAction, JSONWebAction {

    private static final String TAG = AddBundleToPlaylistAction.class.getName();

    private Hashtable bundleInfo;
    private String source;
    private String bundleId;

    /**
     * bundleInfo must not be null, because getRequestPayload calls get on it directly.
     */
    public AddBundleToPlaylistAction(ExecutionContext ctx, Hashtable bundleInfo) {
        super(ctx);
        this.bundleInfo = bundleInfo;
    }

    /**
     * When errorCode is 0, nothing else in the reply is read and the method returns Boolean true.
     */
    public Object handleJSONObject(JSONAdapterObject json) throws APIException {
        try {
            PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + json);
            int errorCode = json.getInt("errorCode");

            if (errorCode != 0) {
                String errorMsg = json.getString("errorMessage");
                throw new APIException(errorCode, errorMsg);
            } else {
                return new Boolean(true);
            }
        } catch (APIException e) {
            // Rethrown as is so the server's code and message are not wrapped again by the
            // catch-all below.
            throw e;
        } catch (Exception e) {
            throw new APIException(e.toString());
        }
    }

    public String getRequestPayload() {
        String sessid = context.getSessionId();
        String sessPass = context.getSessionPassword();
        String os = context.getOS();

        StringBuffer payload = new StringBuffer();
        payload.append("sess_id=");
        payload.append(sessid);
        payload.append("&");
        payload.append("sess_pass=");
        payload.append(sessPass);
        payload.append("&");
        // Source is optional and omitted entirely when absent; the ids and action are always sent,
        // as "null" if missing, and the URL-encoded artist and title must be present.
        if ( bundleInfo.get("source") !=null ) {
            payload.append("source=");
            payload.append(bundleInfo.get("source"));
            payload.append("&");
        }
        payload.append("bundle_id=");
        payload.append(bundleInfo.get("bundle_id"));
        payload.append("&");
        payload.append("action=");
        payload.append(bundleInfo.get("action"));
        payload.append("&");
        payload.append("bundle_artist=");
        // The artist and title values must be Strings, because the casts throw ClassCastException
        // for any other type. source, bundle_id and action are appended through their toString.
        payload.append(formEncode((String) bundleInfo.get("bundle_artist")));
        payload.append("&");
        payload.append("bundle_title=");
        payload.append(formEncode((String) bundleInfo.get("bundle_title")));

        payload.append("&");
        payload.append("app=");
        payload.append(os);
        return payload.toString();
    }

    public String getURLPath() {
        return "/mobile/mpe_playlist_bundle_add.php";
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
