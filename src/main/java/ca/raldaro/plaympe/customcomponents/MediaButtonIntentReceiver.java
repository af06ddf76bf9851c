package ca.raldaro.plaympe.customcomponents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles media button broadcasts. Next and previous are only logged; headset hook taps drive
 * playback. The tap count and timer live on the StreamingPlayer singleton, not on this receiver.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
	private Timer timer;
	private int countTap;
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d("Event","Media4.0 button!");

	        KeyEvent key = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

	        // Only key-up is handled, so each press and release counts as one tap.
	        if (key.getAction() == KeyEvent.ACTION_UP) {
	            int keycode = key.getKeyCode();
	            
	            if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
	                Log.d("TestApp2", "Next Pressed");
	                
	            } else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
	                Log.d("TestApp2", "Previous pressed");
	                
	            }  else if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
		                Log.d("TestApp2", "Head Set Hook pressed");
		                
				// taps within one second are counted and handled together by the timer
				if(StreamingPlayer.getInstance().timer!=null){
					  System.out.println("Returned");
					  StreamingPlayer.getInstance().countTap++;
				    }
				else{
					// The first tap opens a 1000 ms window. Taps inside the window only increase
					// the count.
					StreamingPlayer.getInstance().countTap++;
					StreamingPlayer.getInstance().timer = new Timer();
					StreamingPlayer.getInstance().timer.schedule(new TimerTask() {
				      @Override
						public void run() {
				    	 System.out.println("Count tap: "+StreamingPlayer.getInstance().countTap);
				    	 // Cleared first, so a tap during handling starts a fresh window.
				    	 StreamingPlayer.getInstance().timer = null;
				    	 
				    	 if(StreamingPlayer.getInstance().countTap==1){
				    		 
				    		 if(StreamingPlayer.getInstance().isFilePlaying()){
				    			 
				    			 StreamingPlayer.getInstance().pauseFile();
				    		 }
				    		 else if(StreamingPlayer.getInstance().isStreamPlaying()){
				    			 
				    			 StreamingPlayer.getInstance().pauseStream();
				    		 }
				    		 else if(StreamingPlayer.getInstance().isFilePaused()){
				    			 
				    			 StreamingPlayer.getInstance().playFile(StreamingPlayer.getInstance().getTrack().getFilePath());
				    		 }
				    		 else if(StreamingPlayer.getInstance().isStreamPaused()){
				    			 
				    			 // This resumes at the playback head, for example
				    			 // "...&start_sec=42". The "&" assumes the track URL already
				    			 // carries a query string.
				    			 StreamingPlayer.getInstance().playStream(StreamingPlayer.getInstance().getTrack().getTrackURL()+"&start_sec="+StreamingPlayer.getInstance().playbackHead());
				    		 }
				    	 }
				    	 else if(StreamingPlayer.getInstance().countTap==2){
				    		 
				    		 if(StreamingPlayer.getInstance().isFilePlaying()){
				    			 StreamingPlayer.getInstance().stopFile();
				    			 StreamingPlayer.getInstance().next();
				    			 StreamingPlayer.getInstance().playFile(StreamingPlayer.getInstance().getTrack().getFilePath());
				    		 }
				    		 else if(StreamingPlayer.getInstance().isStreamPlaying()){
				    			 StreamingPlayer.getInstance().stopStream();
				    			 StreamingPlayer.getInstance().next();
				    			 StreamingPlayer.getInstance().playStream(StreamingPlayer.getInstance().getTrack().getTrackURL());
				    		 }
				    		 else if(StreamingPlayer.getInstance().isFilePaused()){
				    			 
				    			 // A paused file resumes on a double tap instead of skipping.
				    			 StreamingPlayer.getInstance().playFile(StreamingPlayer.getInstance().getTrack().getFilePath());
				    		 }
				    		 else if(StreamingPlayer.getInstance().isStreamPaused()){
				    			 
				    			 // A paused stream moves to the next track but does not start it.
				    			 StreamingPlayer.getInstance().stopStream();
				    			 StreamingPlayer.getInstance().next();
				    		 }
				    	 }
				    	 else if(StreamingPlayer.getInstance().countTap==3){
				    		 
				    		 if(StreamingPlayer.getInstance().isFilePlaying()){
				    			 
				    			 StreamingPlayer.getInstance().stopFile();
				    			 StreamingPlayer.getInstance().previous();
				    			 StreamingPlayer.getInstance().playFile(StreamingPlayer.getInstance().getTrack().getFilePath());
				    		 }
				    		 else if(StreamingPlayer.getInstance().isStreamPlaying()){
				    			 StreamingPlayer.getInstance().stopStream();
				    			 StreamingPlayer.getInstance().previous();
				    			 StreamingPlayer.getInstance().playStream(StreamingPlayer.getInstance().getTrack().getTrackURL());
				    		 }
				    		 else if(StreamingPlayer.getInstance().isFilePaused()){
				    			 
				    			 // A paused track moves to the previous track without playing.
				    			 StreamingPlayer.getInstance().stopFile();
				    			 StreamingPlayer.getInstance().previous();
				    			 
				    		 }
				    		 else if(StreamingPlayer.getInstance().isStreamPaused()){
				    			 
				    			 StreamingPlayer.getInstance().stopStream();
				    			 StreamingPlayer.getInstance().previous();
				    			 
				    		 }
				    	 }
				    	 
				    	 // The count is reset after every window, including ignored counts above
				    	 // three.
				    	 StreamingPlayer.getInstance().countTap=0;
				      }}, 1000);
				}
				    
	            }
	        }
	}
}
