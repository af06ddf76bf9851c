/*
 * Builds one row of labelled icon buttons for a list cell and forwards each press to a
 * ButtonCellListener. Each setup method inflates buttoncell_layout into this cell and fills its
 * mainLayout with a different set of buttons, all handled by onClick. The Play button works as a
 * toggle: its label ("Play", "Pause" or "Stop") records its state, and its id chooses which
 * listener play method decideCorrectPlay calls. Call a setup method before the enable, disable or
 * label methods, since the button fields stay null until then, and set the listener before the
 * first click. onClick reads the playing state from the service held by the MPService singleton.
 */
package ca.raldaro.plaympe.customcomponents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.raldaro.plaympe.R;
import ca.raldaro.plaympe.utils.ButtonCellListener;

public class ButtonCell extends LinearLayout implements View.OnClickListener{

	/**
	 * Each field stays null unless the chosen setup method creates that button; onClick compares
	 * the clicked view against every field, so a button that was never created simply never
	 * matches.
	 */
	private TextView playButton, downloadButton, addToPlaylistButton, addToLocalButton, infoButton, flagButton, unflagButton;
	/**
	 * onClick calls this without a null check, so it must be set before any button can be pressed.
	 */
	private ButtonCellListener listener;
	/**
	 * This cell's own context, the screen it is shown in. isOnline and the offline dialog both use
	 * it.
	 */
	private Context mainContext;
	/**
	 * Stays false until this cell's Play button is first pressed and is never set back to false
	 * here; once true, onClick uses the toggle branch even when nothing is playing.
	 */
	private  boolean isInitiated = false;
	
	/**
	 * Neither constructor adds any children; the row stays empty until one of the setup methods
	 * runs.
	 */
	public ButtonCell(Context context) {
		super(context);	
		mainContext = context;
	}
	
	public ButtonCell(Context context,AttributeSet attrs) {
        super(context,attrs);
        mainContext = context;
	}
	
	public void setButtonCellListener(ButtonCellListener list){
		listener = list;
	}

	/**
	 * Adds, from left to right, Play (stream id), Download, Add to Playlist, Unflag and Info;
	 * there is no Flag button, so a flagButton press cannot happen in this cell.
	 */
	public void setupFlaggedView(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, the inflated children become children of this cell, which is why
        // findViewById on the next line can find mainLayout.
        inflater.inflate(R.layout.buttoncell_layout, this, true);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.mainLayout);
        playButton = createButton("Play", getResources().getDrawable(R.drawable.general_play_active_icon),mainContext);
        // the id selects the play action in decideCorrectPlay
        playButton.setId(ButtonCellListener.PLAY);
        playButton.setOnClickListener(this);
        linearLayout.addView(playButton);
        
		downloadButton = createButton("Download", getResources().getDrawable(R.drawable.general_download_active_icon),mainContext);
		downloadButton.setOnClickListener(this);
		linearLayout.addView(downloadButton);
		
		addToPlaylistButton = createButton("Add to Playlist", getResources().getDrawable(R.drawable.general_add_list_active_icon),mainContext);
		addToPlaylistButton.setOnClickListener(this);
		linearLayout.addView(addToPlaylistButton);

		unflagButton = createButton("Unflag", getResources().getDrawable(R.drawable.general_unflag_active_icon),mainContext);
		unflagButton.setOnClickListener(this);
		linearLayout.addView(unflagButton);
		
