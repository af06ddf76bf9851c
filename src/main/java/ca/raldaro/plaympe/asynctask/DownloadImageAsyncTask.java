/*
 * Caches one image from a URL into a Play_MPE/images folder on external storage and points one or
 * two row holders at the cached file. doInBackground returns the local path, or null for a null
 * URL or any failure. An existing file with the same name is reused without network access.
 * onPostExecute sets the path, or null, on the recent holder, and on the sorted holder when there
 * is one, then reports to the listener. The decoding helpers scale a bitmap down toward a
 * requested size.
 */
package ca.raldaro.plaympe.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import ca.raldaro.plaympe.Utils;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;
import ca.raldaro.plaympe.utils.DownloadCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImageAsyncTask extends AsyncTask<String, Integer, String> {
    private TableRowDataHolder recentView;
    /**
     * May be null; only the recent holder is required.
     */
    private TableRowDataHolder sortedView;
    private DownloadCompleteListener listener;
    

    public DownloadImageAsyncTask(DownloadCompleteListener listener, TableRowDataHolder recent, TableRowDataHolder sorted) {
        this.listener = listener;
        this.recentView=recent;
        this.sortedView=sorted;
    }

    @Override
    protected String doInBackground(String... sUrl) {
    	InputStream in = null;
    	OutputStream output = null;
    	File storagePath = null;
		try {
			// Create folder if it does not exist
			File dir = new File(Environment.getExternalStorageDirectory()+File.separator+"Play_MPE"+File.separator+"images");
			dir.mkdirs();
			
			// Create .nomedia if it does not exist
			String NOMEDIA_FILE = ".nomedia";
			File nomedia = new File(dir, NOMEDIA_FILE);
			if (!nomedia.exists()) {
				try {
					System.out.println("NOMEDIA: " + nomedia.createNewFile());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (sUrl[0] == null) {
				return null;
			}
			System.out.println("URLS: " + sUrl[0]);
			System.out.println("URLS: " + sUrl[0].substring(sUrl[0].lastIndexOf("/")));
		    // The cache name is the text after the last '/', so an image at .../art/cover.jpg is
		    // stored as images/cover.jpg. Two URLs that end in the same name share one file.
		    storagePath = new File(dir, sUrl[0].substring(sUrl[0].lastIndexOf("/")+1));
		    if (storagePath.exists()) {
		    	return storagePath.getPath();
		    }
			URL url = new URL(sUrl[0]);
			in = url.openStream();
			output = new FileOutputStream(storagePath);
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
				output.write(buffer, 0, bytesRead);
			}
			output.close();
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			// A partly written file would be reused as the image from then on.
			storagePath.delete();
			return null;
		} catch (RuntimeException re) {
			re.printStackTrace();
			return null;
		} finally {
			Utils.closeStreams(in, output, null);
		}

        return (storagePath==null) ? null : storagePath.getPath();
    }
    
    /**
     * Returns 1 when the image already fits. Otherwise it divides the smaller side by its
     * requested size and rounds. For a 600×300 image and 96×96, width is greater than height, so
     * the factor is round(300 / 96) = round(3.125) = 3.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }
    
    /**
     * Decodes twice. The first pass, with inJustDecodeBounds set, fills only outWidth and
     * outHeight, and the factor is computed from them. The second pass decodes the pixels at that
     * factor.
     */
    private Bitmap decodeSampledBitmapFromResource(String file, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file,op);

        // Calculate inSampleSize
        op.inSampleSize = calculateInSampleSize(op, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        op.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file,op);
    }
    
    @Override
    protected void onPostExecute(String result) {
    	if (result!=null) {
	    	decodeSampledBitmapFromResource(result, 96, 96);
	    	recentView.setImagePath(result);
	    	if (this.sortedView!=null) {
	    		sortedView.setImagePath(result);
	    	}
    	}
    	else {
    		recentView.setImagePath(null);
	    	if (this.sortedView!=null) {
	    		this.sortedView.setImagePath(null);
	    	}
	    	System.out.println("Set null image");
    	}
    	
    	// The listener always gets a null key, together with the path or null.
    	listener.onDownloadComplete(null, result);
    }

}
