package ca.raldaro.plaympe;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.raldaro.plaympe.api.APIException;
import ca.raldaro.plaympe.api.PlayMPEAPI;
import ca.raldaro.plaympe.asynctask.AddToPlaylistTrackAsyncTask;
import ca.raldaro.plaympe.asynctask.AsyncTaskCompleteListener;
import ca.raldaro.plaympe.customcomponents.TableRowDataAdapter;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;
import ca.raldaro.plaympe.customcomponents.TrackDataView;
import ca.raldaro.plaympe.utils.DownloadImageManager;
import ca.raldaro.plaympe.utils.TBUtil;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Track info of a release or of one track. The list holds the release's tracks, or the one track,
 * and selecting a row shows the button cell for that track. Below the rows, as the list's footer, a
 * TrackDataView holds the details, the rights, the flagged notes (only for a release opened from
 * Flagged) and the feedback form. With the parent "mylibrarydrilldown" everything comes from the
 * local library and nothing is sent.
 */
public class TrackInfoFragment extends BaseFragment
{
	/**
	 * Parent constant of the library screens. With it nothing is fetched or sent, and the rows
	 * come from the local database.
	 */
	private static final String LIBRARY = "mylibrarydrilldown";
	
	// Codes of this screen's own tasks; they follow the codes in use elsewhere.
	private static final int TRACKS_TAG = 18;
	private static final int NOTES_TAG = 19;
	private static final int FEEDBACK_TAG = 20;
	
	private PMPEBundle bundle;
	private PMPETrack track;
	private String parentConstant;
	
	private TrackDataView trackDataView;
	// The footer currently on the list, so that building the details again replaces it.
	private TrackDataView attachedDataView;
	
	/**
	 * Only the tracks load is kept, so onStop cancels only that load. The notes and feedback tasks
	 * run to completion.
	 */
	private TrackInfoAsyncTask task;
	
	/**
	 * Either bundle or track is given. parentConstant names the screen it was opened from; it is
	 * also the source sent when a track is added to the playlist.
	 */
	public TrackInfoFragment(ActionBar action, PMPEBundle bundle, PMPETrack track, String parentConstant)
	{
		super(action);
		this.bundle = bundle;
		this.track = track;
		this.parentConstant = parentConstant;
		// Default name; the five-argument constructor replaces it after this one runs.
		fragmentName = "Track Info";
	}
	
	public TrackInfoFragment(ActionBar action, PMPEBundle bundle, PMPETrack track, String parentConstant, String fragmentName)
	{
		this(action, bundle, track, parentConstant);
		this.fragmentName = fragmentName;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// buttonCell, progressBar, list, currentIndexSelected and the adapters are inherited
		// fields.
		View V = super.onCreateView(inflater, container, savedInstanceState, R.layout.trackinfofragment);
		
		actionBar.setTitle(R.string.trackinfo);
		
		// Looked up before any setup, because setupList hides it once the rows are shown.
		progressBar = (ProgressBar) V.findViewById(R.id.progress);
		
		LinearLayout ll = (LinearLayout) V.findViewById(R.id.superView);
		ll.setBackgroundResource(TBUtil.getInstance().getMainBackground());
		
		// A new view has no row selected and its button cell hidden.
		currentIndexSelected = -1;
		
		if (LIBRARY.equals(parentConstant))
		{
			// The details are built before the rows, because setupList attaches trackDataView as
			// the list's footer.
			buttonCell.setupMyLibraryDrillDown();
			setupTrackDataViewLibrary();
			setupLibraryData(V);
		}
		else
		{
			buttonCell.setupTrackInfoCell();
			
			if (bundle != null)
			{
				// The release's tracks also carry the release's info and contacts and the encoded
				// ids that feedback needs, so the details are built when they arrive.
				task = new TrackInfoAsyncTask(this, TRACKS_TAG);
				// The source goes first; doInBackground uses the flagged call when it is
				// "Flagged".
				task.execute(parentConstant, bundle.getBundleId());
			}
			else
			{
				// A single track is shown as a one-row list, and its details are built first for
				// the same footer reason.
				ArrayList<PMPETrack> tracks = new ArrayList<PMPETrack>();
				tracks.add(track);
				
				setupTrackDataView(track);
				setupData(tracks, V);
			}
		}
		
		return V;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// A cancelled AsyncTask does not call onPostExecute, so no result reaches the stopped
		// fragment. cancel(true) may also interrupt the request.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
		{
			task.cancel(true);
		}
		
		// Stops the image loading that setupData started.
		DownloadImageManager.getInstance().cancelTask();
	}
	
