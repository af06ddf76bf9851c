/*
 * Fetches one page of release bundles with a form-encoded POST and turns the JSON reply into a
 * Vector of PMPEBundle objects. The two shorter constructors pass null for the label and search
 * text, which leaves those fields out of the request. The action requires authentication, so
 * BaseWebAction checks that the session is set before getRequestPayload reads it. The reply's
 * errorCode is checked before any data is read.
 */
package ca.raldaro.plaympe.api.impl.action;

import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.Utils;
import ca.raldaro.plaympe.adapter.JSONAdapterArray;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;

import java.util.Vector;

public class GetBundleAction extends BaseWebAction implements WebPostAction, JSONWebAction {

    public static String TAG = GetBundleAction.class.getName();
    private String source;
    private String labelId;
    private String searchCriteria;
    /**
     * Sent as the decimal page number in the request.
     */
    private int page;
    
    public GetBundleAction(ExecutionContext ctx, String source, int page) {
        this(ctx, source, null, null, page);
    }
    
    public GetBundleAction(ExecutionContext ctx, String source, String labelId, int page) {
        this(ctx, source, labelId, null, page);
    }
    
    public GetBundleAction(ExecutionContext ctx, String source, String labelId, String searchCriteria, int page) {
        super(ctx);
        this.source = source;
        this.labelId = labelId;
        this.searchCriteria = searchCriteria;
        this.page = page;
    }
    
    public String getURLPath() {
        return "/mobile/mpe_releases_bundle.php";
    }
    
    /**
     * The search text is URL-encoded; the other values are appended as they are. The optional
     * fields are added only when they are not null.
     */
    public String getRequestPayload() {
        String sessionId = context.getSessionId();
        String sessionPassword = context.getSessionPassword();
        String os = context.getOS();
        StringBuffer sb = new StringBuffer();
        // The fixed sort and new_days fields are sent on every request. For example, search text
        // "rock & roll" ends the body with "&searchall=rock+%26+roll".
        sb.append("sess_id=").append(sessionId).append("&");
        sb.append("sess_pass=").append(sessionPassword).append("&");
        sb.append("source=").append(source).append("&");
        sb.append("page=").append(page).append("&");
        sb.append("app=").append(os).append("&");
        sb.append("new_days=3650").append("&");
        sb.append("sort=date").append("&");
        sb.append("sortBy=date").append("&");
        sb.append("sortOrder=desc").append("&");
        sb.append("sortSQ=desc");
        if (labelId != null) {
            sb.append("&toplabel_id=").append(labelId);
        }
        if (searchCriteria != null) {
            sb.append("&searchall=").append(formEncode(searchCriteria));
        }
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
            // A nonzero code becomes an APIException carrying the server's own code and message,
            // and it passes through the catch below unchanged.
            int errorCode = jsonObject.getInt("errorCode");
            if (errorCode != 0) {
                String errorMessage = jsonObject.getString("errorMessage");
                throw new APIException(errorCode, errorMessage);
            }
            
            Vector bundles = new Vector();
            JSONAdapterObject dataObject = jsonObject.getJSONObject("data");
            JSONAdapterArray releasesList = dataObject.getJSONArray("releases_list");
            // Bundles keep the order of the JSON array. An empty releases_list gives an empty
            // Vector.
            for (int i = 0; i < releasesList.length(); i++) {
                JSONAdapterObject current = releasesList.getJSONObject(i);
                PMPEBundle bundle = new PMPEBundle();
                bundle.setBundleId(current.getString("bundle_id"));
                bundle.setArtist(current.getString("bundle_artist"));
                bundle.setTitle(current.getString("bundle_title"));
                bundle.setExportLink(current.getString("export_link"));
                // The image comes from the bundle_image_url2 field and passes through
                // Utils.buildURLWithPath before it is stored.
                bundle.setImageURL(Utils.buildURLWithPath(current.getString("bundle_image_url2")));
                bundle.setTrackCount(new Integer(current.getInt("track_count")));
                bundle.setLabel(current.getString("labels"));
                bundle.setTotalTime(current.getString("total_time"));
                bundle.setAvailableDate(current.getString("available_date"));
                bundle.setDownloadDRM(current.getString("download_drm"));
                bundle.setExportDRM(current.getString("export_drm"));
                bundle.setPreviewDRM(current.getString("preview_drm"));
                if (bundle.getBundleId().equalsIgnoreCase("0")) {
                    System.out.println("==================== " + bundle.getTitle());
                }
                bundles.addElement(bundle);
            }
			return bundles;
        }
        catch (APIException api) {
            throw api;
        }
        catch (Exception ee) {
            throw new APIException(ee.toString());
        }
    }
}
