/*
 * Adds one track to the playlist by posting track and bundle details with the session credentials,
 * and returns Boolean true when the JSON reply's errorCode is 0. The details come from a Hashtable
 * the caller supplies, which is read only when the payload is built. At that point it should hold
 * track_id, bundle_id, action, bundle_artist and bundle_title; source is optional.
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

public class AddTrackToPlaylistAction extends BaseWebAction implements
        WebPostAction, JSONWebAction {

    private static final String TAG = AddTrackToPlaylistAction.class.getName();

    private Hashtable bundleInfo;
    private String source;
    private String bundleId;
    private String trackId;

    /**
     * Keeps the caller's Hashtable itself rather than its values, so later changes to it show up
     * in the payload.
     */
    public AddTrackToPlaylistAction(ExecutionContext ctx, Hashtable bundleInfo) {
        super(ctx);
        this.bundleInfo = bundleInfo;
    }

    /**
     * A non-zero errorCode becomes an APIException with the server's message. Other exceptions
     * raised while reading the reply are wrapped with their text.
     */
    public Object handleJSONObject(JSONAdapterObject json) throws APIException {
        try {
            PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + json);
            int errorCode = json.getInt("errorCode");

            if (errorCode != 0) {
                String errorMsg = json
                        .getString("errorMessage");
                throw new APIException(errorCode, errorMsg);
            } else {
                return new Boolean(true);
            }
        } catch (APIException e) {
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
        // Source is sent only when present. With no source, the body starts
        // sess_id=...&sess_pass=...&track_id=.
        if ( bundleInfo.get("source") !=null ) {
            payload.append("source=");
            payload.append(bundleInfo.get("source"));
            payload.append("&");
        }
        payload.append("track_id=");
        payload.append(bundleInfo.get("track_id"));
        
        payload.append("&");
        payload.append("release_id=");
        // The bundle_id entry is sent under the parameter name release_id, while the bundle
        // endpoint sends it as bundle_id.
        payload.append(bundleInfo.get("bundle_id"));
        payload.append("&");
        payload.append("action=");
        payload.append(bundleInfo.get("action"));
        payload.append("&");
        payload.append("bundle_artist=");
        // Artist and title are cast to String and passed through the inherited formEncode, while
        // the ids and action are appended unencoded.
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
        return "/mobile/mpe_playlist_track_add.php";
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