	/**
	 * Builds the details of the release or track. info is the track whose release-wide fields
	 * (album info, general info, websites, contact) are shown and which the feedback is for; for a
	 * release that is its first track, or null when no track could be loaded.
	 */
	private void setupTrackDataView(PMPETrack info)
	{
		trackDataView = newTrackDataView();
		
		if (bundle != null)
		{
			// The release-level rows come from the bundle; the shared fields of the first track
			// are added below.
			trackDataView.createSingleRow("Artist", text(bundle.getArtist()));
			trackDataView.createSingleRow("Title", text(bundle.getTitle()));
			trackDataView.createSingleRow("Label", text(bundle.getLabel()));
			trackDataView.createSingleRow("Release Date", text(bundle.getAvailableDate()));
			trackDataView.createSingleRow("Total Time", text(bundle.getTotalTime()));
			trackDataView.createDRMRow("Rights", bundle);
			
			if ("Flagged".equals(parentConstant))
			{
				// The notes are sent from onEditorAction.
				trackDataView.createTextViewRow("Flagged Notes", orEmpty(bundle.getFlaggedNotes()), this);
			}
		}
		else
		{
			// Without a bundle, info is the track itself, so it must be non-null on this path.
			trackDataView.createSingleRow("Artist", text(info.getArtist()));
			trackDataView.createSingleRow("Title", text(info.getTitle()));
			trackDataView.createSingleRow("Album", text(info.getAlbum()));
			trackDataView.createSingleRow("Release", text(info.getBundleTitle()));
			trackDataView.createSingleRow("Label", text(info.getTrackLabel()));
			trackDataView.createSingleRow("Total Time", text(info.getTotalTime()));
			trackDataView.createSingleRow("Description", text(info.getTrackDescription()));
			trackDataView.createDRMRowTrack("Rights", info);
		}
		
		// Null when the release loaded no tracks. The release rows remain, but no feedback row is
		// built.
		if (info != null)
		{
			// HTML fields go to the web views as they are; only the single rows are reduced to
			// plain text.
			trackDataView.createWebViewRow("Album Info", orEmpty(info.getAlbumInfo()));
			trackDataView.createWebViewRow("General Info", orEmpty(info.getGeneralInfo()));
			trackDataView.createSingleRow("Artist Website", text(info.getArtistWebsite()));
			trackDataView.createSingleRow("Label Website", text(info.getLabelWebsite()));
			trackDataView.createSingleRow("Contact", text(info.getContactName()));
			trackDataView.createSingleRow("Email", text(info.getContactEmail()));
			trackDataView.createSingleRow("Phone", text(info.getContactPhone()));
			// Submit and Cancel are handled in onClick.
			trackDataView.createFeedBackRow("Feedback", this, info);
		}
	}
	
