/*
 * Holds one list row's data: titles stripped of HTML, its track and bundle, checkbox and selection
 * flags, and a thumbnail decoded from localImagePath. The adapter asks hasImages and calls
 * loadImageForMemory when the bitmap is missing or recycled; freeImageForMemory recycles it so the
 * next bind decodes it again. Decoding reads the file's bounds first and then decodes at a reduced
 * sample size aimed at 96 by 96.
 */
package ca.raldaro.plaympe.customcomponents;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;

import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.PMPETrack;

public class TableRowDataHolder
{
	public boolean isMyLibrary = false;
	public Bitmap 	icon;
	public String 	artistTitle;
	public String 	trackTitle;
	public boolean	checked;
	public boolean	selected;
	public boolean	imgeLoaded;
	public PMPETrack   track;
	public PMPEBundle   bundle;
	public String localImagePath;
	
	public TableRowDataHolder(Bitmap icon, String artistTitle, String trackTitle,PMPEBundle bundle,PMPETrack track)
	{
		this.icon = icon;
		// Html.fromHtml turns markup and entities in the title into plain text.
		this.artistTitle = Html.fromHtml(artistTitle).toString();
		this.trackTitle = Html.fromHtml(trackTitle).toString();
		this.bundle = bundle;
		this.track = track;
	}
	
	public TableRowDataHolder(Bitmap icon, String artistTitle, String trackTitle,PMPEBundle bundle,PMPETrack track,boolean MyLibrary)
	{
		this.icon = icon;
		this.artistTitle = Html.fromHtml(artistTitle).toString();
		this.trackTitle = Html.fromHtml(trackTitle).toString();
		this.bundle = bundle;
		this.track = track;
		isMyLibrary = MyLibrary;
	}
	
	/**
	 * Leaves every field null or false, so the row has no titles, track, bundle or image until
	 * set.
	 */
	public TableRowDataHolder()
	{
	}
	
	public PMPETrack getTrack() {
		return track;
	}
	
	public PMPEBundle getBundle() {
		return bundle;
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	public void setSelected(boolean select)
	{
		this.selected = select;
	}
	
	/**
	 * Setting a path decodes the thumbnail at once.
	 */
	public void setImagePath(String path)
	{
		this.localImagePath = path;
		loadImageForMemory();
	}
	
	public Bitmap decodeSampledBitmapFromResource(String file,
	        int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set, this call fills only outWidth and outHeight.
	    BitmapFactory.decodeFile(file, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(file, options);
	}	
	
	/**
	 * Divides the smaller image side by the matching requested side: a 400 by 300 image with 96 by
	 * 96 requested gives round(300 / 96) = round(3.125) = 3; an image within the request keeps 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width  = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        if (width > height) {
		        inSampleSize = Math.round((float)height / (float)reqHeight);
	        } else {
	    		inSampleSize = Math.round((float)width / (float)reqWidth);
	        }
	    }
	    return inSampleSize;
	}

	public void loadImageForMemory()
	{
		System.out.println("loading image from memory");
		if(this.localImagePath != null)
		{
			// Thumbnails are always requested at 96 by 96, whatever size the adapter gives the
			// view.
			this.icon = decodeSampledBitmapFromResource(this.localImagePath, 96, 96);
			// imgeLoaded becomes true on the first decode and is never reset, even after
			// freeImageForMemory.
			imgeLoaded = true;
		}
		else
			this.icon = null;
	}
	
	public void freeImageForMemory()
	{
		if(this.icon != null)
		{
			// The bitmap is recycled and then nulled so hasImages reports false and the next bind
			// reloads it.
			this.icon.recycle();
			this.icon = null;
		}
	}
	
	public boolean hasImages()
	{
		// A recycled bitmap counts as missing, so getView decodes it again before showing it.
		return this.icon != null && !this.icon.isRecycled();
	}
	
	public boolean isImageLoaded() {
		return imgeLoaded;
	}

}
