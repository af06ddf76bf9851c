/*
 * Posts user feedback about a bundle with the encUser and encBundle values and the fixed fields
 * sub=data and type=bundle, then reports success from the JSON reply. The feedback text is
 * percent-encoded by the private urlEncode helper. The other values are sent as given. Reply
 * handling turns a non-zero errorCode into an APIException and otherwise returns Boolean true.
 */
package ca.raldaro.plaympe.api.impl.action.flagged;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

import java.io.UnsupportedEncodingException;

public class SendFeedbackAction extends BaseWebAction implements WebPostAction,
        JSONWebAction {

    private static final String TAG = SendFeedbackAction.class.getName();

    private String encBundle;
    private String encUser;
    private String feedback;

    public SendFeedbackAction(ExecutionContext ctx, String encBundle,
            String encUser, String feedback) {
        super(ctx);
        this.encBundle = encBundle;
        this.encUser = encUser;
        this.feedback = feedback;
    }

    /**
     * errorCode 0 gives Boolean true, and a non-zero code gives an APIException with errorMessage.
     * Unexpected exceptions are wrapped with their text, while the APIException thrown here is
     * rethrown unchanged.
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
     * encUser is sent as y and encBundle as x, both unencoded. For the feedback "ok 1", the field
     * reads comments=ok%201.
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
        // sub=data& is appended as one piece, so this fixed field already carries its own
        // separator.
        payload.append("sub=data&");

        payload.append("type=");
        payload.append("bundle");
        payload.append("&");
        payload.append("y=");
        payload.append(encUser);
        payload.append("&");
        payload.append("x=");
        payload.append(encBundle);
        payload.append("&");
        payload.append("comments=");
        payload.append(urlEncode(feedback));
        payload.append("&");
        payload.append("app=");
        payload.append(os);
        return payload.toString();
    }

    public String getURLPath() {
        return "/mobile/mpe_feedback_post.php";
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    /**
     * Keeps only ASCII letters and digits and encodes every other UTF-8 byte as '%' plus its
     * lowercase hex, so a space becomes "%20", a newline "%0a" and 'é' "%c3%a9".
     */
    private String urlEncode(String s) {
        // A null feedback returns null, which StringBuffer appends as the text null in the
        // comments field.
        if (s == null) {
            return null;
        }
        StringBuffer sbuf = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            // Masking turns the signed byte into 0..255. Without it, 0xC3 would be -61 and would
            // print as ffffffc3.
            int ch = bytes[i] & 0xff;
            if (ch >= 'A' && ch <= 'Z') { // 'A'..'Z'
                sbuf.append((char) ch);
            } else if (ch >= 'a' && ch <= 'z') { // 'a'..'z'
                sbuf.append((char) ch);
            } else if (ch >= '0' && ch <= '9') { // '0'..'9'
                sbuf.append((char) ch);
            } else { // percent-encode everything else
                sbuf.append('%');
                // Integer.toHexString drops leading zeros, so values up to 0x0f get a padding 0: a
                // newline (0x0a) gives %0a, not %a.
                if (ch <= 0x0f) {
                    sbuf.append("0");
                }
                sbuf.append(Integer.toHexString(ch));
            }
        }
        return sbuf.toString();
    }
}
