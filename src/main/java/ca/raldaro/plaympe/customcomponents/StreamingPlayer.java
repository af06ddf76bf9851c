package ca.raldaro.plaympe.customcomponents;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;

import ca.raldaro.plaympe.NowPlayingFragment;
import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.asynctask.AsyncTaskCompleteListener;
import ca.raldaro.plaympe.asynctask.StreamCheckAsyncTask;
import ca.raldaro.plaympe.utils.ListViewRefreshListener;

import com.norlazo.CircularByteBuffer;
import com.norlazo.MPEStreamPlayer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

/**
 * API 11 is required for executeOnExecutor and the THREAD_POOL_EXECUTOR used in playStream.
 */
@TargetApi(11)
public class StreamingPlayer implements AudioTrack.OnPlaybackPositionUpdateListener, AsyncTaskCompleteListener<ArrayList<?>>, MediaPlayer.OnCompletionListener
{
	public boolean crapPlay;
	public int countTap = 0;
	public Timer timer = null;
	private float secretTime = 0;
	private MPEAsyncTask mpeThread;
	private AudioTrackAsyncTask audioTrackThread;
	private MPEStreamPlayer mpePlayer;
	private AudioTrack audioTrack;
	private MediaPlayer mediaPlayer;
	private PMPETrack currentTrack;
	private PMPEBundle currentBundle;
	private ArrayList<PMPETrack> currentPlaylist;
	private ListViewRefreshListener refreshListener;
	public static StreamingPlayer INSTANCE = null;
	private boolean shouldPlayIconAppear = false;
	private boolean isStreamGoingToPlay = false;
	private boolean filePaused = false;
	private boolean streamPaused = false;
	
	/**
	 * Handles global media player state
	 */
	public StreamingPlayer() 
	{
		this.mpePlayer = new MPEStreamPlayer();
		// The track is 44.1 kHz, 16-bit stereo streaming PCM with the minimum buffer size. All the
		// 44100 factors in this class assume this rate.
		this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
		audioTrack.setPlaybackPositionUpdateListener(this);
		this.mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
	}
	
	public void setRefreshListener(ListViewRefreshListener inListener)
	{
		refreshListener = inListener;
	}
	
	/**
	 * Retrieves playlist icon should show state
	 * @return true = show icon; false = don't show icon
	 */
	public boolean getShouldPlayIconAppear()
	{
		return shouldPlayIconAppear;
	}
	
	/**
	 * sets the state of the icon
	 * @param inBool to set value
	 */
	public void setShouldPlayIconAppear(boolean inBool)
	{
		shouldPlayIconAppear = inBool;
	}
	
	public boolean isStreamGoingToPlay()
	{
		return isStreamGoingToPlay;
	}
	
	public void setIsStreamGoingToPlay(boolean bool)
	{
		isStreamGoingToPlay = bool;
	}
    
	/**
	 * Retrieve the singleton instance of player
	 * @return class instance
	 */
	public static StreamingPlayer getInstance() 
	{
		// The instance is created lazily on first use, without synchronization.
		if(INSTANCE == null) {
			INSTANCE = new StreamingPlayer();
		}
			
		return INSTANCE;
	}
    
