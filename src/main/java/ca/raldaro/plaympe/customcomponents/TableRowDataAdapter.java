/*
 * Binds an array of TableRowDataHolder rows into list rows, inflating a row only when none is
 * recycled and caching its subviews in a TableRowCache stored as the row's tag. getView themes
 * each row through TBUtil, fills titles, checkbox and thumbnail from the holder, then decides
 * whether the speaker icon shows a video marker or a now-playing marker by asking MPService what
 * is playing and StackManager which fragment is shown. Rows live in two lists, the adapter's own
 * and rowArrayList, which the overridden add, insert and remove keep in step, so changes must go
 * through those methods.
 */
package ca.raldaro.plaympe.customcomponents;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.R;
import ca.raldaro.plaympe.utils.StackManager;
import ca.raldaro.plaympe.utils.TBUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class TableRowDataAdapter extends ArrayAdapter<TableRowDataHolder> implements AbsListView.RecyclerListener
{
	Context				context;
	int					layoutResourceId;
	TableRowDataHolder	data[]	= null;
	ArrayList<TableRowDataHolder>	rowArrayList	= null;		
	protected boolean 	isScrolling;
	int RecyclableImageViewHeight;
	int RecyclableImageViewWidth;
		
	
	public TableRowDataAdapter(Context context, int layoutResourceId, final TableRowDataHolder[] inputdata)
	{

		// The superclass gets its own copy of the input, separate from both data and rowArrayList,
		// so each of the three can drift apart if changed directly.
		super(context, layoutResourceId, new ArrayList<TableRowDataHolder>(Arrays.asList(inputdata)));
		System.out.println("constructing table row adapter");
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		// data keeps the constructor's array as given; later add or remove calls never change it,
		// and getTempData returns it.
		data			 = inputdata;
		rowArrayList     = new ArrayList<TableRowDataHolder>(); 
		for(int i=0;i<inputdata.length;i++)
		{
			rowArrayList.add(inputdata[i]);
		}
		DisplayMetrics displayMetrics = new DisplayMetrics();
		 WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		 wm.getDefaultDisplay().getMetrics(displayMetrics);
		 // Thumbnail size is chosen once per adapter: a display 720 pixels wide gets 196 by 196,
		 // while one exactly 480 wide gets 128 by 128, since the test is strictly greater.
		 if(displayMetrics.widthPixels > 480)
		 {
			 RecyclableImageViewHeight = 196;
			 RecyclableImageViewWidth = 196;
		 }
		 else
		 {
			 RecyclableImageViewHeight = 128;
			 RecyclableImageViewWidth = 128; 
		 }
	}

	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		// A position equal to the row count returns null instead of a row.
		if(position == rowArrayList.size())
			return null;
		TableRowCache holder = null;
		/*
		 * the view recycles the rows, this means that a row is only inflated when
		 * no recycled row is passed in. The recycled row does still have the tag that was set to it.
		 */
		if(row == null)
		{
			// The cast requires the context passed to the constructor to be an Activity.
			LayoutInflater inflater  = ((Activity)context).getLayoutInflater();
			row          			 = inflater.inflate(layoutResourceId, parent, false);
			LinearLayout rowLayout   = (LinearLayout)row.findViewById(R.id.rowbg);
			// The themed inner background is applied only when a row is freshly inflated; recycled
			// rows keep theirs.
			rowLayout.setBackgroundResource(TBUtil.getInstance().getRowLayoutResource());
			holder = getHolderForRow(row);
		}
		else
		{
			holder = (TableRowCache)row.getTag();
			if(holder == null)
				holder = getHolderForRow(row);
		}
		
		// Selection is read through getItem from the adapter's list, while content below comes
		// from rowArrayList, so both must hold the same order.
		if(this.getItem(position).selected)
			row.setBackgroundResource(TBUtil.getInstance().getRowColorSelected());
		else	
			row.setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());
		
		TableRowDataHolder rowData = rowArrayList.get(position); 
		holder.artistTitle.setText(rowData.artistTitle);
		holder.trackTitle.setText(rowData.trackTitle);
		holder.dataHolder = rowData;
		
		// With no bitmap, or a recycled one, the image is loaded into the data holder first; a row
		// still without one shows none rather than a recycled row's picture.
		if(!rowData.hasImages())
		{
			rowData.loadImageForMemory();
		}
		// A null icon clears the image, so a recycled row does not keep another row's picture.
		holder.imgIcon.setImageBitmap(rowData.icon);
		if(holder.checkBox != null)
			holder.checkBox.setChecked(rowData.checked);
		
		if(holder.speaker != null)
		{
			if (holder.speaker != null) {
				// Every bind resets the speaker to the hidden now-playing icon so state from a
				// recycled row's previous use is cleared before the checks below.
				holder.speaker.setId(R.id.speakerIcon);
				holder.speaker.setImageResource(R.drawable.now_playing_icon);
				holder.speaker.setVisibility(View.GONE);
			}
					
			// A row with a bundle is tested through the bundle's export link and is never tested
			// through its track.
			if(rowData.getBundle() != null)
				checkIfVideoBundle(rowData.getBundle(),holder.speaker);
			else if(rowData.getTrack() != null)
				checkIfVideoTrack(rowData.getTrack(),holder.speaker);
		}
					
		if(holder.speaker == null)
			return row;
		
		// In "My Library", while a stream is about to play, no now-playing marker is placed.
		if((StackManager.getInstance().getFragmentName().equalsIgnoreCase("My Library")) && 
				(MPService.getInstance().getService() != null) && 
				(MPService.getInstance().getService().isStreamGoingToPlay())) 
			return row;
		
		// Outside "My Library", while a local file is paused or playing and no stream is pending,
		// no now-playing marker is placed either.
		if(!(StackManager.getInstance().getFragmentName().equalsIgnoreCase("My Library")) && 
				(MPService.getInstance().getService() != null) && 
				!(MPService.getInstance().getService().isStreamGoingToPlay()) && 
				(MPService.getInstance().getService().isFilePaused() || 
				MPService.getInstance().getService().isFilePlaying())) 
			return row;
		
		// A row showing the video icon keeps it; only the video checks make the speaker visible
		// after the reset above.
		if(holder.speaker.getVisibility() == View.VISIBLE)
			return row;
		
		// A bundle row is marked when the playing bundle has the same id, or when no bundle is
		// playing but the playing track belongs to it; a non-matching track leaves the icon hidden
		// from the reset.
		if(rowData.getBundle() != null && MPService.getInstance().getService() != null) {
			// check if the active playing thing is a track or bundle
			if(MPService.getInstance().getService().getBundle() != null) {				
				if(MPService.getInstance().getService().getBundle().getBundleId().equalsIgnoreCase(rowData.getBundle().getBundleId()))					
					holder.speaker.setVisibility(View.VISIBLE);				
				else
					holder.speaker.setVisibility(View.GONE);
			}				
			else if(MPService.getInstance().getService().getTrack() != null) {
				if(MPService.getInstance().getService().getTrack().getBundleId().equalsIgnoreCase(rowData.getBundle().getBundleId()))
					holder.speaker.setVisibility(View.VISIBLE);
			}
		}
		else if((MPService.getInstance().getService() != null) && 
				(MPService.getInstance().getService().getTrack() != null)) {
			if(MPService.getInstance().getService().getTrack().getTrackId().equalsIgnoreCase(rowData.getTrack().getTrackId()))
				holder.speaker.setVisibility(View.VISIBLE);
			else
				holder.speaker.setVisibility(View.GONE);
		}			
		return row;
	}

	/**
	 * Looks up and themes a row's subviews once, then stores them as the row's tag so getView can
	 * skip the lookups on recycled rows; checkbox and speaker may be absent from the layout and
	 * are null-checked, the rest are required.
	 */
	private TableRowCache getHolderForRow(View row)
	{
		TableRowCache holder = new TableRowCache();
		holder.imgIcon    = (RecyclableImageView)row.findViewById(R.id.imgIcon);
		holder.imgIcon.getLayoutParams().height = RecyclableImageViewHeight;
		holder.imgIcon.getLayoutParams().width = RecyclableImageViewWidth;
		
		holder.artistTitle = (TextView)row.findViewById(R.id.artistText);
		holder.trackTitle = (TextView)row.findViewById(R.id.trackText);
		holder.checkBox = (CheckBox)row.findViewById(R.id.checkbox);
		holder.speaker = (ImageView)row.findViewById(R.id.speakerIcon);
		holder.artistTitle.setTextColor(this.context.getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));				
		holder.trackTitle.setTextColor(this.context.getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		if(holder.checkBox != null)
			holder.checkBox.setButtonDrawable(TBUtil.getInstance().getCheckboxTheme());
		row.setTag(holder);
		return holder;
	}
	
	/**
	 * An export link containing "download_video" marks the row with the video icon and shows it.
	 */
	private void checkIfVideoBundle(PMPEBundle bundle,ImageView speaker) {
		String exportLink = bundle.getExportLink();
		if((exportLink != null) && (exportLink.contains("download_video"))) {
			speaker.setImageResource(R.drawable.video_icon);
			speaker.setId(R.id.speakerIcon);
			speaker.setVisibility(View.VISIBLE);
		}			
	}
	
	private void checkIfVideoTrack(PMPETrack track,ImageView speaker) {
		String exportLink = track.getExportURL();
		if((exportLink != null) && (exportLink.contains("download_video"))) {
			speaker.setImageResource(R.drawable.video_icon);
			speaker.setId(R.id.speakerIcon);
			speaker.setVisibility(View.VISIBLE);
		}			
	}
		
	/**
	 * Each mutator changes rowArrayList first and then the adapter's list, which also notifies the
	 * list view.
	 */
	@Override
	public void add(TableRowDataHolder dat)
	{
		rowArrayList.add(dat);
		super.add(dat);
	}
	
	@Override
	public void insert(TableRowDataHolder dat,int index)
	{
		rowArrayList.add(index,dat);
		super.insert(dat,index);
	}
	
	@Override
	public void remove(TableRowDataHolder dat)
	{
		rowArrayList.remove(dat);
		super.remove(dat);
	}
	
	/**
	 * Removes by index from rowArrayList, then removes the same object from the adapter's list by
	 * equality, which takes its first equal entry.
	 */
	public void remove(int index)
	{
		super.remove(rowArrayList.remove(index));
	}
	
	/**
	 * Returns the live list, so changes made through it skip the adapter's own list.
	 */
	public ArrayList<TableRowDataHolder> getArrayListData()
	{
		return rowArrayList;
	}
	
	public TableRowDataHolder[] getTempData() {
		return data;
	}
	
	/**
	 * Holds a row's subviews and the holder it currently shows.
	 */
	static class TableRowCache
	{
		TableRowDataHolder dataHolder;
		TextView    artistTitle;
		TextView    trackTitle;
		RecyclableImageView imgIcon;
		CheckBox	checkBox;
		ImageView   speaker;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
 
	}
	
	/**
	 * Leaving scroll mode rebinds the visible rows through notifyDataSetChanged.
	 */
	public void setScrolling(boolean scroll) {
		isScrolling = scroll;
		if(!isScrolling)
			notifyDataSetChanged();
	}	
}
