/*
 * Fetches the record labels for a source with a form-encoded POST and turns the JSON reply into a
 * Vector of PMPERecordLabel objects. The action requires authentication, so execute checks the
 * session first. The reply's errorCode is checked before the labels are read.
 */
package ca.raldaro.plaympe.api.impl.action;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.PMPERecordLabel;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;

import java.util.Vector;

public class GetRecordLabelAction extends BaseWebAction implements WebPostAction, JSONWebAction {

    public static String TAG = GetRecordLabelAction.class.getName();
    private String source;
    
    public GetRecordLabelAction(ExecutionContext ctx, String source) {
        super(ctx);
        this.source = source;
    }
    
    public String getURLPath() {
        return "/mobile/mpe_releases_doShowHome.php";
    }
    
    public String getRequestPayload() {
        String sessionId = context.getSessionId();
        String sessionPassword = context.getSessionPassword();
        String os = context.getOS();
        StringBuffer sb = new StringBuffer();
        // Session values and source are appended as they are, without URL encoding.
        sb.append("sess_id=").append(sessionId).append("&");
        sb.append("sess_pass=").append(sessionPassword).append("&");
        sb.append("source=").append(source).append("&");
        sb.append("app=").append(os);
        return sb.toString();
    }
    
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    public boolean authenticationRequired() {
        return true;
    }
    
    public Object handleJSONObject(JSONAdapterObject jsonObject) throws APIException {
        try {
            PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + jsonObject);
            int errorCode = jsonObject.getInt("errorCode");
            // A nonzero code becomes an APIException carrying the server's code and message.
            if (errorCode != 0) {
                String errorMessage = jsonObject.getString("errorMessage");
                throw new APIException(errorCode, errorMessage);
            }
            
            Vector labels = new Vector();
            JSONAdapterObject dataObject = jsonObject.getJSONObject("data");
            // Unlike the bundle and track lists, labels_list is a JSON object whose values are the
            // labels, so it is walked by key rather than by index.
            JSONAdapterObject labelsList = dataObject.getJSONObject("labels_list");
            String[] keys = labelsList.keys();
            // The Vector follows the order that keys() returns. An empty object gives an empty
            // Vector.
            for (int i = 0; i < keys.length; i++) {
                JSONAdapterObject current = labelsList.getJSONObject(keys[i]);
                PMPERecordLabel label = new PMPERecordLabel();
                label.setLabelId(current.getString("label_id"));
                label.setDescription(current.getString("label_name_desc"));
                label.setName(current.getString("label_name"));
                label.setLogoUrl(current.getString("logo_url"));
                labels.addElement(label);
            }
            return labels;
        }
        catch (APIException api) {
            throw api;
        }
        catch (Exception ee) {
            throw new APIException(ee.toString());
        }
    }
}
