/*
 * Fetches the user's flagged releases and turns each entry of the reply's releases_list into a
 * PMPEBundle. The bundles are returned in a Vector in reply order. Only the context is needed: the
 * payload carries the session values, a fixed source, the OS and a fixed new_days value.
 * handleJSONObject first rejects a nonzero error code. It then copies each release's descriptive,
 * DRM and flagged fields into a bundle, building an image URL only when the release lists images.
 */
package ca.raldaro.plaympe.api.impl.action.flagged;

import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.Utils;
import ca.raldaro.plaympe.adapter.JSONAdapterArray;
import ca.raldaro.plaympe.adapter.JSONAdapterObject;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.impl.JSONWebAction;
import ca.raldaro.plaympe.api.impl.WebPostAction;
import ca.raldaro.plaympe.api.impl.action.BaseWebAction;

import java.util.Vector;

public class GetFlaggedAction extends BaseWebAction implements WebPostAction,
		JSONWebAction {

	private static final String TAG = GetFlaggedAction.class.getName();

	public GetFlaggedAction(ExecutionContext executionContext) {
		super(executionContext);
	}

	public String getURLPath() {
		return "/mobile/mpe_flagged_bundle.php";
	}

	public Object handleJSONObject(JSONAdapterObject result)
			throws APIException {
		try {
			PMPELogger.getInstance().info(TAG, "JSONAdapterObject: " + result);

			int errorCode = result.getInt("errorCode");
			if (errorCode != 0) {
				String errorMessage = result.getString("errorMessage");
				throw new APIException(errorCode, errorMessage);
			}

			// data.releases_list must exist; if it is missing, the resulting exception is wrapped
			// as APIException.
			JSONAdapterObject dataObject = result.getJSONObject("data");
			JSONAdapterArray releasesList = dataObject
					.getJSONArray("releases_list");

			Vector bundles = new Vector();

			// An empty list yields an empty Vector rather than null.
			for (int i = 0; i < releasesList.length(); i++) {
				//Handle each releases in releases list
				JSONAdapterObject releaseObject = releasesList
						.getJSONObject(i);
				PMPEBundle bundle = new PMPEBundle();
				bundle.setBundleId(releaseObject.getString("bundle_id"));
				bundle.setArtist(releaseObject.getString("bundle_artist"));
				bundle.setTitle(releaseObject.getString("bundle_title"));
				bundle.setExportLink(releaseObject.getString("export_link"));
		
				//Images
				String imageURL = null;
                
				// bundle_images.length decides whether imgs is read at all. If it is 2, only
				// imgs[0] is used; if it is 0, the bundle's image URL is left unset.
				int bundleImagesLength = releaseObject.getJSONObject(
						"bundle_images").getInt("length");
				if (bundleImagesLength > 0) {
					JSONAdapterArray imagesArray = releaseObject
							.getJSONObject("bundle_images").getJSONArray(
									"imgs");
					// A non-String first element throws ClassCastException, which is wrapped
					// below.
					imageURL = (String) imagesArray.get(0);

					// The raw image path is passed through Utils.buildURLWithPath before being
					// stored.
					bundle.setImageURL(Utils.buildURLWithPath(imageURL));
				}
                                 
				// track_count is read as an int and boxed into an Integer for the bundle.
				bundle.setTrackCount(new Integer(releaseObject.getInt("track_count")));
				bundle.setLabel(releaseObject.getString("labels"));
				
				bundle.setTotalTime(releaseObject.getString("total_time"));
				bundle.setAvailableDate(releaseObject.getString("available_date"));
				bundle.setDownloadDRM(releaseObject.getString("download_drm"));
				bundle.setExportDRM(releaseObject.getString("export_drm"));
				bundle.setPreviewDRM(releaseObject.getString("preview_drm"));
				
				bundle.setFlaggedNotes(releaseObject.getString("flagged_notes"));
				bundle.setFlaggedId(releaseObject.getString("flagged_id"));
				
				// A failure on any release aborts the whole call, so no partial list is returned.
				bundles.addElement(bundle);
			}
			return bundles;
		} catch (APIException apiE) {
			throw apiE;
		} catch (Exception e) {
			throw new APIException(e.toString());
		}
	}

	/**
	 * Returns the post payload
	 * 
	 * @return - the POST payload
	 */
	public String getRequestPayload() {
		String sessionId = context.getSessionId();
		String sessionPass = context.getSessionPassword();
		String OS = context.getOS();

		StringBuffer params = new StringBuffer();
		params.append("sess_id=").append(sessionId).append("&");
		params.append("sess_pass=").append(sessionPass).append("&");
		params.append("source=").append("Flagged").append("&");
		params.append("app=").append(OS).append("&");
		// new_days is a constant, not taken from the context or from arguments. Because it comes
		// last, app is followed by an ampersand.
		params.append("new_days=3650");

		return params.toString();
	}

	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

}
