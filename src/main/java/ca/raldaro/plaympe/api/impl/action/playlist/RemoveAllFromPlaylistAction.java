/*
 * Posts a playlist request that names no track or bundle, only the session credentials,
 * source=Playlist and the OS. It returns Boolean true when the JSON reply's errorCode is 0, and a
 * non-zero code becomes an APIException.
 */
package ca.raldaro.plaympe.api.impl.action.playlist;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

public class RemoveAllFromPlaylistAction extends BaseWebAction implements
        WebPostAction, JSONWebAction {

    /**
     * Set in the static initializer below to the class's fully qualified name, which is used as
     * the log tag.
     */
    private static final String TAG;

    static {
        TAG = RemoveAllFromPlaylistAction.class.getName();
    }

    public RemoveAllFromPlaylistAction(ExecutionContext ctx) {
        super(ctx);
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    /**
     * Logs the whole reply, after which only errorCode matters. 0 gives Boolean true and anything
     * else gives an APIException with errorMessage. Other exceptions are wrapped with their text.
     */
    public Object handleJSONObject(JSONAdapterObject in_json)
            throws APIException {
        try {
            PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + in_json);
            int errorCode = in_json
                    .getInt("errorCode");
            if (errorCode != 0) {
                String errorMsg = in_json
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
     * The body is identical to the one GetPlaylistAction builds, so only the URL path tells the
     * server which operation to run.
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
        payload.append("app=");
        payload.append(os);
        return payload.toString();
    }

    public String getURLPath() {
        return "/mobile/mpe_playlist_all_remove.php";
    }
}
