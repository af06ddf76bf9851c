package ca.raldaro.plaympe.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import ca.raldaro.plaympe.MainLayout;
import ca.raldaro.plaympe.NowPlayingFragment;
import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.R;

import com.norlazo.CircularByteBuffer;
import com.norlazo.MPEStreamPlayer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

/**
 * Streaming Player Service. This is used to seperate players from the
 * activities, so media can be continously played in the background.
 * 
 */
@TargetApi(11)
public class StreamingPlayerService extends Service implements OnPreparedListener,
		OnCompletionListener, OnPlaybackPositionUpdateListener {



	MediaPlayer mMediaPlayer = null;

	private AudioTrack audioTrack;

	private MPEStreamPlayer mpePlayer;
	public final IBinder localBinder = new LocalBinder();

	public boolean isPlaying = false;

	private float secretTime = 0;

	private boolean shouldPlayIconAppear = false;



	public void setRefreshListener(ListViewRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setUpdateNowPlayingListener(UpdateNowPlayingListener updateNowListener){
		this.nowPlayingListener = updateNowListener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;

	}


	/**
	 * Used for the select element in the genre view. This is so if one presses
	 * back button it will already show the playing select item in the genre
	 * list view. This is just a variable to restore that state.
	 * 
	 * 
	 */
	private boolean isStreamGoingToPlay = false;

	/**
	 * Used for the select element in the genre view. This is so if one presses
	 * back button it will already show the playing select item in the genre
	 * list view. Getter.
	 * 
	 * 
	 */
	public boolean isStreamGoingToPlay() {
		return isStreamGoingToPlay;
	}

	/**
	 * Used for the select element in the genre view. This is so if one presses
	 * back button it will already show the playing select item in the genre
	 * list view. This is just a variable to restore that state. Setter.
	 * 
	 * 
	 */
	public void setIsStreamGoingToPlay(boolean isGoingToPlay) {
		isStreamGoingToPlay = isGoingToPlay;
	}

	/**
	 * Used for Genre view to check if the play and stop button is clicked. Used
	 * so the play button icon would not disappear. Getter. 
	 * 
	 * 
	 */
	public boolean getShouldPlayIconAppear() {
		return shouldPlayIconAppear;
	}
	/**
	 * Used for Genre view to check if the play and stop button is clicked. Used
	 * so the play button icon would not disappear. Setter.
	 * 
	 * 
	 */
	public void setShouldPlayIconAppear(boolean shouldPlay) {
		shouldPlayIconAppear = shouldPlay;
	}

	public int countTap = 0;

	public Timer timer = null;

	@Override
	public void onCreate() {

		// Keeps the service running even when the screen turns off.
		PowerManager pm = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		wakeLock.acquire();
		// Keeps the WIFI connected even if phone idles
		WifiManager wm = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
		wifiLock.acquire();

		filePaused = false;

		phoneStateListener = new PhoneStateListener() {
			private boolean call = false;
			private boolean specialPause = false;

			@Override
			public void onCallStateChanged(int state, String arg1) {

				if (state == TelephonyManager.CALL_STATE_RINGING) {
					System.out
							.println("CALL STATE RINGING");
					call = true;
					if (isFilePlaying()) {
						processPauseFile();
					} else if (isStreamPlaying()) {
						processPauseStream();
					} else if (isStreamPaused() || isFilePaused()) {
						specialPause = true;
					}else if (isFilePaused()) {
						specialPause = true;
					}
				} else if (state == TelephonyManager.CALL_STATE_IDLE) {
					System.out.println("CALL STATE IDLE");
					// An IDLE state with no call seen first, such as the one first delivered after
					// registering, is ignored.
					if (call) {
						call = false;
					} else {
						return;
					}
					if (specialPause) {
						specialPause = false;
						return;
					}

					if (isFilePaused()) {
						processPlayFile();
					} else if (isStreamPaused()) {
						// The stream resumes by asking for the track again with a start offset in
						// whole seconds. AudioTrackAsyncTask parses that same "&start_sec=" suffix
						// to work out how much time is left.
						String link = getTrack().getTrackURL()
								+ "&start_sec="
								+ playbackHead();
						processPlayStream(link);
					}
				} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					System.out
							.println("CALL STATE DIALING");

					if (isFilePlaying()) {
						processPauseFile();
						// On OFFHOOK, call is set only when something was actually paused, so the
						// IDLE that follows resumes only what this listener paused.
						call = true;
					} else if (isStreamPlaying()) {
						processPauseStream();
						call = true;
					}
				}
				super.onCallStateChanged(state, arg1);
			}

		};
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telManager != null){
			telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	private PhoneStateListener phoneStateListener;

	/**
	 * Set the Track and Bundle the play.
	 * 
	 * 
	 */
	public void setTracks(ArrayList<PMPETrack> tracks, PMPETrack track) {
		currentPlaylist = tracks;
		currentTrack = track;
	}
	/**
	 * Set the Track to single.
	 * 
	 * 
	 */
	public void setTracks(PMPETrack track) {
		
		//THIS IS IF SINGLE TRACK
		currentTrack = track;
		currentPlaylist = new ArrayList<PMPETrack>();
		currentPlaylist.add(currentTrack);
	}
	public ArrayList<PMPETrack> getTracks() {
				return currentPlaylist;
	}
	/**
	 * Previous. 
	 * 
	 * 
	 */
	public void previous() {
		resetPlayback();
		if (refreshListener != null) {
			refreshListener.refreshListView();
		}
		// Tracks are matched by ID without regard to case. When the current track is the first in
		// the list, previous wraps around to the last track.
		for (int i = 0; i < currentPlaylist.size(); i++) {
			if (currentTrack.getTrackId().equalsIgnoreCase(
					currentPlaylist.get(i).getTrackId())) {
				if (i - 1 < 0) {
					currentTrack = currentPlaylist
							.get(currentPlaylist.size() - 1);
					NowPlayingFragment.getInstance().updateCounter();
					NowPlayingFragment.getInstance().resetProgressStreaming();
					updateCurrentlyPlayingTrackNotification();
					break;
				}
				currentTrack = currentPlaylist.get(i - 1);
				NowPlayingFragment.getInstance().updateCounter();
				NowPlayingFragment.getInstance().resetProgressStreaming();
				updateCurrentlyPlayingTrackNotification();
				break;
			}
		}
	}
	/**
	 * Next
	 * 
	 * 
	 */
	public void next() {
		resetPlayback();
		if (refreshListener != null) {
			refreshListener.refreshListView();
		}
		Log.i("StreamPlayer", "next song setting");
		if (currentPlaylist != null) {
			for (int i = 0; i < currentPlaylist.size(); i++) {
				if (currentTrack.getTrackId().equalsIgnoreCase(
						currentPlaylist.get(i).getTrackId())) {
					// When the current track is the last in the list, next wraps around to the
					// first track.
					if (i + 1 >= currentPlaylist.size()) {
						currentTrack = currentPlaylist.get(0);
						NowPlayingFragment.getInstance().updateCounter();
						NowPlayingFragment.getInstance().resetProgressStreaming();
						updateCurrentlyPlayingTrackNotification();
						break;
					}
					currentTrack = currentPlaylist.get(i + 1);
					NowPlayingFragment.getInstance().updateCounter();
					NowPlayingFragment.getInstance().resetProgressStreaming();
					updateCurrentlyPlayingTrackNotification();
					break;
				}
			}
		}
	}

	private void createStreamPlayerIfNeeded() {
		// Both stream objects are rebuilt together whenever either one is missing, so they always
		// belong to the same session.
		if (mpePlayer == null || audioTrack == null) {
			mpePlayer = new MPEStreamPlayer();

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
					android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					android.media.AudioFormat.ENCODING_PCM_16BIT,
					AudioTrack.getMinBufferSize(44100,
							AudioFormat.CHANNEL_CONFIGURATION_STEREO,
							android.media.AudioFormat.ENCODING_PCM_16BIT),
					AudioTrack.MODE_STREAM);
			audioTrack.setPlaybackPositionUpdateListener(this);
		}
		// The previous AsyncTasks are cancelled before new ones are created, because an AsyncTask
		// can only execute once. This assumes both tasks exist together, since they are always
		// created as a pair below.
		if (mpeThread != null || audioTrackThread != null) {
			mpeThread.cancel(true);
			audioTrackThread.cancel(true);
		}
		mpeThread = new MPEAsyncTask();
		audioTrackThread = new AudioTrackAsyncTask();
	}

	private void createMediaPlayerIfNeeded() {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setWakeMode(getApplicationContext(),
					PowerManager.PARTIAL_WAKE_LOCK);
		}
	}

	/**
	 * Checks if it is paused.
	 * 
	 */
	public boolean isPaused() {
		if (!isFilePaused()) {
			return isStreamPaused();
		}
		return true;
	}
	/**
	 * Checks to see if it is playing.
	 * 
	 */
	public boolean isPlaying() {
		// Both mediaplayer has to be free.
		if (audioTrack == null && mMediaPlayer == null) {
			return false;
		}
		if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			return true;
		} else if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			return true;
		}

		return false;
	}
	/**
	 * Checks to see if the file is playing.
	 * 
	 */
	public boolean isFilePlaying() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			return true;
		}
		return false;
	}
	/**
	 * Checks to see if stream is playing.
	 * 
	 */
	public boolean isStreamPlaying() {
		if (audioTrack != null
				&& audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			return true;
		}

		return false;
	}

	private boolean streamPaused;

	public boolean isStreamPaused() {
		return streamPaused;
	}

	private PMPEBundle currentBundle;

	private PMPETrack currentTrack;
		
	private ArrayList<PMPETrack> currentPlaylist;
	
	private boolean isServiceInForeground;

	private Notification getCurrentPlayingTrackNotification() {
		PendingIntent pIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, new Intent(this, MainLayout.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification;
		int resourceDrawable = R.drawable.mpe_logo_icon;
		String titleText = "Play MPE";
		String playingText = "Now playing: " + currentTrack.getTitle();
		Long now = System.currentTimeMillis();

		// Below API 11 the legacy Notification constructor is used. Newer APIs build the
		// notification through NotificationCompat.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) < 11) {
			notification = new Notification(resourceDrawable, playingText, now);
			notification.setLatestEventInfo(this, titleText, playingText,
					pIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					getApplicationContext());
			notification = builder.setContentIntent(pIntent)
					.setSmallIcon(resourceDrawable).setTicker(playingText)
					.setWhen(now).setAutoCancel(true)
					.setContentTitle(titleText).setContentText(playingText)
					.getNotification();
		}

		return notification;
	}

	private Notification updateCurrentlyPlayingTrackNotification() {
		Notification notification = getCurrentPlayingTrackNotification();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
		return notification;
	}
	/**
	 * Setter.
	 * 
	 */
	public void setBundle(PMPEBundle bundle) {
		this.currentBundle = bundle;
	}

	public void resetPlayback() {
		Log.i("StreamPlayer", "SECRET RESETED");
		secretTime = 0;
	}
	/**
	 * Getter.
	 * 
	 */
	public PMPEBundle getBundle() {
		return currentBundle;
	}
	/**
	 * Getter.
	 * 
	 */
	public PMPETrack getTrack() {
		return currentTrack;
	}

	private void playSong(String filePath) {

		// A paused file resumes in place. Anything else resets the player and prepares the path
		// again asynchronously, and onPrepared then starts it.
		if (mMediaPlayer != null && isFilePaused()) {
			filePaused = false;
			mMediaPlayer.start();
		} else {
			mMediaPlayer.reset();
			Log.i("StreamPlayer", "playSong function");
			try {
				mMediaPlayer.setDataSource(filePath);
				// MediaPlayer will invoke onPrepared() when it is ready for
				// playback. A path that fails above is not prepared.
				mMediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// "The Schemes"
	public static final String ACTION_INIT = "action.INIT";
	public static final String ACTION_PLAY_FILE = "action.PLAY_FILE";
	public static final String ACTION_PAUSE_FILE = "action.PAUSE_FILE";
	public static final String ACTION_PLAY_STREAM = "action.PLAY_STREAM";
	public static final String ACTION_PAUSE_STREAM = "action.PAUSE_STREAM";
	public static final String ACTION_STOP = "action.STOP";
	
	private static final int NOTIFICATION_ID = 1023;

	/**
	 * Method for the receiver.
	 * 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, so the null case
		// must be handled before getAction is called.
		if (intent == null) {
			Log.i("StreamingPlayer", "WTF, INTENT IS NULL");
		} else if (intent.getAction().equals(ACTION_INIT)) {

		} else if (intent.getAction().equals(ACTION_PLAY_FILE)) {
			processPlayFile();
		} else if (intent.getAction().equals(ACTION_PLAY_STREAM)) {
			String pass = "";
			if (currentTrack != null) {
				Log.e("StreamingPlayer", "TRACK IS NOT NULL");
				pass = currentTrack.getTrackURL();
			} 
			Bundle b = intent.getExtras();
			// A "trackURL" extra takes priority over the current track's URL. An empty or null
			// result starts nothing.
			if (b != null && intent.getStringExtra("trackURL") != null) {
				pass = intent.getStringExtra("trackURL");
			}
			if (pass != null && !pass.equals("")) {
				processPlayStream(pass);
			}
		} else if (intent.getAction().equals(ACTION_STOP)) {
			processStopFile();
		} else if (intent.getAction().equals(ACTION_PAUSE_FILE)) {
			processPauseFile();
		} else if (intent.getAction().equals(ACTION_PAUSE_STREAM)) {
			processPauseStream();
		}
		return START_STICKY;
	}
	/**
	 * Method for pausing a file.
	 * 
	 */
	public void processPauseFile() {
		Log.i("StreamPlayer", "action.PAUSE_FILE");
		mMediaPlayer.pause();
		filePaused = true;
		
	}
	
	public void processStopFile() {
		if (mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			filePaused = false;
			
		}
	}
	public float getStreamingPosition() {
		// Frames are counted at the 44100 Hz rate the AudioTrack is built with, so dividing gives
		// seconds. Both operands are ints, so the result is truncated to whole seconds before it
		// becomes a float; 66150 frames gives 1.0, not 1.5.
		return audioTrack.getPlaybackHeadPosition() / 44100;
	}
	/**
	 * Method for pausing the stream.
	 * 
	 */
	public void processPauseStream() {
		// secretTime adds up the seconds played across every pause. The playback head counts only
		// from the last play, because stop and flush restart it for each new AudioTrack session.
		// Resuming depends on this running total.
		secretTime += getStreamingPosition();
		streamPaused = true;
		processStopStream();
	}
	/**
	 * Returns the current play head that the stream is at.
	 * 
	 */
	public int playbackHead() {
		return Math.round(secretTime);
	}

	/**
	 * Just a formality.
	 * 
	 */
	public void setSecretTime(int x) {
		this.secretTime = x;
	}

	/**
	 * Returns the current overall time that the stream is at.
	 * 
	 */
	public float getSecretTime() {
		return this.secretTime;
	}
	/**
	 * Method for playing the stream.
	 * 
	 */
	public void processPlayStream(String pass) {
		Log.i("StreamPlayer", "action.PLAY_STREAM");
		String url = pass;
		// Parentheses in the link are percent-encoded before the link is handed to the stream
		// player.
		url = url.replace("(", "%28").replace(")", "%29");

		createStreamPlayerIfNeeded();

		nowPlayingListener.updateNowPlaying();

		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {

			// On newer APIs the two tasks run on the thread pool, because the decoder task and the
			// writer task must run at the same time. A serial executor would run them one after
			// the other.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				mpeThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, url);
				audioTrackThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				mpeThread.execute(url);
				audioTrackThread.execute(url);
			}

			Notification notification = updateCurrentlyPlayingTrackNotification();

			// startForeground is called only once until processStopStream clears the flag. Later
			// tracks just replace the notification under the same ID.
			if (!isServiceInForeground) {
				startForeground(NOTIFICATION_ID, notification);
				isServiceInForeground = true;

			}
			streamPaused = false;
			Log.i("StreamingPlayer", "STARTED FOREGROUND");
		}
	}

	/**
	 * Method for stopping the stream.
	 * 
	 */
	public void processStopStream() {
		Log.i("StreamPlayer", "STOP STREAM");
		if (mpePlayer != null && audioTrack != null) {
			mpePlayer.Stop();
			audioTrack.stop();
			audioTrack.flush();
			// The shared circular buffer is cleared so data from a stopped stream is never written
			// into the next session.
			CircularByteBuffer.getInstance().clear();

			stopForeground(true);
			isServiceInForeground = false;
		}
	}
	
	private UpdateNowPlayingListener nowPlayingListener;
	
	private ListViewRefreshListener refreshListener;

	/**
	 * Method for playing a file. This needs the currentTrack variable. 
	 * 
	 */
	public void processPlayFile() {
		isStreamGoingToPlay = false;
		Log.i("StreamPlayer", "action.PLAY_FILE");
        Log.i("StreamPlayer", "OMG"+currentTrack.getFilePath());
		createMediaPlayerIfNeeded();

		playSong(currentTrack.getFilePath());
		filePaused = false;
		Notification notification = updateCurrentlyPlayingTrackNotification();

		if (!isServiceInForeground) {
			startForeground(NOTIFICATION_ID, notification);
			isServiceInForeground = true;
		}
		

	}
	/**
	 * Methods from prepared.
	 * 
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();

	}

	private boolean filePaused;

	/**
	 * Tells whether the file is paused.
	 * 
	 */
	public boolean isFilePaused() {
		return filePaused;
	}

	/**
	 * Converts the time in the format of minute:second to second.
	 * 
	 */
	public int convertTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
		int totalTime = 0;
		try {
			Date d = dateFormat.parse(currentTrack.getTotalTime());
			// Only the minute and second fields are used. A value that fails to parse makes this
			// return 0.
			totalTime = d.getMinutes() * 60 + d.getSeconds();

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return totalTime;
	}
	/**
	 * The total amount of tracks in the current playlist.
	 * 
	 */
	public int totalNumberOfTracks() {
		if (currentPlaylist == null) {
			return 0;
		}
		return currentPlaylist.size();
	}

	public int currentTrackNumberPlaying() {
		if (currentPlaylist == null) {
			return 0;
		}
		int index = 0;
		for (index = 0; index < currentPlaylist.size(); index++) {
			if (currentTrack.getTrackId().equalsIgnoreCase(
					currentPlaylist.get(index).getTrackId())) {
				break;
			}
		}
		// The result is 1-based. When the current track is not found in the list, it returns the
		// size of the list plus one.
		return index + 1;
	}

	public int getStreamingDuration() {
		return convertTime();
	}
	/**
	 * The current position of the media player in milliseconds.
	 * 
	 */
	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}
	/**
	 * The total duration of this track in milliseconds.
	 * 
	 */
	public int getDuration() {
		return mMediaPlayer.getDuration();
	}
	public void setSeek(int seek) {
		mMediaPlayer.seekTo(seek);
	}

	private AudioTrackAsyncTask audioTrackThread;
	private MPEAsyncTask mpeThread;

	private PowerManager.WakeLock wakeLock;
	
	private WifiManager.WifiLock wifiLock;

	public class LocalBinder extends Binder {
		public StreamingPlayerService getService() {
			return StreamingPlayerService.this;
		}
	}

	private class AudioTrackAsyncTask extends AsyncTask<String, Void, Void> {


		@Override
		protected Void doInBackground(String... params) {
			int endTime = 0;
			String startTimeIndicator = "&start_sec=";
			int startTime = 0;
			// Gets the start time
			String url = params[0];

			int totalTime = convertTime();
			if (url.contains(startTimeIndicator)) {
				// Everything after the indicator must be a plain integer, because parseInt throws
				// on any trailing text. That exception is caught below, so the track is never fed.
				startTime = Integer.parseInt(url.substring(url
						.indexOf(startTimeIndicator)
						+ startTimeIndicator.length()));
			}
			System.out.println("ENDTIME: " + endTime);
			// The seconds left come from the track's "mm:ss" total minus the start offset. For
			// example, 03:30 started at 90 leaves 210 - 90 = 120 seconds.
			int exactTimeLeft = totalTime - startTime;

			int BUFFER = 16384;
			// The marker is set one second before the end, so onMarkerReached fires while audio is
			// still queued. When less than a second is left, half a second is used so the marker
			// position stays positive.
			float overheadTime = exactTimeLeft - 1; // To make sure that the onMarkerReachedListener gets called at the end of audio 
			if (overheadTime < 0) {
				overheadTime = 0.5f;
			}
			try {
				// The marker position is in frames, so seconds are multiplied by the 44100 Hz
				// rate. For example, 119 s becomes 5247900 frames.
				audioTrack.setNotificationMarkerPosition((int) (overheadTime * 44100));
				int totalWrite = 0;
				boolean autoPlay = true;
				byte[] buff = new byte[BUFFER];
				// Keep feeding the track until the buffer runs dry or playback
				// has started and then stopped.
				do {
					int cnt = CircularByteBuffer.getInstance().getInputStream()
							.read(buff);

					if (cnt <= 0) {
						break;
					}
					totalWrite += cnt;

					audioTrack.write(buff, 0, cnt);

					// Playback starts only after more than 60000 bytes are queued, which is about
					// 0.34 s of 16-bit stereo at 44100 Hz. This gives the decoder a head start
					// before the track plays.
					if (totalWrite > 60000 && autoPlay == true) {
						audioTrack.play();
						autoPlay = false;
					}
				} while (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED
						|| autoPlay);

				Log.i("StreamPlayer", "Buffer is now empty");
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("EXCEPTION CAUGHT");
			}

			return null;
		}

	}

	private class MPEAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			mpePlayer.Play(params[0]);
			return null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The locks taken in onCreate are released here, and so are the stream and file players,
		// the stream stopped first so its decoder ends. The phone listener is unregistered so it
		// no longer refers to this service after it is destroyed.
		wifiLock.release();
		wakeLock.release();
		processStopStream();
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		Log.i("StreamPlayer", "DESTROY THE SERVICE");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i("StreamPlayer", "onCompeleted");
		// The player was just used, but it is recreated here if processStopFile has released it.
		// next() wraps at the end of the list, so playback loops.
		createMediaPlayerIfNeeded();
		next();
		playSong(currentTrack.getFilePath());
	}

	public void cleanAllLoadedTracks() {
		currentBundle = null;
		currentTrack = null;
		currentPlaylist = null;
		isStreamGoingToPlay = false;
	}

	@Override
	public void onMarkerReached(AudioTrack track) {
		next();
		processStopStream();
		processPlayStream(currentTrack.getTrackURL());
	}

	@Override
	public void onPeriodicNotification(AudioTrack audioTrack) {
	}

}
