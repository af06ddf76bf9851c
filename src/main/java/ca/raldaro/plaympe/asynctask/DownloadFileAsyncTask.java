/*
 * Downloads one track file into a Play_MPE folder under the public Music directory, shows progress
 * in a notification, and writes the track's artist, album and titles into the file's ID3 tags. It
 * then tells the listener where the file was saved. doInBackground does the network and disk work
 * and publishes progress now and then. onProgressUpdate and onPostExecute run on the UI thread and
 * share a notification id, which is the track id parsed as an int. The result is the saved path,
 * or an empty string when the download fails before the file is complete.
 */
package ca.raldaro.plaympe.asynctask;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.R;
import ca.raldaro.plaympe.Utils;
import ca.raldaro.plaympe.utils.DownloadCompleteListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class DownloadFileAsyncTask extends AsyncTask<String, Integer, String> {
    private Context mainContext;
	private NotificationManager mManager;
	private Notification notification;
	private PMPETrack track;
	private DownloadCompleteListener listener;

    public DownloadFileAsyncTask(Context con, NotificationManager mManager, Notification notification, PMPETrack track, DownloadCompleteListener listener) {
        mainContext=con;
        this.mManager=mManager;
        this.notification=notification;
        this.track = track;
        this.listener=listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... sUrl) {
    	String response = "";
    	InputStream input = null;
    	OutputStream output = null;
    	
    	try {
			URL url = new URL(sUrl[0]);
			URLConnection connection = url.openConnection(); 
			connection.connect();
			
			// Used only for the percentage and the total shown in the notification.
			int fileLength = connection.getContentLength();
			System.out.println("FILENAME: " + this.track.getTrackId());
			System.out.println("URL: " + sUrl[0]);
			// download the file 
			String filename = connection.getHeaderField("Content-disposition");
			// The file name is the text between the first and last double quote of the
			// Content-disposition header, or, when not quoted, between its first '=' and the next
			// ';'. If that header is missing, a NullPointerException ends the download with an
			// empty result.
			filename = filename.indexOf("\"") >= 0 ? filename.substring(filename.indexOf("\"") + 1, filename.lastIndexOf("\""))
					: filename.split("=", 2)[1].split(";")[0].trim();
			System.out.println(filename);
			// The file body is read through a second stream opened on the URL; the first
			// connection is used only for its headers.
			input = new BufferedInputStream(url.openStream());
			File dir = new File(Environment.getExternalStoragePublicDirectory(  
				    Environment.DIRECTORY_MUSIC)+File.separator+"Play_MPE");
			dir.mkdirs();
			// getName keeps only the last path element of the server's name. The check below
			// throws IOException when the resolved file would still fall outside the folder, so
			// nothing is written and the result stays empty.
			File diskPath = new File(dir, new File(filename).getName());
			if (!diskPath.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) {
				throw new IOException("Invalid file name: " + filename);
			}
			output = new FileOutputStream(diskPath);
			
			byte data[] = new byte[1024];

			long total = 0;
			int count;
			int numLoops = 1;
			while ((count = input.read(data)) != -1) {
			    total += count;
			    // This fires once per window. The first time is when total reaches 20 KiB (20 ×
			    // 1024 × 1). numLoops then becomes 21, so the next update comes at 420 KiB, then
			    // at 820 KiB, and every 400 KiB after that. Each read is at most 1024 bytes and
			    // each window is at least 1024 bytes wide, so no window is skipped.
			    if ((total/(data.length*numLoops))==20) {
			    	numLoops+=20;
			    	System.out.println("Updated");
			    	// Sends the percent, the total length and the bytes read so far, in the order
			    	// onProgressUpdate reads them as progress[0], [1] and [2].
			    	publishProgress((int)((total*100)/fileLength), fileLength, (int)total);
			    }
			    
			    // writing data to file
			    output.write(data, 0, count);
			}
			output.flush();

			// closing streams
			output.close();
			input.close();
			// The path is the result only once the whole file is written.
			response = diskPath.getPath();

			// Tagging runs after the path is set. A tagging failure is swallowed by the catch
			// below, but the download still returns its path.
			MusicMetadataSet src_set = new MyID3().read(diskPath); // read metadata
			System.out.println("ARTIST: " + track.getArtist());
			System.out.println("ALBUM: " + track.getAlbum());
			System.out.println("TITLE: " + track.getTitle());
			System.out.println("TITLE2: " + track.getTrackDescription());
			System.out.println("BUNDLE: " + track.getBundleTitle());
			// The track title goes into the constructor, the bundle title is used as the album,
			// and the track description is used as the song title.
			MusicMetadata metadata = new MusicMetadata(track.getTitle());
			metadata.setAlbum(track.getBundleTitle());
			metadata.setArtist(track.getArtist());
			metadata.setSongTitle(track.getTrackDescription());
			new MyID3().update(diskPath, src_set, metadata); // update metadata	

    	} catch (Exception e) {
    	} finally {
    		Utils.closeStreams(input, output, null);
    	}

        return response;
    }
    
    /**
     * Formats a byte count with one decimal; with si false it uses powers of 1024 and "i" units.
     * For 1536 bytes, exp = floor(ln 1536 / ln 1024) = 1, the prefix is "Ki", and 1536 / 1024 =
     * 1.5, giving "1.5 KiB". Counts below one unit stay as "N B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    	// update the download notification
    	notification.contentView.setProgressBar(R.id.downloadProgressBar, 100, progress[0], false);
    	String completed = humanReadableByteCount(progress[2], false);
    	String total = humanReadableByteCount(progress[1], false);
    	String progressText = completed  + "/" + total;
    	notification.contentView.setTextViewText(R.id.progressText,progressText);
    	// The notification id is the track id as an int, so a non-numeric track id throws
    	// NumberFormatException here and in onPostExecute.
    	mManager.notify(Integer.parseInt(this.track.getTrackId()), notification);
    }

    @Override
    protected void onPostExecute(String result) {
    	// Removes the progress notification before reporting, whether the result is a path or
    	// empty.
    	mManager.cancel(Integer.parseInt(this.track.getTrackId()));
        listener.onDownloadComplete(this.track.getTrackId(), result);
    }

}