	/**
	 * Library variant of the details: only what the local database keeps, with nothing to send.
	 */
	protected void setupTrackDataViewLibrary()
	{
		// Replaces any earlier view; setupList swaps the old footer for this one.
		trackDataView = newTrackDataView();
		
		if (bundle != null)
		{
			trackDataView.createSingleRow("Artist", text(bundle.getArtist()));
			trackDataView.createSingleRow("Title", text(bundle.getTitle()));
			trackDataView.createSingleRow("Label", text(bundle.getLabel()));
		}
		else
		{
			trackDataView.createSingleRow("Artist", text(track.getArtist()));
			trackDataView.createSingleRow("Title", text(track.getTitle()));
			trackDataView.createSingleRow("Album", text(track.getAlbum()));
			trackDataView.createSingleRow("Release", text(track.getBundleTitle()));
			trackDataView.createSingleRow("Label", text(track.getTrackLabel()));
			trackDataView.createSingleRow("Total Time", text(track.getTotalTime()));
		}
	}
	
	private TrackDataView newTrackDataView()
	{
		TrackDataView view = new TrackDataView(getActivity());
		// It becomes a list footer, which needs list layout parameters.
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return view;
	}
	
	/**
	 * Shows the given tracks as rows. When called from a task callback the view is null, and the
	 * list is looked up from the fragment's current view.
	 */
	private void setupData(ArrayList<PMPETrack> tracks, View view)
	{
		if (view == null)
			view = getView();
		
		// These rows start without an image, whereas the library rows get the app icon.
		TableRowDataHolder[] recentData = new TableRowDataHolder[tracks.size()];
		for (int i = 0; i < tracks.size(); i++)
		{
			recentData[i] = new TableRowDataHolder(null, tracks.get(i).getArtist(), tracks.get(i).getTitle(), null, tracks.get(i));
		}
		
		recentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, recentData);
		// Clicks and the button cell read the selected row from currentAdapter, indexed by
		// currentIndexSelected.
		currentAdapter = recentAdapter;
		
		setupList(view);
		
