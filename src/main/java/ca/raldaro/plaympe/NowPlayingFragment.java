/*
 * Shows the track held by the player service: artist, title, album, its place as "n of m", album
 * art, and a seek bar with elapsed and remaining times. Back, play/pause and forward clicks and
 * seek-bar drags are passed to that service. onCreateView fills the views only when MPService has
 * a service, then starts a Runnable that a Handler reposts every 100 ms to refresh progress.
 * Clicks, drags and onDestroy remove and repost that Runnable. File playback is measured in
 * milliseconds and streams in seconds, so stream values are multiplied by 1000 before formatting.
 * updateNowPlaying refreshes the screen when the service's track id changes.
 */
package ca.raldaro.plaympe;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ca.raldaro.plaympe.asynctask.DownloadTrackInfoImageAsyncTask;
import ca.raldaro.plaympe.customcomponents.MPService;
import ca.raldaro.plaympe.utils.StreamingPlayerService;
import ca.raldaro.plaympe.utils.TBUtil;
import ca.raldaro.plaympe.utils.UpdateNowPlayingListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class NowPlayingFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener, UpdateNowPlayingListener
{
	private TextView artistName, titleName, rightTime, leftTime, albumName, trackCounter;
	private SeekBar seekBar;
	private Handler handler;
	
	/**
	 * Created on the first getInstance call and kept after that; the progress runnable flips the
	 * play icon through getInstance, so it acts on this shared instance.
	 */
	public static NowPlayingFragment INSTANCE = null;
	
	/**
	 * Last track shown; updateNowPlaying compares its id with the service's track to detect a
	 * change.
	 */
	private PMPETrack track;
	private ImageView albumArt;
	private ImageButton playBtn, forwardBtn, backBtn;
	
	/**
	 * No action bar is passed here, yet onCreateView calls actionBar.setTitle, so init is expected
	 * to run before the view is built.
	 */
	public NowPlayingFragment()
	{
		super(null);
		fragmentName = "Now Playing";
	}
	
	public static NowPlayingFragment getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new NowPlayingFragment();
		}
		
		return INSTANCE;
	}
	
	public void init(ActionBar action)
	{
		setActionBar(action);
	}
	
	/**
	 * Returns null until onCreateView has inflated the layout.
	 */
	public ImageButton getForwardButtonView()
	{		
		return forwardBtn;
	}
	
	/**
	 * onCreateView and updateCounter overwrite this with the service's current track.
	 */
	public void setTrack(PMPETrack track)
	{	
		this.track = track;
	}
	
	/**
	 * Treats time as milliseconds and formats it as minutes and seconds, so 83000 gives "01:23";
	 * minutes wrap past an hour, so 3723000 also gives "02:03". It is formatted in UTC, so a zone
	 * off the hour (such as UTC+5:30) does not shift the minutes.
	 */
	private String convertTimeToProperFormat(int time)
	{
	    SimpleDateFormat df = new SimpleDateFormat("mm:ss");
	    df.setTimeZone(TimeZone.getTimeZone("UTC"));
	    return df.format(time);
	}
	
	@Override
	public void onPause()
	{
		System.out.println("NOW PLAYING FRAGMENT REMOVE");
		
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		// handler is only created in onCreateView (when a service exists) or in updateNowPlaying,
		// so it may be null here; removing the callback ends the 100 ms loop.
		if (handler != null)
		{
			handler.removeCallbacks(runnable);
		}

		super.onDestroy();
		
		// Clearing these flags stops updateNowPlaying from restarting the loop and lets the next
		// stream start set the pause icon again.
		onScreen = false;
		
		setOnce = true;
	}
	
	private void nullInit()
	{
		
	}
	
	/**
	 * Set true only after onCreateView has filled the views with a service present;
	 * updateNowPlaying restarts the loop only then.
	 */
	private boolean onScreen = false;
	/**
	 * Lets the runnable switch to the pause icon the first time it sees a stream playing, even if
	 * the stream began after the view was built.
	 */
	private boolean setOnce = true;
	
	/**
	 * Each run reads the service position, updates the bar and times, then posts itself again, so
	 * it keeps polling until removeCallbacks is called.
	 */
	private Runnable runnable = new Runnable() 
	{
	    @Override
	    public void run() 
	    {
	    	if (MPService.getInstance().getService().isFilePlaying())
	    	{
				// File values are milliseconds, so position 83000 of 200000 shows 01:23 elapsed
				// and 01:57 remaining.
				seekBar.setProgress(MPService.getInstance().getService().getCurrentPosition());
				leftTime.setText(convertTimeToProperFormat(MPService.getInstance().getService().getCurrentPosition()));
				rightTime.setText(convertTimeToProperFormat(MPService.getInstance().getService().getDuration() - MPService.getInstance().getService().getCurrentPosition()));
	    	}
	    	else if (MPService.getInstance().getService().isStreamPlaying())
	    	{
	    		// Stream position is treated as seconds; for example 30.4 + 12 rounds to 42,
	    		// giving progress 42, "00:42" elapsed and, with a 180 s stream, 138 s or "02:18"
	    		// remaining.
	    		float currentTime = MPService.getInstance().getService().getStreamingPosition() + (MPService.getInstance().getService().playbackHead());
	    		
	
				seekBar.setProgress(Math.round(currentTime));
				leftTime.setText(convertTimeToProperFormat(Math.round(currentTime) * 1000));
				rightTime.setText(convertTimeToProperFormat((MPService.getInstance().getService().getStreamingDuration() - Math.round(currentTime)) * 1000));
	    	}
	    	

	    	if (setOnce && MPService.getInstance().getService().isStreamPlaying())
	    	{
	    		setOnce = false;
	    		
		        getInstance().togglePlayPause(true);
	    	}

	    	
	        // Posted even when nothing is playing, so a paused or stopped player is still polled.
	        handler.postDelayed(this, 100);
	    }
	};

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.nowplaying_layout);
		
		actionBar.setTitle("Now Playing");

		albumArt = (ImageView)view.findViewById(R.id.largeAlbumArt);

		LinearLayout ll = (LinearLayout)view.findViewById(R.id.playerInfo);
		// The info panel takes its background colour from TBUtil.
		ll.setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());

		backBtn = (ImageButton)view.findViewById(R.id.backwardButton);
		// All three buttons share this fragment as listener; onClick tells them apart by comparing
		// the clicked view.
		backBtn.setOnClickListener(this);
		playBtn = (ImageButton)view.findViewById(R.id.playButton);
		playBtn.setOnClickListener(this);
		forwardBtn = (ImageButton)view.findViewById(R.id.forwardButton);
		forwardBtn.setOnClickListener(this);

		
		artistName = (TextView)view.findViewById(R.id.artistName);;
		titleName = (TextView)view.findViewById(R.id.songName);;
		albumName = (TextView)view.findViewById(R.id.albumName);
		rightTime = (TextView)view.findViewById(R.id.rightTime);;
		leftTime = (TextView)view.findViewById(R.id.leftTime);;
        seekBar = (SeekBar)view.findViewById(R.id.songPro);
        seekBar.setOnSeekBarChangeListener(this);
        
        // Without a service the layout keeps its defaults, no loop starts, and trackCounter stays
        // null, so updateCounter does nothing.
        if (MPService.getInstance().getService() != null)
        {
        	// For example, track 3 of 12 reads "3 of 12".
        	String temp = String.valueOf(MPService.getInstance().getService().currentTrackNumberPlaying()) + " of " + String.valueOf(MPService.getInstance().getService().totalNumberOfTracks());
        	trackCounter = (TextView) view.findViewById(R.id.numberOfTracks);
        	trackCounter.setText(temp);
    		
    		track = MPService.getInstance().getService().getTrack();
    		
    		if (track != null)
    		{
    			DownloadTrackInfoImageAsyncTask imageTask = new DownloadTrackInfoImageAsyncTask(albumArt);
    			// The album art is downloaded asynchronously into albumArt.
    			imageTask.execute(track.getLargeImageURL());
    		}
    		
            if (MPService.getInstance().getService().isFilePlaying() || MPService.getInstance().getService().isFilePaused())
            {
                // For files the bar's maximum is the duration in ms, the same unit as the
                // position.
                seekBar.setMax(MPService.getInstance().getService().getDuration());
                
				seekBar.setProgress(MPService.getInstance().getService().getCurrentPosition());
				leftTime.setText(convertTimeToProperFormat(MPService.getInstance().getService().getCurrentPosition()));
				rightTime.setText(convertTimeToProperFormat(MPService.getInstance().getService().getDuration() - MPService.getInstance().getService().getCurrentPosition()));
            }
            else if (MPService.getInstance().getService().isStreamPlaying() || MPService.getInstance().getService().isStreamPaused())
            {
                // For streams the maximum comes from convertTime and progress from playbackHead in
                // seconds; the times are multiplied by 1000 for the formatter, so head 42 shows
                // "00:42".
                seekBar.setMax(MPService.getInstance().getService().convertTime());
				
                seekBar.setProgress(MPService.getInstance().getService().playbackHead());
				leftTime.setText(convertTimeToProperFormat(MPService.getInstance().getService().playbackHead() * 1000));
				rightTime.setText(convertTimeToProperFormat((MPService.getInstance().getService().getStreamingDuration() * 1000) - (MPService.getInstance().getService().playbackHead() * 1000)));
            }
    		

            if (track != null)
            {
				// Html.fromHtml turns markup and entities in the stored text into plain strings.
				artistName.setText(Html.fromHtml(track.getArtist()).toString());
				titleName.setText(Html.fromHtml(track.getTitle()).toString());
				albumName.setText(Html.fromHtml(track.getAlbum()).toString());
            }
            
            
    		// The icon is matched to the current state before the loop starts.
    		togglePlayPause(MPService.getInstance().getService().isPlaying());
    		
    		// A new handler is made each time the view is created; the runnable first runs 100 ms
    		// later.
    		handler = new Handler();
    		handler.postDelayed(runnable, 100);
    		
    		TBUtil.getInstance().setFragmentID(R.id.nowplaying);
    		
    		// Asks the activity to rebuild its options menu for this screen.
    		getSherlockActivity().invalidateOptionsMenu();
    		
    		onScreen = true;
        }

	    return view;
	}
	
	
	
	/**
	 * true shows the pause icon (playback running); false shows the play icon.
	 */
	private void togglePlayPause(boolean isPlaying)
	{
		if (isPlaying)
		{
			playBtn.setImageResource(R.drawable.general_player_pause_button);
		}
		else
		{
			playBtn.setImageResource(R.drawable.general_player_play_button);
		}
	}

	/**
	 * The null checks skip the update until onCreateView has set these views; each call also
	 * downloads the album art again.
	 */
	public void updateCounter()
	{
		if (trackCounter != null && artistName != null && titleName != null && albumName != null)
		{
			String temp = String.valueOf(MPService.getInstance().getService().currentTrackNumberPlaying()) + " of " + String.valueOf(MPService.getInstance().getService().totalNumberOfTracks());
			trackCounter.setText(temp);
			
			track = MPService.getInstance().getService().getTrack();
			
			if (track != null)
			{
				artistName.setText(Html.fromHtml(track.getArtist()).toString());
				titleName.setText(Html.fromHtml(track.getTitle()).toString());
				albumName.setText(Html.fromHtml(track.getAlbum()).toString());
				
				DownloadTrackInfoImageAsyncTask imageTask = new DownloadTrackInfoImageAsyncTask(albumArt);
				imageTask.execute(track.getLargeImageURL());
			}
		}
	}
	
	/**
	 * Zeroes the bar and elapsed time, leaving the remaining time for the runnable; streams use
	 * convertTime as maximum, and otherwise it is scaled by 1000 to millisecond units.
	 */
	public void resetProgressStreaming()
	{
		if (seekBar != null)
		{
			if (MPService.getInstance().getService().isStreamPlaying())
			{
				seekBar.setMax(MPService.getInstance().getService().convertTime());
				seekBar.setProgress(0);
				
				leftTime.setText("00:00");
			}
			else
			{
				seekBar.setMax(MPService.getInstance().getService().convertTime() * 1000);
				seekBar.setProgress(0);
				
				leftTime.setText("00:00");
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Clicks are ignored while the service has no track.
		if (MPService.getInstance().getService().getTrack() != null)
		{
	        if (v != null)
	    	{
		    	if (v.equals(backBtn))
		    	{
		    		// The service moves to the previous track first, so updateCounter and the
		    		// restart below use the new track.
		    		MPService.getInstance().getService().previous();
		    		
		    		updateCounter();
		    		
		    		if (MPService.getInstance().getService().isPlaying())
		    		{
		    			// Read before processStopFile so the restart path is chosen from the state
		    			// before stopping.
		    			boolean  isFilePlaying = MPService.getInstance().getService().isFilePlaying();
		    			// The loop is halted during the restart and posted again after it.
		    			handler.removeCallbacks(runnable);
		    			MPService.getInstance().getService().processStopFile();
		    			
		    			if (isFilePlaying) // is playing an offline track
		    			{
					    	// Asks StreamingPlayerService to play the local file at the new
					    	// track's path.
					    	Intent i = new Intent(getActivity(), StreamingPlayerService.class);
					    	i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getFilePath());
					    	i.setAction("action.PLAY_FILE");
				            getActivity().startService(i);
				            
				            resetProgressStreaming();
		    			}
		    			else
		    			{
		    				// For streams, progress is reset and the old stream stopped before the
		    				// new track URL is sent with action.PLAY_STREAM.
		    				resetProgressStreaming();
		    				MPService.getInstance().getService().processStopStream();
		    				
			    			Intent i = new Intent(getActivity(), StreamingPlayerService.class);
		    				i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getTrackURL());
		    				i.setAction("action.PLAY_STREAM");
					        getActivity().startService(i);

		    			}
		    			
	    				handler.postDelayed(runnable, 100);
		    		}

		    	}
		    	else if (v.equals(forwardBtn))
		    	{
		    		// Mirrors the back button, except that the file branch does not reset the
		    		// progress bar.
		    		MPService.getInstance().getService().next();
		    		
		    		updateCounter();
		    		
		    		if (MPService.getInstance().getService().isPlaying())
		    		{		    			
		    			boolean  isFilePlaying = MPService.getInstance().getService().isFilePlaying();
		    			
		    			handler.removeCallbacks(runnable);
		    			MPService.getInstance().getService().processStopFile();
		    			
			    		if (isFilePlaying)
			    		{
					    	Intent i = new Intent(getActivity(), StreamingPlayerService.class);
					    	i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getFilePath());
					    	i.setAction("action.PLAY_FILE");
				            getActivity().startService(i);
			    		}
			    		else
			    		{
		    				resetProgressStreaming();
		    				MPService.getInstance().getService().processStopStream();
		    				
			    			Intent i = new Intent(getActivity(), StreamingPlayerService.class);
		    				i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getTrackURL());
		    				i.setAction("action.PLAY_STREAM");
					        getActivity().startService(i);
			    		}
			    		
	    				handler.postDelayed(runnable, 100);
		    		}
		    	}
		    	else if (v.equals(playBtn))
		    	{
		    		if (MPService.getInstance().getService().isPlaying())
		    		{
		    			Log.i("StreamPlayer", "IS PLAYING: URL TRACK: " + MPService.getInstance().getService().getTrack().getFilePath());
		    			
		    			// Pauses whichever kind of playback is active.
		    			if (MPService.getInstance().getService().isFilePlaying())
		    			{
		    				MPService.getInstance().getService().processPauseFile();
		    			}
		    			else if (MPService.getInstance().getService().isStreamPlaying())
		    			{
		    				MPService.getInstance().getService().processPauseStream();
		    			}

			    		togglePlayPause(false);

			    		System.out.println("isPlaying");
		    			
		    			// The loop stays off while paused, so the bar holds its place.
		    			handler.removeCallbacks(runnable);
		    		}
		    		else 
		    		{
		    			// A paused file is resumed by sending its path again with
		    			// action.PLAY_FILE.
		    			if (MPService.getInstance().getService().isFilePaused())
		    			{
			    			Log.i("StreamPlayer", "PAUSED: URL TRACK: " + MPService.getInstance().getService().getTrack().getFilePath());
			    			
			    			Intent i = new Intent(getActivity(), StreamingPlayerService.class);
			    			i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getFilePath());
			    			i.setAction("action.PLAY_FILE");
					        getActivity().startService(i);
		    			}
		    			else
		    			{
			    			Log.i("StreamPlayer", "PLAYED: URL TRACK: " + MPService.getInstance().getService().getTrack().getFilePath());
			    			
			    			System.out.println("PLAYING HEAD: " + MPService.getInstance().getService().playbackHead());
			    			
			    			Intent i = new Intent(getActivity(), StreamingPlayerService.class);
			    			// Otherwise the stream is restarted at the playback head through
			    			// start_sec; a head of 42 appends "&start_sec=42".
			    			i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getTrackURL() + "&start_sec=" + MPService.getInstance().getService().playbackHead());
			    			i.setAction("action.PLAY_STREAM");
					        getActivity().startService(i);
		    			}
		    			
		    			togglePlayPause(true);
		    			
		    			handler.postDelayed(runnable, 100);
		    		}
		    	}
	    	}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// a user drag pauses the progress updates
		if (fromUser)
        {
        	// Stops the loop in the same way a touch start does.
        	onStartTrackingTouch(seekBar);
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Keeps the runnable from moving the thumb while the user drags it.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// On release, a file is seeked in place, and a playing stream is restarted at the chosen
		// second.
		if (MPService.getInstance().getService().getTrack() != null)
		{
			// While a stream is paused, only the chosen time is stored through setSecretTime, and
			// the loop is not reposted.
			if (!MPService.getInstance().getService().isStreamPaused())
			{
	    		Log.v("stopTrackingTouch", "isFilePlaying = " + MPService.getInstance().getService().isFilePlaying() + ", isFilePaused = " + MPService.getInstance().getService().isFilePaused());
	    		
	    		if (MPService.getInstance().getService().isFilePlaying() || MPService.getInstance().getService().isFilePaused())
	    		{
	    			// File progress is in ms because the bar's maximum is the duration, so it is
	    			// passed straight to setSeek.
	    			MPService.getInstance().getService().setSeek(seekBar.getProgress());
	    		}
	    		else
	    		{
	    			// The listener is detached while the stream restarts and attached again
	    			// afterwards.
	    			seekBar.setOnSeekBarChangeListener(null);
	    			
					MPService.getInstance().getService().setSecretTime(seekBar.getProgress());
					MPService.getInstance().getService().processStopStream();
			    	
					Intent i = new Intent(getActivity(), StreamingPlayerService.class);
					// The stored time is rounded into start_sec, so a drag to 95 restarts with
					// "&start_sec=95".
					i.putExtra("trackURL", MPService.getInstance().getService().getTrack().getTrackURL() + "&start_sec=" + Math.round(MPService.getInstance().getService().getSecretTime()));
					i.setAction("action.PLAY_STREAM");
			        getActivity().startService(i);
			    	
			    	seekBar.setOnSeekBarChangeListener(this);
	    		}
	    		
	    		handler.postDelayed(runnable, 100);
			}
			else
			{
				MPService.getInstance().getService().setSecretTime(seekBar.getProgress());
			}
		}
	}
	
	/**
	 * Only the trackinfo item is handled; it needs a current track and an attached activity, and
	 * it puts a TrackInfoFragment in container1.
	 */
	public void handleMenuClick(MenuItem item)
	{
		PMPETrack track;
		
		switch (item.getItemId())
		{
			case R.id.trackinfo:
				
				track = MPService.getInstance().getService().getTrack();
				
				if (track != null)
				{
					if (getActivity() != null)
					{
						FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						
						
						TrackInfoFragment trackInfo = new TrackInfoFragment(actionBar, null, track, "nowplaying");
						
						fragmentTransaction.replace(R.id.container1, trackInfo);
						fragmentTransaction.commit();
						
						super.buttonCell_trackInfo(trackInfo);
					}
				}
			break;
		}
	}

	/**
	 * Does nothing when the service has no track or the track id matches the shown one (ignoring
	 * case); otherwise it treats the track as new, including when none was shown before.
	 */
	@Override
	public void updateNowPlaying()
	{	
		if (MPService.getInstance().getService().getTrack() == null)
		{
			System.out.println("I AM NULL TRACK NOWPLAYING ==========================");
		}
		else
		{
			if (track != null && track.getTrackId().equalsIgnoreCase(MPService.getInstance().getService().getTrack().getTrackId()))
			{
				System.out.println("I AM SAME TRACK NOWPLAYING ==========================");
			}
			else
			{
				// new track

				resetProgressStreaming();
				updateCounter();

				if (onScreen)
				{
					if (handler == null)
						handler = new Handler();

					// The loop may already run; it is restarted, not run a second time.
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 100);
				}
			}
		}
	}
}
