/*
 * Queues tracks for file download and starts at most maxSimultaneousDownloads of them at a time.
 * On each pass startNewDownload posts a notification showing the artist and title of every pending
 * track it visits, and for those under the limit it has DownloadExportLinksAsyncTask fetch the
 * link and hand it to a DownloadFileAsyncTask. onDownloadComplete finds the finished track by id,
 * stores its file path, adds successful non-video downloads to the "mylibrary" list and starts the
 * next one. setMainActivity must be called before startNewDownload, which builds notifications
 * from the activity.
 */
package ca.raldaro.plaympe.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import ca.raldaro.plaympe.DatabaseException;
import ca.raldaro.plaympe.PMPEDatabase;
import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.PMPETrackList;
import ca.raldaro.plaympe.R;
import ca.raldaro.plaympe.asynctask.DownloadExportLinksAsyncTask;
import ca.raldaro.plaympe.asynctask.DownloadFileAsyncTask;

import java.util.ArrayList;

public class DownloadManager implements DownloadCompleteListener {

	private static DownloadManager INSTANCE;
	private Activity mainActivity;
	private int maxSimultaneousDownloads =1;
	private int currentNumberOfDownloads = 0;
	
	private ArrayList<PMPETrack> pendingDownloadTracks = new ArrayList<PMPETrack>();
	private ArrayList<PMPETrack> currentDownloadingTracks = new ArrayList<PMPETrack>();
	public static synchronized DownloadManager getInstance() {
		if ( INSTANCE == null ) {
			INSTANCE = new DownloadManager();
		}
		return INSTANCE;
	}
	
	public synchronized void setMainActivity(Activity main) {
		mainActivity = main;
	}
	
	/**
	 * Queues only; the caller must call startNewDownload to begin.
	 */
	public synchronized void addNewTrack(PMPETrack track) {
		pendingDownloadTracks.add(track);
	}
	
	/**
	 * Appends every track in order, duplicates included, without starting a download.
	 */
	public synchronized void addNewTracks(ArrayList<PMPETrack> list) {
		for ( int i = 0; i < list.size(); i++ ) {
			pendingDownloadTracks.add(list.get(i));
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void startNewDownload() {
		// A track left waiting because the limit is reached still gets its notification posted
		// again on every pass.
		for ( int i = 0; i < pendingDownloadTracks.size(); i++ ) {
			PMPETrack track = pendingDownloadTracks.get(i);
			
			RemoteViews contentView = new RemoteViews(mainActivity.getPackageName(), R.layout.download_cell_layout);
		    contentView.setTextViewText(R.id.title, track.getArtist());
		    contentView.setTextViewText(R.id.text, track.getTitle());

		    
		    String ns = Context.NOTIFICATION_SERVICE;
		    NotificationManager mNotificationManager = (NotificationManager) mainActivity.getSystemService(ns);
		    Notification notification = new Notification(R.drawable.downloading_notification, "Play MPE Download", System.currentTimeMillis());
		    notification.contentView = contentView;
		    
		    Intent notificationIntent = new Intent();        
		    PendingIntent contentIntent = PendingIntent.getActivity(mainActivity, 0, notificationIntent, 
		            PendingIntent.FLAG_CANCEL_CURRENT);
		    notification.contentIntent = contentIntent;
		    // The notification id is the parsed track id, so a non-numeric id throws
		    // NumberFormatException, and later passes replace the same track's notification.
		    mNotificationManager.notify(Integer.parseInt(track.getTrackId()), notification);
		    
		    System.out.println("TrackID: " + track.getTrackId());
			
			if ( maxSimultaneousDownloads > currentNumberOfDownloads ) {
				DownloadFileAsyncTask task = new DownloadFileAsyncTask(mainActivity, mNotificationManager, notification, track, this);
				// Get the downloadLink off the UI thread; that task then starts the download with the
				// first link.
				DownloadExportLinksAsyncTask t = new DownloadExportLinksAsyncTask(track, task);
				t.execute();
				// Move the object into current d/l track
				currentDownloadingTracks.add(pendingDownloadTracks.remove(i));
				// Stepping back after the removal makes the next iteration read the track that
				// slid into slot i.
				i--;
				currentNumberOfDownloads++;
				System.out.println("Currently downloading: " + currentNumberOfDownloads);
				
			}
		}
	}
	@Override
	public synchronized void onDownloadComplete(String trackId, String filePath) {
		
		// Tracks are matched by id ignoring case; the file path is stored even when it is empty.
		for ( int i = 0; i < currentDownloadingTracks.size(); i++ ) {
			PMPETrack track = currentDownloadingTracks.get(i);
			if ( track.getTrackId().equalsIgnoreCase(trackId) ) {
				currentDownloadingTracks.remove(i);
				track.setFilePath(filePath);
				
					// A failed download reports an empty path and is not added to the library.
					if ( filePath.length() > 0 && !track.getExportURL().contains("download_video") ) {
						try {
							PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylibrary");
							// The contains check keeps a track from being listed twice, and save
							// writes the updated list; a DatabaseException is only printed.
							if ( !list.contains(track) ) {
								list.addTrack(track);
								list.save();
							}
						} catch (DatabaseException e) {
							e.printStackTrace();
						}
					
					}
				
				
				
				break;
			}
		}
		// The count drops even when no current track matched the id, then the next pending track
		// is started.
		currentNumberOfDownloads--;
		startNewDownload();
	}
}
