/*
 * Removes one track from the Flagged list. It posts the session credentials with a track id and a
 * bundle id as a form body, then turns the JSON reply into a success flag. The ids are fixed by
 * the constructor. getRequestPayload reads the session id, password and OS from the inherited
 * context each time it runs. handleJSONObject turns a non-zero errorCode into an APIException.
 */
package ca.raldaro.plaympe.api.impl.action.flagged;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

public class RemoveTrackFromFlaggedAction extends BaseWebAction implements
        WebPostAction, JSONWebAction {

    private static final String TAG = RemoveTrackFromFlaggedAction.class
            .getName();

    private String bundleId;
    private String trackId;

    public RemoveTrackFromFlaggedAction(ExecutionContext ctx, String bundleId,
            String trackId) {
        super(ctx);
        this.bundleId = bundleId;
        this.trackId = trackId;
    }

    /**
     * Returns Boolean true only when errorCode is 0. A reply with errorCode 3 becomes an
     * APIException that carries 3 and the reply's errorMessage.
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
            // Rethrown unchanged so the catch-all below does not wrap it again and drop its error
            // code.
            throw e;
        } catch (Exception e) {
            // Any other failure while reading the reply becomes an APIException built from that
            // exception's text alone.
            throw new APIException(e.toString());
        }
    }

    /**
     * The ids are appended without encoding. With session s1/p1, track t9, bundle b3 and OS
     * android, the body is
     * sess_id=s1&sess_pass=p1&source=Flagged&track_id=t9&bundle_id=b3&app=android. A null id
     * appears as the text null.
     */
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
        payload.append("source=");
        payload.append("Flagged");
        payload.append("&");
        payload.append("track_id=");
        payload.append(trackId);
        payload.append("&");
        payload.append("bundle_id=");
        payload.append(bundleId);
        payload.append("&");
        payload.append("app=");
        payload.append(os);
        return payload.toString();
    }

    public String getURLPath() {
        return "/mobile/mpe_flagged_track_remove.php";
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
