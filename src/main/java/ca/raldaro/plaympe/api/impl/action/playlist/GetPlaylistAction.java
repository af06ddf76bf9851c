/*
 * Fetches the current playlist by posting the session credentials with source=Playlist, and turns
 * the JSON reply into a Vector of PMPETrack objects. handleJSONObject checks errorCode first, then
 * reads data.tracks_list and data.bundle. It copies each track's string fields into a new
 * PMPETrack, taking enc_user from the shared bundle object rather than the track. The Vector is
 * returned as a plain Object, so callers must cast it back; it holds only PMPETrack elements.
 */
package ca.raldaro.plaympe.api.impl.action.playlist;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.adapter.JSONAdapterArray;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

import java.util.Vector;

public class GetPlaylistAction extends BaseWebAction implements WebPostAction, JSONWebAction {

    private static final String TAG = GetPlaylistAction.class.getName();

    public GetPlaylistAction(ExecutionContext ctx) {
        super(ctx);
    }

    /**
     * A reply with an empty tracks_list yields an empty Vector, not null. A non-zero errorCode
     * never reaches the parsing and becomes an APIException instead.
     */
    public Object handleJSONObject(JSONAdapterObject json) throws APIException {
        try {
            PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + json);
            int errorCode = json.getInt("errorCode");

            if (errorCode != 0) {
                String errorMsg = json.getString("errorMessage");
                throw new APIException(errorCode, errorMsg);
            } else {
                Vector tracks = new Vector();

                // Both lookups happen before the loop, so the bundle object is read once and
                // shared by every track. The reply must nest both under data.
                JSONAdapterArray jsonTracksArray = json.getJSONObject(
                        "data").getJSONArray(
                        "tracks_list");
                JSONAdapterObject jsonBundle = json.getJSONObject(
                        "data").getJSONObject(
                        "bundle");

                for (int i = 0; i < jsonTracksArray.length(); i++) {
                    JSONAdapterObject jsonTrack = jsonTracksArray
                            .getJSONObject(i);

                    // Every field is read with getString, so values such as track_id or total_time
                    // are kept as strings on the track.
                    PMPETrack track = new PMPETrack();
                    track.setTrackId(jsonTrack
                            .getString("track_id"));
                    track.setArtist(jsonTrack
                            .getString("track_artist"));
                    track.setTitle(jsonTrack
                            .getString("track_title"));
                    track.setAlbum(jsonTrack
                            .getString("album"));
                    // download track url
                    track.setTrackURL(jsonTrack
                            .getString("track_url"));
                    // export track url
                    track.setExportURL(jsonTrack
                            .getString("export_url"));
                    // small image (for list)
                    track.setSmallImageURL(jsonTrack
                            .getString("image_url2"));
                    // large image, same source as the small one
                    track.setLargeImageURL(jsonTrack
                            .getString("image_url2"));
                    // track labels
                    track.setTrackLabel(jsonTrack
                            .getString("labels"));
                    // track Description (track_desc)
                    track.setTrackDescription(jsonTrack
                            .getString("track_desc"));
                    // track drm info
                    track.setDownloadDRM(jsonTrack
                            .getString("download_drm"));
                    // Four separate DRM strings are stored per track, one each for download,
                    // export, preview and burn, taken unchanged from the reply.
                    track.setExportDRM(jsonTrack
                            .getString("export_drm"));
                    track.setPreviewDRM(jsonTrack
                            .getString("preview_drm"));
                    track.setBurnDRM(jsonTrack
                            .getString("burn_drm"));
                    track.setTotalTime(jsonTrack
                            .getString("total_time"));
                    // release id
                    track.setBundleId(jsonTrack
                            .getString("bundle_id"));
                    // encUser comes from the bundle, not the track
                    track.setEncUser(jsonBundle
                            .getString("enc_user"));
                    // encBundle
                    track.setEncBundle(jsonTrack
                            .getString("enc_bundle"));
                    // artistwebsite
                    track.setArtistWebsite(jsonTrack
                            .getString("artistwebsite"));
                    // labelwebsite
                    track.setLabelWebsite(jsonTrack
                            .getString("labelwebsite"));
                    // generalinfo
                    track.setGeneralInfo(jsonTrack
                            .getString("generalinfo"));
                    // contactname
                    track.setContactName(jsonTrack
                            .getString("contactname"));
                    // contactemail
                    track.setContactEmail(jsonTrack
                            .getString("contactemail"));
                    // contactphone
                    track.setContactPhone(jsonTrack
                            .getString("contactphone"));
                    // albuminfo
                    track.setAlbumInfo(jsonTrack
                            .getString("albuminfo"));
                    // bundle_title comes from each track entry, not from the shared bundle object.
                    track.setBundleTitle(jsonTrack
                            .getString("bundle_title"));

                    track.setTrackSN(jsonTrack
                            .getString("track_sn"));

                    // Appending keeps the JSON array order, so the first listed track is element
                    // 0.
                    tracks.addElement(track);
                }
                return tracks;
            }
        } catch (APIException e) {
            // Rethrown as is so the server's errorCode is not lost to the catch-all below.
            throw e;
        } catch (Exception e) {
            // Any other failure while parsing aborts the whole list. Tracks already built are
            // discarded, and only an APIException with the exception's text is thrown.
            throw new APIException(e.toString());
        }
    }

    /**
     * The request carries no track or bundle id, only the session, the fixed source Playlist and
     * the OS, for example sess_id=s1&sess_pass=p1&source=Playlist&app=android.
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
        return "/mobile/mpe_playlist_bundle.php";
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
