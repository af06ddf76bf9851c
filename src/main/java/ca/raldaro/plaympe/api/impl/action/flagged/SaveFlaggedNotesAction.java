/*
 * Saves free-text notes against a flagged item by posting them with the session credentials as a
 * form body, then reports success from the JSON reply. The notes and the id are fixed at
 * construction. The payload is built from them and from the inherited context, and the reply is
 * only checked for a zero errorCode.
 */
package ca.raldaro.plaympe.api.impl.action.flagged;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

public class SaveFlaggedNotesAction extends BaseWebAction implements
        WebPostAction, JSONWebAction {

    private static final String TAG = SaveFlaggedNotesAction.class.getName();

    private String bundleId;
    private String flaggedNotes;

    public SaveFlaggedNotesAction(ExecutionContext ctx, String bundleId,
            String flaggedNotes) {
        super(ctx);
        this.bundleId = bundleId;
        this.flaggedNotes = flaggedNotes;
    }

    /**
     * Nothing from a successful reply is kept. errorCode 0 yields Boolean true. Any other code
     * gives an APIException with the server's errorMessage, and any other exception gives an
     * APIException built from its text.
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
            // Kept separate so the server's code survives instead of being wrapped again by the
            // catch-all below.
            throw e;
        } catch (Exception e) {
            throw new APIException(e.toString());
        }
    }

    /**
     * The bundle id is sent as flagged_id and is appended raw. Only the notes pass through the
     * inherited formEncode, because a raw & or = inside them would otherwise be read as a field
     * separator.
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
        payload.append("flagged_id=");
        payload.append(bundleId);
        payload.append("&");
        payload.append("flagged_notes=");
        payload.append(formEncode(flaggedNotes));
        payload.append("&");
        payload.append("app=");
        payload.append(os);
        return payload.toString();
    }

    public String getURLPath() {
        return "/mobile/mpe_flagged_notes_save.php";
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

}