		// The manager is pointed at the new adapter and list before the download starts.
		DownloadImageManager.getInstance().setAdapater(currentAdapter, list);
		DownloadImageManager.getInstance().addNewTracks(currentAdapter);
		DownloadImageManager.getInstance().setSortedData(null);
		DownloadImageManager.getInstance().startNewDownload();
	}
	
	/**
	 * Shows the library tracks of the bundle as rows, or the one track when no bundle is given.
	 * Bundle id "0" stands for a single track, found by the bundle's flagged id. Each row carries
	 * its track.
	 */
	protected void setupLibraryData(View view)
	{
		// Stays empty when the database fails, so the screen then shows only the details.
		Vector tracks = new Vector();
		
		if (bundle == null)
		{
			tracks.addElement(track);
		}
		else
		{
			try
			{
				// "0" marks a single, the same marker that getBundleListSql groups on.
				if (bundle.getBundleId().equalsIgnoreCase("0"))
					tracks = PMPEDatabase.getInstance().getTrackListSingle("mylibrary", bundle.getFlaggedId()).getTracks();
				else
					tracks = PMPEDatabase.getInstance().getTrackList("mylibrary", bundle.getBundleId()).getTracks();
			}
			catch (DatabaseRuntimeException e)
			{
				// Both failures are only logged; tracks keeps its earlier value and the rows are
				// built from it.
				e.printStackTrace();
			}
			catch (DatabaseException e)
			{
				e.printStackTrace();
			}
		}
		
		TableRowDataHolder[] recentData = new TableRowDataHolder[tracks.size()];
		for (int i = 0; i < tracks.size(); i++)
		{
			PMPETrack temp = (PMPETrack) tracks.elementAt(i);
			// The launcher icon is decoded again for each row.
			recentData[i] = new TableRowDataHolder(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), temp.getArtist(), temp.getTitle(), null, temp, true);
		}
		
		recentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, recentData);
		currentAdapter = recentAdapter;
		
		// Library rows start no image download.
		setupList(view);
	}
	
	private void setupList(View view)
	{
		list = (ListView) view.findViewById(R.id.dataTable);
		list.setDivider(getResources().getDrawable(TBUtil.getInstance().getListViewDivider()));
		
		// The details follow the rows as a footer that cannot be selected, so a row's position is
		// still its position in currentAdapter.
		if (attachedDataView != null)
			list.removeFooterView(attachedDataView);
		// Added before setAdapter, as older ListView versions require.
		list.addFooterView(trackDataView, null, false);
		attachedDataView = trackDataView;
		
		list.setAdapter(currentAdapter);
		list.setOnItemClickListener(this);
		// The notes and feedback fields in the footer must be able to take focus.
		list.setItemsCanFocus(true);
		// Single choice keeps one row marked, matching currentIndexSelected.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The adapter is told when rows are recycled.
		list.setRecyclerListener(currentAdapter);
		
		progressBar.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onTaskComplete(ArrayList<?> result, int tag)
	{
		// The base class sees every result first.
		super.onTaskComplete(result, tag);
		
		if (tag == TRACKS_TAG)
		{
			// Empty when the API call failed.
			ArrayList<PMPETrack> tracks = (ArrayList<PMPETrack>) result;
			
			// The details come first, because setupData attaches trackDataView as the footer.
			setupTrackDataView(tracks.size() > 0 ? tracks.get(0) : null);
			// With a null view, setupData looks the list up through getView().
			setupData(tracks, null);
		}
		else if (tag == NOTES_TAG || tag == FEEDBACK_TAG)
		{
			// These tags always carry one Boolean, because doInBackground adds FALSE when the call
			// throws.
			boolean sent = ((Boolean) result.get(0)).booleanValue();
			
			// The field keeps its text after a failed send, so it can be sent again.
			if (tag == FEEDBACK_TAG && sent && trackDataView != null)
			{
				trackDataView.clearFeedbackField();
			}
			
			// The fragment may be detached by the time the reply arrives, and the toast needs a
			// context.
			if (getActivity() != null)
			{
				if (tag == NOTES_TAG)
					Toast.makeText(getActivity(), sent ? "Notes saved" : "Notes not saved", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getActivity(), sent ? "Feedback sent" : "Feedback not sent", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Only the flagged notes field reports here: its Send action saves the notes of the release. A
	 * hardware Enter arrives as key down and key up, and only key down sends.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
		{
			hideKeyboard(v);
			
			String notes = trackDataView.getFlaggedNotesText();
			// Stored on the bundle at once, whether or not the server saves it.
			bundle.setFlaggedNotes(notes);
			
			TrackInfoAsyncTask notesTask = new TrackInfoAsyncTask(this, NOTES_TAG);
			// Not kept in task, so onStop does not cancel it.
			notesTask.execute(bundle.getBundleId(), notes);
		}
		
		// Always consumed, so the field's default action does not run as well.
		return true;
	}
	
	/**
	 * Submit sends the feedback for the track the feedback row was built with, unless the field is
	 * empty or still holds the blank text; Cancel resets the field.
	 */
	@Override
	public void onClick(View v)
	{
		if (trackDataView != null && v == trackDataView.getSubmitButton())
		{
			String feedback = trackDataView.getFeedbackText();
			
			// Empty or whitespace-only text, and the blank-field text itself, are not sent.
			if (feedback.trim().length() > 0 && !feedback.equals(getString(R.string.blankField)))
			{
				hideKeyboard(v);
				
				// This is the track the row was built with, the release's first track, not the
				// selected row.
				PMPETrack feedbackTrack = trackDataView.getFeedbackTrack();
				TrackInfoAsyncTask feedbackTask = new TrackInfoAsyncTask(this, FEEDBACK_TAG);
				feedbackTask.execute(feedbackTrack.getEncBundle(), feedbackTrack.getEncUser(), feedback);
			}
		}
		else if (trackDataView != null && v == trackDataView.getCancelButton())
		{
			hideKeyboard(v);
			trackDataView.clearFeedbackField();
		}
		else
		{
			// Other views, such as the button cell's, go to the base class.
			super.onClick(v);
		}
	}
	
	@Override
	public void buttonCell_addToPlaylist()
	{
		// The row position equals the adapter index, because the footer comes after the rows.
		PMPETrack selected = currentAdapter.getItem(currentIndexSelected).getTrack();
		
		AddToPlaylistTrackAsyncTask addToPlaylistTask = new AddToPlaylistTrackAsyncTask(this);
		// parentConstant goes last as the source of the add.
		addToPlaylistTask.execute(selected.getBundleId(), selected.getTrackId(), selected.getArtist(), selected.getTitle(), parentConstant);
	}
	
	/**
	 * A track of a release opens its own track info. A single track is already the one shown, so
	 * its Info button does nothing.
	 */
	@Override
	public void buttonCell_trackInfo(BaseFragment fragment)
	{
		if (bundle != null)
		{
			PMPETrack selected = currentAdapter.getItem(currentIndexSelected).getTrack();
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			// Opened without a bundle, so the new screen shows just this track and keeps the same
			// source.
			TrackInfoFragment trackInfo = new TrackInfoFragment(actionBar, null, selected, parentConstant);
			// Replaces this screen in the container without adding a back-stack entry.
			fragmentTransaction.replace(R.id.container1, trackInfo);
			fragmentTransaction.commit();
			
			super.buttonCell_trackInfo(trackInfo);
		}
	}
	
	private void hideKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Plain text of a field that may hold HTML entities; a missing field shows as empty.
	 */
	private static String text(String value)
	{
		// Example: "Rock &amp; Roll" shows as "Rock & Roll"; tags are dropped.
		return Html.fromHtml(orEmpty(value)).toString();
	}
	
	private static String orEmpty(String value)
	{
		return (value == null) ? "" : value;
	}
	
	/**
	 * Runs this screen's API calls, chosen by the tag. TRACKS_TAG expects url = {source, bundle
	 * id} and loads the release's tracks, from the flagged list when the source is "Flagged";
	 * NOTES_TAG expects {bundle id, notes}; FEEDBACK_TAG expects {encoded bundle, encoded user,
	 * feedback}. Notes and feedback report whether the server took them. On error the track list
	 * is empty.
	 */
	private static class TrackInfoAsyncTask extends AsyncTask<String, Void, ArrayList<?>>
	{
		/**
		 * A static nested class, so it reaches the fragment only through this listener.
		 */
		private AsyncTaskCompleteListener<ArrayList<?>> listener;
		private int tag;
		
		public TrackInfoAsyncTask(AsyncTaskCompleteListener<ArrayList<?>> listener, int tag)
		{
			this.listener = listener;
			this.tag = tag;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected ArrayList<?> doInBackground(String... url)
		{
			ArrayList<Object> ret = new ArrayList<Object>();
			try
			{
				if (tag == TRACKS_TAG)
				{
					Vector webTracks;
					// url[0] is the source. The flagged call takes only the bundle id.
					if (url[0].equals("Flagged"))
						webTracks = PlayMPEAPI.getInstance().getTracksFromFlagged(url[1]);
					else
						webTracks = PlayMPEAPI.getInstance().getTracks(url[0], url[1]);
					ret.addAll(webTracks);
				}
				else if (tag == NOTES_TAG)
				{
					ret.add(Boolean.valueOf(PlayMPEAPI.getInstance().saveFlaggedNotes(url[0], url[1])));
				}
				else
				{
					ret.add(Boolean.valueOf(PlayMPEAPI.getInstance().sendFeedbackForEncBundle(url[0], url[1], url[2])));
				}
			}
			catch (APIException e)
			{
				e.printStackTrace();
				// On error the tracks load yields an empty list, and the other tags get FALSE so
				// that result.get(0) always exists.
				if (tag != TRACKS_TAG)
					ret.add(Boolean.FALSE);
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(ArrayList<?> result)
		{
			super.onPostExecute(result);
			
			// Runs on the main thread, so the listener may touch views.
			listener.onTaskComplete(result, tag);
		}
	}
}