		infoButton = createButton("Info", getResources().getDrawable(R.drawable.general_track_info_icon_active),mainContext);
		infoButton.setOnClickListener(this);
		linearLayout.addView(infoButton);
	}
	
	/**
	 * Adds Play (stream id), Download, Flag and Info; with no Add to Playlist button,
	 * enablePlaylistButton and disablePlaylistButton do nothing in this cell.
	 */
	public void setupPlaylistView(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.buttoncell_layout, this, true);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.mainLayout);
        playButton = createButton("Play", getResources().getDrawable(R.drawable.general_play_active_icon),mainContext);
        // the id selects the play action in decideCorrectPlay
        playButton.setId(ButtonCellListener.PLAY);
        playButton.setOnClickListener(this);
        linearLayout.addView(playButton);
        
		downloadButton = createButton("Download", getResources().getDrawable(R.drawable.general_download_active_icon),mainContext);
		downloadButton.setOnClickListener(this);
		linearLayout.addView(downloadButton);
		
		flagButton = createButton("Flag", getResources().getDrawable(R.drawable.general_flag_active_icon),mainContext);
		flagButton.setOnClickListener(this);
		linearLayout.addView(flagButton);
		
		infoButton = createButton("Info", getResources().getDrawable(R.drawable.general_track_info_icon_active),mainContext);
		infoButton.setOnClickListener(this);
		linearLayout.addView(infoButton);
	}
	
	/**
	 * Adds Play (stream id), Download, Add to Playlist, Flag and Info.
	 */
	public void setupReleaseView(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.buttoncell_layout, this, true);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.mainLayout);
        playButton = createButton("Play", getResources().getDrawable(R.drawable.general_play_active_icon),mainContext);
        // the id selects the play action in decideCorrectPlay
        playButton.setId(ButtonCellListener.PLAY);
        playButton.setOnClickListener(this);
        linearLayout.addView(playButton);
        
		downloadButton = createButton("Download", getResources().getDrawable(R.drawable.general_download_active_icon),mainContext);
		downloadButton.setOnClickListener(this);
		linearLayout.addView(downloadButton);
		
		addToPlaylistButton = createButton("Add to Playlist", getResources().getDrawable(R.drawable.general_add_list_active_icon),mainContext);
		addToPlaylistButton.setOnClickListener(this);
		
		flagButton = createButton("Flag", getResources().getDrawable(R.drawable.general_flag_active_icon),mainContext);
		flagButton.setOnClickListener(this);
		// Position in the row follows the order of the addView calls, not the order the buttons
		// were created, so Add to Playlist is placed before Flag.
		linearLayout.addView(addToPlaylistButton);
		linearLayout.addView(flagButton);

		infoButton = createButton("Info", getResources().getDrawable(R.drawable.general_track_info_icon_active),mainContext);
		infoButton.setOnClickListener(this);
		linearLayout.addView(infoButton);
	}
	
	/**
	 * Adds Play, tagged PLAY_MYLIBRARY so a press calls buttonCell_playMyLibraryFile, then Add to
	 * Local and Info; there is no Download button.
	 */
	public void setupMyLibraryView(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.buttoncell_layout, this, true);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.mainLayout);
        playButton = createButton("Play", getResources().getDrawable(R.drawable.general_play_active_icon),mainContext);
        // the id selects the play action in decideCorrectPlay
        playButton.setId(ButtonCellListener.PLAY_MYLIBRARY);
        playButton.setOnClickListener(this);
        linearLayout.addView(playButton);
        
		addToLocalButton = createButton("Add to Local", getResources().getDrawable(R.drawable.general_add_locallist_active_icon),mainContext);
		addToLocalButton.setOnClickListener(this);
		linearLayout.addView(addToLocalButton);

		infoButton = createButton("Info", getResources().getDrawable(R.drawable.general_track_info_icon_active),mainContext);
		infoButton.setOnClickListener(this);
		linearLayout.addView(infoButton);
	}
	/**
	 * Adds only Play, with the stream id, and Info.
	 */
	public void setupMyLibraryDrillDown(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.buttoncell_layout, this, true);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.mainLayout);
        playButton = createButton("Play", getResources().getDrawable(R.drawable.general_play_active_icon),mainContext);
        // the id selects the play action in decideCorrectPlay
        playButton.setId(ButtonCellListener.PLAY);
        playButton.setOnClickListener(this);
        linearLayout.addView(playButton);

		infoButton = createButton("Info", getResources().getDrawable(R.drawable.general_track_info_icon_active),mainContext);
		infoButton.setOnClickListener(this);
		linearLayout.addView(infoButton);
	}
	
	/**
	 * Adds only Play, tagged PLAY_LOCAL; every other button field stays null, so onClick matches
	 * nothing but Play.
	 */
	public void setupLocalPlaylistView(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.buttoncell_layout, this, true);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.mainLayout);
        playButton = createButton("Play", getResources().getDrawable(R.drawable.general_play_active_icon),mainContext);
        // the id selects the play action in decideCorrectPlay
        playButton.setId(ButtonCellListener.PLAY_LOCAL);
        playButton.setOnClickListener(this);
        linearLayout.addView(playButton);
        
	}
	/**
	 * Adds the same five buttons as setupReleaseView in the same order: Play, Download, Add to
	 * Playlist, Flag, Info.
	 */
	public void setupTrackInfoCell(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.buttoncell_layout, this, true);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.mainLayout);
        playButton = createButton("Play", getResources().getDrawable(R.drawable.general_play_active_icon),mainContext);
        // the id selects the play action in decideCorrectPlay
        playButton.setId(ButtonCellListener.PLAY);
        playButton.setOnClickListener(this);
        linearLayout.addView(playButton);
        
		downloadButton = createButton("Download", getResources().getDrawable(R.drawable.general_download_active_icon),mainContext);
		downloadButton.setOnClickListener(this);
		linearLayout.addView(downloadButton);
		
		addToPlaylistButton = createButton("Add to Playlist", getResources().getDrawable(R.drawable.general_add_list_active_icon),mainContext);
		flagButton = createButton("Flag", getResources().getDrawable(R.drawable.general_flag_active_icon),mainContext);
		flagButton.setOnClickListener(this);
		addToPlaylistButton.setOnClickListener(this);
		linearLayout.addView(addToPlaylistButton);
		linearLayout.addView(flagButton);
		
		infoButton = createButton("Info", getResources().getDrawable(R.drawable.general_track_info_icon_active),mainContext);
		infoButton.setOnClickListener(this);
		linearLayout.addView(infoButton);
	}
	
	/**
	 * Shows the icon above the text. With weight 1.0 on every button, the row's width is shared
	 * equally, so a row of four gives each button a quarter of the width. setTextSize(10) uses
	 * scaled pixels.
	 */
	private TextView createButton(String title, Drawable res, Context context){
		TextView tv = new TextView(context);
		tv.setText(title);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
    	tv.setGravity(Gravity.CENTER);
    	tv.setTextSize(10); 
    	return tv;
	}
	
	/**
	 * When the button does not exist in the current layout, this does nothing. GONE, unlike
	 * INVISIBLE, takes the button out of the layout, so the remaining weighted buttons widen to
	 * fill its space.
	 */
	public void enableDownloadButton(){
		if (downloadButton != null){
			downloadButton.setEnabled(true);
			downloadButton.setVisibility(View.VISIBLE);
		}
	}
	public void disableDownloadButton(){
		if (downloadButton != null){
			downloadButton.setEnabled(false);
			downloadButton.setVisibility(View.GONE);
		}
	}
	public void enablePlaylistButton(){
		if (addToPlaylistButton != null){
			addToPlaylistButton.setEnabled(true);
			addToPlaylistButton.setVisibility(View.VISIBLE);
		}
	}
	public void disablePlaylistButton(){
		if (addToPlaylistButton != null){
			addToPlaylistButton.setEnabled(false);
			addToPlaylistButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Unlike the download and playlist methods, there is no null check here, so a setup method
	 * must have run first.
	 */
	public void enablePlayButton(){
		playButton.setEnabled(true);
		playButton.setVisibility(View.VISIBLE);
	}
	public void disablePlayButton(){
		playButton.setEnabled(false);
		playButton.setVisibility(View.GONE);
	}
	
	/**
	 * These three change only the icon and the label. onClick compares the label with "Play", so
	 * setting "Stop" or "Pause" makes the next press in the toggle branch stop playback rather
	 * than start it.
	 */
	public void setPlayButton(){
		playButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.general_play_active_icon), null, null);
		playButton.setText("Play");
	}
	
	public void setStopButton(){
		playButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.general_stop_active_icon), null, null);
		playButton.setText("Stop");
	}
	
	public void setPauseButton(){
		playButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.general_pause_active_icon), null, null);
		playButton.setText("Pause");
	}
	/**
	 * Any id other than the three play ids calls nothing.
	 */
	private void decideCorrectPlay(int id){
		if (id == ButtonCellListener.PLAY){
			listener.buttonCell_playStream();
		}
		else if (id == ButtonCellListener.PLAY_MYLIBRARY){
			listener.buttonCell_playMyLibraryFile();
		}
		else if (id == ButtonCellListener.PLAY_LOCAL){
			listener.buttonCell_playLocalFile();
		}
	}

    /**
     * This counts a connection that is still being set up as online.
     */
    public boolean isOnline() {
        // When there is no active network, getActiveNetworkInfo gives null and the method returns
        // false.
        ConnectivityManager cm = (ConnectivityManager) mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
	@Override

    
	public void onClick(View v) {

		// Every view that registers this cell as its click listener is a TextView made by
		// createButton.
		TextView tv = (TextView)v;
		
		// View.equals compares identity, so each comparison checks whether the press came from
		// that exact button.
		if (tv.equals(playButton)){
            // Two cases. In the toggle case, the service is already playing or this cell has been
            // pressed before. Otherwise this is a first press while idle. getService() must
            // already hold a service here.
            if (MPService.getInstance().getService().isPlaying() || isInitiated) {
                // Play only starts when the label reads Play and the device is online, or the
                // press plays a local file (ids 3 and 4). Offline, a stream Play press in this
                // branch does nothing and shows no dialog.
                if (tv.getText().equals("Play") && (isOnline() || tv.getId() != ButtonCellListener.PLAY)) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.general_pause_active_icon), null, null);
                    tv.setText("Pause");
                    decideCorrectPlay(tv.getId());
                }
               
                else if (MPService.getInstance().getService().isPlaying()) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.general_play_active_icon), null, null);
                    tv.setText("Play");
                    listener.buttonCell_stopStream();
                }
            }
            else {
                // This is set before the online check. A first press made offline, which only
                // shows the dialog, still moves every later press into the toggle branch.
                isInitiated = true;

                // Only a stream (id 1) needs the connection; the library's files (ids 3 and 4)
                // play while disconnected.
                if (!isOnline() && tv.getId() == ButtonCellListener.PLAY) {
                // The dialog closes on Ok or on back because it is cancelable. The label does not
                // change and no listener method is called.
                AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(mainContext);
                noInternetDialog.setMessage("You are not currently connected to the internet!");
                noInternetDialog.setCancelable(true);
                noInternetDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog noInternetAlert = noInternetDialog.create();
                noInternetAlert.show();
            }
                    else{
                	// Online, or a local or library id: the label switches to Pause and playback
                	// starts through decideCorrectPlay.
                	tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.general_pause_active_icon), null, null);
                    tv.setText("Pause");
                    decideCorrectPlay(tv.getId());
            }
            }
		}
		
		else if (tv.equals(downloadButton)){
			// Each of the other buttons maps to exactly one listener call, with no check of the
			// connection or the play state.
			listener.buttonCell_download();
		}
		
		else if (tv.equals(infoButton)){
			// Passes null to the listener.
			listener.buttonCell_trackInfo(null);
		}
		
		else if (tv.equals(addToLocalButton)){
			
			listener.buttonCell_addToLocal();
		}
		
		else if (tv.equals(flagButton)){
			listener.buttonCell_flag();
		}
		
		else if (tv.equals(addToPlaylistButton)){
			listener.buttonCell_addToPlaylist();
		}
		else if (tv.equals(unflagButton)){
			listener.buttonCell_unflag();
		}
	}
}
