/*
 * Turns headset-hook presses into playback commands by counting taps over a one-second window. The
 * first tap creates a timer on the shared service; taps that arrive while that timer exists only
 * raise the count. When the timer fires, the count selects the action on the main thread: 1 pauses
 * or resumes, 2 goes to the next track and 3 goes to the previous one. The service's timer and
 * countTap fields carry this state between broadcasts, so the service must be set in MPService
 * before any hook press arrives.
 */
package ca.raldaro.plaympe.customcomponents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles media button broadcasts. Next and previous are only logged; headset hook taps drive
 * playback. The tap count and timer live on the StreamingPlayerService, not on this receiver.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
	private Timer timer;
	private int countTap;
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d("Event","Media4.0 button!");

	        KeyEvent key = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

	        // Only key-up events are handled, so one physical press is counted once instead of
	        // twice, once for down and once for up.
	        if (key.getAction() == KeyEvent.ACTION_UP) {
	            int keycode = key.getKeyCode();
	            
	            if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
	                Log.d("TestApp2", "Next Pressed");
	                
	            } else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
	                Log.d("TestApp2", "Previous pressed");
	                
	            }  else if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
		                Log.d("TestApp2", "Head Set Hook pressed");
		                
				// taps within one second are counted and handled together by the timer
				if(MPService.getInstance().getService().timer!=null){
					  System.out.println("Returned");
					  MPService.getInstance().getService().countTap++;
				    }
				else{
					MPService.getInstance().getService().countTap++;
					// The field is set before scheduling, so the next press sees an open window
					// and only adds to the count.
					MPService.getInstance().getService().timer = new Timer();
					MPService.getInstance().getService().timer.schedule(new TimerTask() {
				      @Override
						public void run() {
				    	 // The window is handled on the main thread, since next() and previous()
				    	 // update the views.
				    	 new Handler(Looper.getMainLooper()).post(new Runnable() {
				      @Override
						public void run() {
				    	 System.out.println("Count tap: "+MPService.getInstance().getService().countTap);
				    	 // Cleared first, so the press after this window opens a new one.
				    	 MPService.getInstance().getService().timer = null;
				    	 
				    	 // One tap: the checks run in the order file playing, stream playing, file
				    	 // paused, stream paused, and only the first match acts; if none match,
				    	 // nothing happens.
				    	 if(MPService.getInstance().getService().countTap==1){
				    		 
				    		 if(MPService.getInstance().getService().isFilePlaying()){
				    			 
				    			 MPService.getInstance().getService().processPauseFile();
				    		 }
				    		 else if(MPService.getInstance().getService().isStreamPlaying()){
				    			 
				    			 MPService.getInstance().getService().processPauseStream();
				    		 }
				    		 else if(MPService.getInstance().getService().isFilePaused()){
				    			 
				    			 MPService.getInstance().getService().processPlayFile();
				    		 }
				    		 else if(MPService.getInstance().getService().isStreamPaused()){
				    			 
				    			 // The stream resumes by requesting the track URL again with
				    			 // start_sec set to the current playbackHead; with a head of 42
				    			 // the request ends in "&start_sec=42". The parameter is joined
				    			 // with "&", so the URL must already carry a query.
				    			 MPService.getInstance().getService().processPlayStream(MPService.getInstance().getService().getTrack().getTrackURL()+"&start_sec="+MPService.getInstance().getService().playbackHead());
				    		 }
				    	 }
				    	 else if(MPService.getInstance().getService().countTap==2){
				    		 
				    		 if(MPService.getInstance().getService().isFilePlaying()){
				    			 MPService.getInstance().getService().processStopFile();
				    			 MPService.getInstance().getService().next();
				    			 MPService.getInstance().getService().processPlayFile();
				    		 }
				    		 else if(MPService.getInstance().getService().isStreamPlaying()){
				    			 MPService.getInstance().getService().processStopStream();
				    			 MPService.getInstance().getService().next();
				    			 // No start_sec is added, so the new stream starts from its
				    			 // beginning.
				    			 MPService.getInstance().getService().processPlayStream(MPService.getInstance().getService().getTrack().getTrackURL());
				    		 }
				    		 else if(MPService.getInstance().getService().isFilePaused()){
				    			 
				    			 MPService.getInstance().getService().processPlayFile();
				    		 }
				    		 else if(MPService.getInstance().getService().isStreamPaused()){
				    			 
				    			 MPService.getInstance().getService().processStopStream();
				    			 MPService.getInstance().getService().next();
				    		 }
				    	 }
				    	 else if(MPService.getInstance().getService().countTap==3){
				    		 
				    		 if(MPService.getInstance().getService().isFilePlaying()){
				    			 
				    			 MPService.getInstance().getService().processStopFile();
				    			 MPService.getInstance().getService().previous();
				    			 MPService.getInstance().getService().processPlayFile();
				    		 }
				    		 else if(MPService.getInstance().getService().isStreamPlaying()){
				    			 MPService.getInstance().getService().processStopStream();
				    			 MPService.getInstance().getService().previous();
				    			 MPService.getInstance().getService().processPlayStream(MPService.getInstance().getService().getTrack().getTrackURL());
				    		 }
				    		 else if(MPService.getInstance().getService().isFilePaused()){
				    			 
				    			 MPService.getInstance().getService().processStopFile();
				    			 MPService.getInstance().getService().previous();
				    			 
				    		 }
				    		 else if(MPService.getInstance().getService().isStreamPaused()){
				    			 
				    			 MPService.getInstance().getService().processStopStream();
				    			 MPService.getInstance().getService().previous();
				    			 
				    		 }
				    	 }
				    	 
				    	 // Reset after any count, including counts above three, which match no
				    	 // case and so do nothing.
				    	 MPService.getInstance().getService().countTap=0;
				      }});
				      }}, 1000);
				}
				    
	            }
	        }
	}
}
