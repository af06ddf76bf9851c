/*
 * Removes one track from the playlist by posting the session credentials, source=Playlist, and a
 * track id and bundle id fixed at construction. It returns Boolean true when the JSON reply's
 * errorCode is 0. It mirrors the Flagged removal and differs only in the source value and the URL
 * path.
 */
package ca.raldaro.plaympe.api.impl.action.playlist;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

public class RemoveTrackFromPlaylistAction extends BaseWebAction implements
        WebPostAction, JSONWebAction {

    private static final String TAG = RemoveTrackFromPlaylistAction.class
            .getName();

    private String bundleId;
    private String trackId;

    public RemoveTrackFromPlaylistAction(ExecutionContext ctx, String bundleId,
            String trackId) {
        super(ctx);
        this.bundleId = bundleId;
        this.trackId = trackId;
    }

    /**
     * A non-zero errorCode, for example 5, becomes an APIException that carries 5 and the reply's
     * errorMessage. Other exceptions are wrapped with their text, while that APIException itself
     * is rethrown unchanged.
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

    /**
     * The ids are appended without encoding, so they must contain no & or =, and a null id is sent
     * as the text null. Example:
     * sess_id=s1&sess_pass=p1&source=Playlist&track_id=t9&bundle_id=b3&app=android.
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
        payload.append("Playlist");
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
        return "/mobile/mpe_playlist_track_remove.php";
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
