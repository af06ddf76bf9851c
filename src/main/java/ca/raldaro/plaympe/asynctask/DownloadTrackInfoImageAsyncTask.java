package ca.raldaro.plaympe.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a track's artwork and shows it in the given view. It expects url = {image URL}. When
 * the URL is null or the download fails, the view keeps what it showed before.
 */
public class DownloadTrackInfoImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;
	
    public DownloadTrackInfoImageAsyncTask(ImageView imageView) {
      this.imageView = imageView;
    }
	
	@Override
	protected Bitmap doInBackground(String... url) {
		if (url[0] == null) {
			return null;
		}
		
		Bitmap bitmap = null;
		try {
			InputStream in = new URL(url[0]).openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
	    super.onPostExecute(result);

	    if (result != null) {
	    	imageView.setImageBitmap(result);
	    }
	 }
}
