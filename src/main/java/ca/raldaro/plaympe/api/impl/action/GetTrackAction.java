/*
 * Fetches the tracks of one release with a form-encoded POST and turns the JSON reply into a
 * Vector of PMPETrack objects. Each track is filled from two places: its own entry in tracks_list,
 * and the one bundle object that describes the release. Bundle-level fields such as the images,
 * website links, contact details and encoded identifiers are therefore the same on every track.
 * The action requires authentication, so execute checks the session first, and the reply's
 * errorCode is checked before any data is read.
 */
package ca.raldaro.plaympe.api.impl.action;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.Utils;
import ca.raldaro.plaympe.adapter.JSONAdapterArray;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;

import java.util.Vector;

public class GetTrackAction extends BaseWebAction implements WebPostAction, JSONWebAction {

    private static final String TAG = GetTrackAction.class.getName();
    private String source;
    private String releaseId;
    
    public GetTrackAction(ExecutionContext ctx, String source, String releaseId) {
        super(ctx);
        this.source = source;
        this.releaseId = releaseId;
    }
    
    public String getURLPath() {
        return "/mobile/mpe_releases_doShowRelease.php";
    }
    
    public String getRequestPayload() {
        String sessionId = context.getSessionId();
        String sessionPassword = context.getSessionPassword();
        String os = context.getOS();
        StringBuffer sb = new StringBuffer();
        sb.append("sess_id=").append(sessionId).append("&");
        sb.append("sess_pass=").append(sessionPassword).append("&");
        sb.append("source=").append(source).append("&");
        sb.append("app=").append(os).append("&");
        // The release ID is appended last, without URL encoding.
        sb.append("release_id=").append(releaseId);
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
            
            Vector tracks = new Vector();
            JSONAdapterObject dataObject = jsonObject.getJSONObject("data");
            JSONAdapterArray tracksList = dataObject.getJSONArray("tracks_list");
            // This reads the same data object as dataObject. The bundle is read once and reused
            // for every track in the loop.
            JSONAdapterObject bundleObject = jsonObject.getJSONObject("data").getJSONObject("bundle");
            // Tracks keep the order of the JSON array. An empty tracks_list gives an empty Vector
            // even though the bundle was read.
            for (int i = 0; i < tracksList.length(); i++) {
                JSONAdapterObject current = tracksList.getJSONObject(i);
                PMPETrack track = new PMPETrack();
                track.setTrackId(current.getString("track_id"));
                track.setArtist(current.getString("track_artist"));
                track.setTitle(current.getString("track_title"));
                track.setAlbum(current.getString("album"));
                track.setTrackURL(current.getString("track_url"));
                track.setExportURL(current.getString("export_url"));
                
                // Both image URLs come from the bundle rather than the track, so every track gets
                // the same pair. They are rebuilt on each pass of the loop.
                String smallImageURL = Utils.buildURLWithPath(bundleObject.getString("bundle_image"));
                String largeImageURL = Utils.buildURLWithPath(bundleObject.getString("bundle_image2"));
                track.setSmallImageURL(smallImageURL);
                track.setLargeImageURL(largeImageURL);
                
                track.setTrackLabel(current.getString("labels"));
                track.setTrackDescription(current.getString("track_desc"));
                track.setDownloadDRM(current.getString("download_drm"));
                track.setExportDRM(current.getString("export_drm"));
                track.setPreviewDRM(current.getString("preview_drm"));
                track.setBurnDRM(current.getString("burn_drm"));
                track.setTotalTime(current.getString("total_time"));
                // From here the fields come from the bundle object, except bundle_title and
                // track_sn, which come from the track entry.
                track.setBundleId(bundleObject.getString("bundle_id"));
                track.setEncUser(bundleObject.getString("enc_user"));
                track.setEncBundle(bundleObject.getString("enc_bundle"));
                track.setArtistWebsite(bundleObject.getString("artistwebsite"));
                track.setLabelWebsite(bundleObject.getString("labelwebsite"));
                track.setGeneralInfo(bundleObject.getString("generalinfo"));
                track.setContactName(bundleObject.getString("contactname"));
                track.setContactEmail(bundleObject.getString("contactemail"));
                track.setContactPhone(bundleObject.getString("contactphone"));
                track.setAlbumInfo(bundleObject.getString("albuminfo"));
                track.setBundleTitle(current.getString("bundle_title"));
                track.setTrackSN(current.getString("track_sn"));
                tracks.addElement(track);
            }
            return tracks;
        }
        catch (APIException api) {
            throw api;
        }
        catch (Exception ee) {
            throw new APIException(ee.toString());
        }
    }
}
