/*
 * Holds one bundle's attributes in the key-value store inherited from PMPEObject; each getter
 * casts the value stored under a fixed key such as "bundle_title" to String or Integer. Export
 * links are kept apart in their own field: getExportLinks builds them from the bundle's single
 * export link when track_count is 1, and otherwise fetches them once through PlayMPEAPI and caches
 * them.
 */
package ca.raldaro.plaympe;

import ca.raldaro.plaympe.api.API;
import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;

import java.util.Vector;

public class PMPEBundle extends PMPEObject
{
	@SuppressWarnings("unused")
	private static final String TAG = PMPEBundle.class.getName();
	
	/**
	 * Cache of per-track export links; null until getExportLinks or setExportLinks fills it.
	 */
	private Vector exportLinks;

	public PMPEBundle()
	{
		super();
	}

	public String getBundleId()
	{
		return (String) getObject("bundle_id");
	}
	
	public void setBundleId(String bundleId)
	{
		setObject("bundle_id", bundleId);
	}

	public String getTitle()
	{
		return (String) getObject("bundle_title");
	}
	
	public void setTitle(String title)
	{
		setObject("bundle_title", title);
	}
	
	public String getArtist()
	{
		return (String) getObject("bundle_artist");
	}
	
	public void setArtist(String artist)
	{
		setObject("bundle_artist", artist);
	}
	
	public String getExportLink()
	{
		return (String) getObject("export_link");
	}
	
	public void setExportLink(String exportLink)
	{
		setObject("export_link", exportLink);
	}
	
	/**
	 * getExportLinks reads this count to choose between the local and the API path.
	 */
	public Integer getTrackCount()
	{
		return (Integer) getObject("track_count");
	}
	
	public void setTrackCount(Integer trackCount)
	{
		setObject("track_count", trackCount);
	}
	
	/**
	 * Stored under the key "labels", not "label".
	 */
	public String getLabel()
	{
		return (String) getObject("labels");
	}
	
	public void setLabel(String label)
	{
		setObject("labels", label);
	}
	
	public String getTotalTime()
	{
		return (String) getObject("total_time");
	}
	
	public void setTotalTime(String totalTime)
	{
		setObject("total_time", totalTime);
	}
	
	public String getAvailableDate()
	{
		return (String) getObject("available_date");
	}
	
	public void setAvailableDate(String availableDate)
	{
		setObject("available_date", availableDate);
	}
	
	public String getDownloadDRM()
	{
		return (String) getObject("download_drm");
	}
	
	public void setDownloadDRM(String downloadDRM)
	{
		setObject("download_drm", downloadDRM);
	}
	
	public String getExportDRM()
	{
		return (String) getObject("export_drm");
	}
	
	public void setExportDRM(String exportDRM)
	{
		setObject("export_drm", exportDRM);
	}
	
	
	public String getPreviewDRM()
	{
		return (String) getObject("preview_drm");
	}
	
	public void setPreviewDRM(String previewDRM)
	{
		setObject("preview_drm", previewDRM);
	}
	
	
	public String getFlaggedNotes()
	{
		return (String) getObject("flagged_notes");
	}
	
	public void setFlaggedNotes(String flaggedNotes)
	{
		setObject("flagged_notes", flaggedNotes);
	}
	
	public String getFlaggedId()
	{
		return (String) getObject("flagged_id");
	}
	
	public void setFlaggedId(String flaggedId)
	{
		setObject("flagged_id", flaggedId);
	}
	
	
	public String getImageURL()
	{
		return (String) getObject("image_url");
	}
	
	public void setImageURL(String imageUrl)
	{
		setObject("image_url", imageUrl);
	}
	
	/**
	 * For one track, a fresh one-element vector is built on every call. For more tracks, the first
	 * successful API result is cached and returned from then on; if the call throws, the exception
	 * is logged, the field keeps its previous value (null on a first call) and a later call tries
	 * again.
	 */
	public Vector getExportLinks()
	{
		Vector v;
		
		Integer track_count = getTrackCount();
		 
		if ( track_count.intValue() == 1)
		{
			// Single track bundle - the bundle's own export link is the only one, no api call needed
			
			exportLinks = new Vector();
			exportLinks.addElement(getExportLink() );
			v = exportLinks;
		}
		else
		{
		 	if ( exportLinks == null) 
		 	{
		 		// Need to use any one of the exportLinks to get the complete list of exportLinks for each track
			 	API api = PlayMPEAPI.getInstance();
			 	try {
			 		// The bundle's own export link is the argument the API uses to look up the
			 		// full list.
			 		exportLinks = api.getExportLinks(getExportLink() );
			 	}
			 	catch (APIException ex) 
			 	{
			 		PMPELogger.getInstance().info(TAG, ex);
			 	}
		 	}
			v = exportLinks;
		}
		
		return v;
	}
	
	/**
	 * Filling the cache here means a multi-track bundle skips the API call in getExportLinks.
	 */
	public void setExportLinks(Vector exportLinks)
	{
		this.exportLinks = exportLinks;
	}

	/**
	 * Gives "Bundle: <id>, <artist>, <title>".
	 */
	public String toString()
	{
		return "Bundle: " + getBundleId() + ", " + getArtist() + ", " + getTitle();
	}
	
	
}
