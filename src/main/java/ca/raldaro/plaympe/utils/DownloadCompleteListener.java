/*
 * Callback through which a finished download reports its id and the resulting file path.
 */
package ca.raldaro.plaympe.utils;

public interface DownloadCompleteListener {
	
	public void onDownloadComplete(String trackId, String filePath);
}