	/**
	 * Plays a file
	 * @param inPath to file
	 */
	public void playFile(final String inPath)
	{
		isStreamGoingToPlay = false;
		// A paused player is resumed in place. Any other state prepares the path anew on a
		// background thread, because prepare() blocks.
		if(mediaPlayer !=null && isFilePaused()){
			filePaused = false;
			mediaPlayer.start();
		}else{
			filePaused = false;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (StreamingPlayer.this) {
						// stopFile() releases and nulls the player, so a new one is built here with
						// the completion listener attached again. stopFile() waits on the same lock
						// until the player is prepared and started.
						if (mediaPlayer == null)
						{
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setOnCompletionListener(StreamingPlayer.this);
						}
					
						try
			            {
			            	mediaPlayer.setDataSource(inPath);

			            	mediaPlayer.prepare();
			            	// start() runs only once setDataSource and prepare have succeeded.
			            	mediaPlayer.start();
			            }
						catch (IllegalArgumentException e) { e.printStackTrace(); }
						catch (SecurityException e) { e.printStackTrace(); }
						catch (IllegalStateException e) { e.printStackTrace(); } 
						catch (IOException e) { e.printStackTrace(); }
					}
				}
				
			});

			thread.start();
		}
	}
	
	/**
	 * Stops a file and cleans up the player
	 */
	public synchronized void stopFile()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			filePaused = false;
		}
	}
	
	/**
	 * Pauses a file
	 */
	public void pauseFile()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.pause();
			filePaused = true;
		}
	}
	
	public int convertTime(){
		final int SECONDS_IN_MINUTE = 60;
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
		int returnSeconds = 0;
		try {
			Date date = formatter.parse(currentTrack.getTotalTime());
			returnSeconds = (date.getMinutes() * SECONDS_IN_MINUTE) + (date.getSeconds());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Returns the track length in seconds, minus one. For example, "03:25" gives 3 * 60 + 25 -
		// 1 = 204. If parsing fails, the result is -1.
		return returnSeconds - 1;
	}
    
	/**
	 * Starts the streaming play back
	 * @return true if successful; false if error
	 */
    public boolean playStream(String trackURL) 
    {
    	streamPaused = false;
        StreamCheckAsyncTask check = new StreamCheckAsyncTask(this);
        Object isValid = null;
        
        try {
			// get() blocks the calling thread until the stream check finishes. If it is
			// interrupted or fails, the stream is still started.
			isValid = check.execute(trackURL).get();
			if (!(Boolean) isValid) { System.out.println("Oh, not found"); return false; }
		} 
        catch (InterruptedException e) { e.printStackTrace(); } 
        catch (ExecutionException e) { e.printStackTrace(); }
    	
    	// Since API 11, plain execute() runs tasks one after another, so the thread pool lets the
    	// decode task and the playback task run at the same time.
    	if (Build.VERSION.SDK_INT >= 11) 
    	{
	    	mpeThread = new MPEAsyncTask();
	    	mpeThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trackURL);
	    	
	    	audioTrackThread = new AudioTrackAsyncTask();
	    	audioTrackThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trackURL);
    	} 
    	else 
    	{
	    	mpeThread = new MPEAsyncTask();
	    	mpeThread.execute(trackURL);
	    	
	    	audioTrackThread = new AudioTrackAsyncTask();
	    	audioTrackThread.execute(trackURL);
    	}
    	return true;
    }
    
    /**
     * Async task to decode the stream
     */
    private class MPEAsyncTask extends AsyncTask<String, Void, Void>
    {
		protected Void doInBackground(String... params) 
		{
			String trackURL = params[0];
			mpePlayer.Play(trackURL);
			
			return null;
		}
    }

    /**
     * Async task to play the streaming audio
     */
    private class AudioTrackAsyncTask extends AsyncTask<String, Void, Void> 
    {    	
		@Override
		protected Void doInBackground(String... params) 
		
		{
			int tempStartTime = 0;
			final String START_TIME_INDICATOR = "&start_sec=";
			String trackURL = params[0];
			// The offset is read from just after "&start_sec=" to the end of the URL. That
			// parameter must therefore come last and hold only digits; otherwise parseInt throws
			// outside the try block below.
			if (trackURL.contains(START_TIME_INDICATOR))
				tempStartTime = Integer.parseInt(trackURL.substring(trackURL.indexOf(START_TIME_INDICATOR)+START_TIME_INDICATOR.length()));
			System.out.println("ENDTIME: " + tempStartTime);
			
			try 
			{	
				System.out.println(currentTrack.getTitle());
				// The notification period is in frames at 44100 Hz. For a "03:25" track with no
				// start offset, convertTime() is 204, so the period is (204 - 0 - 1) * 44100 =
				// 8952300 frames. onPeriodicNotification then moves to the next track.
				audioTrack.setPositionNotificationPeriod(((convertTime() - tempStartTime) - 1) *  44100);
				System.out.println("Convert time: " + convertTime());
				System.out.println("Calc time: " + (convertTime() - tempStartTime));
				int totalWrite = 0;
				int maxRead = 0;
				byte[] buff = new byte[16384];
				boolean waitingToPlay = true;
				do // loop until stopped (or end of the file)
				{
					// read from the buffer
					maxRead = CircularByteBuffer.getInstance().getInputStream().read(buff);
									
					// if no more buffer, exit loop
					if (maxRead <= 0)
					{
						return null;
					}
					
					// stop once the playback head reaches the track length
					if (audioTrack.getPlaybackHeadPosition() >= convertTime() * 44100)
					{
						System.out.println("I broke the loop");
						return null;
					}

					// write the next playback chunk
					totalWrite += maxRead;
					audioTrack.write(buff, 0, maxRead);

					// start playback once enough data is buffered
					if (totalWrite > 60000 && waitingToPlay)
					{
						audioTrack.play();
						waitingToPlay = false;
					}
				}
				while (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED || waitingToPlay);
			} 
			catch (Exception e) 
			{ 
				e.printStackTrace(); System.out.println("EXCEPTION CAUGHT"); 
			}
			return null;
		}
    }

	@Override
	public void onMarkerReached(AudioTrack track) {
		System.out.println("marker note");
		stopStream();
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
		System.out.println("position note");
		next();
		// Advances currentTrack first, so the restarted stream uses the next track's URL.
		stopStream();
		playStream(currentTrack.getTrackURL());
	}
	
	/**
	 * Pauses the streaming audio
	 */
	public void pauseStream() 
	{
		// The position is added before stopStream() flushes the track, so secretTime accumulates
		// the played seconds across pauses.
		secretTime += getStreamingPosition();
		streamPaused = true;
	    stopStream();
	}
	
	/**
	 * Completely stops audio streaming
	 */
	public void stopStream()
	{
		// The decoder is stopped first, then the track is stopped and flushed, and finally the
		// shared buffer is cleared so a later stream does not replay old bytes.
		mpePlayer.Stop();
		audioTrack.stop();
		audioTrack.flush();
		CircularByteBuffer.getInstance().clear();
	}
	
	
	public void cleanAllLoadedTracks()
	{
		currentBundle = null;
		currentTrack = null;
		currentPlaylist = null;
		isStreamGoingToPlay = false;
	}
	
    /**
     * Puts the secret time where the playback left off
     * @param inNumber time to use
     */
   public void setSecretTime(int inNumber)
    {
    	secretTime = inNumber;
    }
    
    /**
     * Retrieves the secretTime value
     * @return secret time
     */
    public float getSecretTime(){
    	return secretTime;
    }

    /**
     * Checks status of playback
     * @return true if stream or file is playing
     */
    public boolean isPlaying()
    {
    	if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING || (mediaPlayer!=null && mediaPlayer.isPlaying())){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Checks state of non-streaming audio
     * @return true = playing; false = not playing
     */
    public boolean isFilePlaying()
    {
    	return (mediaPlayer != null && mediaPlayer.isPlaying());
    }
    
    /**
     * Checks state of streaming audio
     * @return true = playing; false = not playing
     */
    public boolean isStreamPlaying()
    {
    	return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }
    
    public boolean isPaused(){
    	return false;
    }
    
    public boolean isStreamPaused(){
    	return streamPaused;
    }
    
    public boolean isFilePaused(){
    	return filePaused;
    }
    
    public boolean isFileStopped(){
    	return false;
    }
    
	public boolean isStreamStopped(){
    	return false;
	}
    
    /**
     * Retrieves the bundleID
     * @return a string value
     */
    public String getBundleID()
    {
    	return this.currentBundle.getBundleId();
    }
    
    /**
     * Sets the current bundle
     * @param inBundle bundle to set
     */
    public void setBundle(PMPEBundle inBundle)
    {
    	this.currentBundle = inBundle;
    }

    /**
     * Gets the PMPEBundle
     * @return the current bundle
     */
    public PMPEBundle getBundle()
    {
    	return currentBundle;
    }
    
    /**
     * Retrieves the trackID
     * @return a track identifier
     */
    public String getTrackID()
    {
    	return this.currentTrack.getTrackId();
    }
    
    /**
     * Sets one track
     * @param track the only track of the playlist
     */
    public void setTracks(PMPETrack track)
    {
    	this.currentTrack = track;
    	// The playlist is replaced with a new list that holds only this track.
    	this.currentPlaylist = new ArrayList<PMPETrack>();
    	currentPlaylist.add(currentTrack);
    }
    
    /**
     * Sets all tracks based on the PMPEBundle
     * @param inBundle a list of tracks
     * @param track currently selected
     */
    public void setTracks(ArrayList<PMPETrack> inBundle, PMPETrack track)
    {
    	// The list is kept as given, and the track is expected to be in it for next() and
    	// previous().
    	this.currentPlaylist = inBundle;
    	this.currentTrack = track;
    }
    
    /**
     * Gets the current track
     * @return a PMPETrack value
     */
    public PMPETrack getTrack()
    {
    	return currentTrack;
    }
    
    /**
     * Calculates how many tracks contain in current bundle
     * @return how many tracks are in the bundle
     */
    public int totalNumberOfTracks()
    {
    	if (currentPlaylist == null) return 0;
    	return currentPlaylist.size();
    }
    
    /**
     * Calculates what track is currently playing
     * @return an integer of the track
     */
    public int currentTrackNumberPlaying()
    {
    	if (currentPlaylist == null) {
    		return 0; 
    	}
    	else
    	{
    		int incrementValue = 0;
    		for (; incrementValue < currentPlaylist.size(); incrementValue++)
    		{
    			if (currentTrack.getTrackId().equalsIgnoreCase(currentPlaylist.get(incrementValue).getTrackId()))
    				break;
    		}
    		// The position is 1-based. If the current track is not in the playlist, the result is
    		// size() + 1.
    		return ++incrementValue;
    	}
    }
    
    /**
     * Goes to the next track
     */
    public void next()
    {
    	resetPlayback();
    	refreshListener.refreshListView();
    	
    	// If the current track's id matches no entry, currentTrack stays unchanged.
    	for (int i = 0; i < currentPlaylist.size(); i++)
    	{
    		if (currentTrack.getTrackId().equalsIgnoreCase(currentPlaylist.get(i).getTrackId()))
    		{
    			// Past the last track, playback wraps to the first one.
    			if (i+1 >= currentPlaylist.size())
    			{
    				currentTrack = currentPlaylist.get(0);
    				NowPlayingFragment.getInstance().updateCounter();
    				NowPlayingFragment.getInstance().resetProgressStreaming();
    			}
    			else
    			{
    				currentTrack = currentPlaylist.get(i+1);
    				NowPlayingFragment.getInstance().updateCounter();
    				NowPlayingFragment.getInstance().resetProgressStreaming();
    			}
    			break;
    		}
    	}
    }
    
    /**
     * Goes to the previous song
     */
    public void previous()
    {
    	resetPlayback();
    	
    	for (int i = 0; i < currentPlaylist.size(); i++)
    	{
    		if (currentTrack.getTrackId().equalsIgnoreCase(currentPlaylist.get(i).getTrackId()))
    		{
    			// Before the first track, playback wraps to the last one.
    			if (i-1 < 0)
    			{
    				currentTrack = currentPlaylist.get(currentPlaylist.size()-1);
    				NowPlayingFragment.getInstance().updateCounter();
    				NowPlayingFragment.getInstance().resetProgressStreaming();
    			}
    			else
    			{
    				currentTrack = currentPlaylist.get(i-1);
    				NowPlayingFragment.getInstance().updateCounter();
    				NowPlayingFragment.getInstance().resetProgressStreaming();
    			}
    			break;
    		}
    	}
    }
    
    /**
     * Retrieves the playback head offset
     * @return an integer value
     */
	public int playbackHead()
    {
    	return Math.round(secretTime);
    }

    /**
     * Resets playback offset
     */
	public void resetPlayback()
    {
    	secretTime = 0;
    }
    
    /**
     * Retrieves the current time in the streaming audio
     * @return a float value
     */
    public float getStreamingPosition()
    {
    	return audioTrack.getPlaybackHeadPosition() / 44100;
    }
    
    /**
     * Retrieves the duration of streaming audio
     * @return the duration in seconds
     */
    public int getStreamingDuration()
    {
    	return convertTime();
    }
    
    /**
     * Retrieves the current time in audio time
     * @return a value in milliseconds
     */
    public int getCurrentPosition()
    {
    	return mediaPlayer.getCurrentPosition();
    }
    
    /**
     * Retrieves the total time for playback
     * @return a value in milliseconds
     */
    public int getDuration()
    {
    	return mediaPlayer.getDuration();
    }
    
    /**
     * Set the seek of the audio in audio time
     * @param inNumber position in milliseconds
     */
    public void setSeek(int inNumber)
    {
    	mediaPlayer.seekTo(inNumber);
    }
    
    @Override
    public void onTaskComplete(ArrayList<?> result, int tag) { }

    @Override
	public void onCompletion(MediaPlayer mp) 
	{ 
    	System.out.println("mediaplayer complete");
		// When a file finishes, a click on the forward button is simulated so that the normal
		// next-track path runs.
		NowPlayingFragment.getInstance().onClick(NowPlayingFragment.getInstance().getForwardButtonView()); 
	}
}
