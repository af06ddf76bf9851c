/*
 * Declares the callbacks a button cell fires for stream playback and stop, library and local
 * playback, download, add-to-local, playlist, flag, unflag and track-info actions, and seven
 * distinct int constants, 1 to 7, named after some of those actions.
 */
package ca.raldaro.plaympe.utils;

import ca.raldaro.plaympe.BaseFragment;

public interface ButtonCellListener {
	
	public static final int PLAY = 1;
	public static final int DOWNLOAD = 2;
	public static final int PLAY_MYLIBRARY = 3;
	public static final int PLAY_LOCAL = 4;
	public static final int TRACK_INFO = 5;
	public static final int STOP = 6;
	public static final int ADD_TO_LOCAL = 7;
	
	public void buttonCell_playStream();
	public void buttonCell_stopStream();
	public void buttonCell_playMyLibraryFile();
	public void buttonCell_playLocalFile();
	public void buttonCell_download();
	public void buttonCell_addToLocal();
	public void buttonCell_addToPlaylist();
	public void buttonCell_flag();
	public void buttonCell_unflag();
	public void buttonCell_trackInfo(BaseFragment base);
}
