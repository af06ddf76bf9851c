package ca.raldaro.plaympe.api.impl.action;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.adapter.JSONAdapterArray;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;

import java.util.Vector;

/**
 * Posts to a bundle's export link, which is an absolute URL, and returns the download URLs of its
 * tracks as a Vector of String.
 */
public class GetExportLinks extends BaseWebAction implements WebPostAction, JSONWebAction {

    private static final String TAG = GetExportLinks.class.getName();
    private String link;

    public GetExportLinks(ExecutionContext ctx, String link) {
        super(ctx);
        this.link = link;
    }

    public String getURLPath() {
        return link;
    }

    /**
     * The link already holds the host, so the base URL is not put in front of it.
     */
    protected String buildURLPath() {
        return getURLPath();
    }

    public String getRequestPayload() {
        StringBuffer sb = new StringBuffer();
        sb.append("sess_id=").append(context.getSessionId()).append("&");
        sb.append("sess_pass=").append(context.getSessionPassword()).append("&");
        sb.append("app=").append(context.getOS());
        return sb.toString();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    public Object handleJSONObject(JSONAdapterObject jsonObject) throws APIException {
        try {
            PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + jsonObject);
            int errorCode = jsonObject.getInt("errorCode");
            if (errorCode != 0) {
                String errorMessage = jsonObject.getString("errorMessage");
                throw new APIException(errorCode, errorMessage);
            }

            Vector links = new Vector();
            JSONAdapterArray linksList = jsonObject.getJSONObject("data").getJSONArray("links");
            for (int i = 0; i < linksList.length(); i++) {
                links.addElement(linksList.get(i).toString());
            }
            return links;
        }
        catch (APIException api) {
            throw api;
        }
        catch (Exception ee) {
            throw new APIException(ee.toString());
        }
    }
}
