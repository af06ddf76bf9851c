/*
 * Shows the user's playlist as a drag-sortable list where tracks can be played, reordered and
 * deleted. onCreateView starts DownloadPlaylistAsyncTask, and when onTaskComplete receives its
 * track list, setupData builds the row holders, wires the DragSortListView and starts image
 * downloads. The edit menu item swaps in a movable-row adapter and turns on dragging; row taps
 * then toggle check marks, delete drops the checked rows locally and sends them to
 * RemoveFromPlaylistAsyncTask, and the home item leaves edit mode. Each drop reorders the adapter
 * and sends the new order to ResortPlaylistAsyncTask.
 */
package ca.raldaro.plaympe;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import ca.raldaro.plaympe.asynctask.AddRecentActivityAsyncTask;
import ca.raldaro.plaympe.asynctask.DownloadPlaylistAsyncTask;
import ca.raldaro.plaympe.asynctask.RemoveFromPlaylistAsyncTask;
import ca.raldaro.plaympe.asynctask.ResortPlaylistAsyncTask;
import ca.raldaro.plaympe.customcomponents.MPService;
import ca.raldaro.plaympe.customcomponents.TableRowDataAdapter;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;
import ca.raldaro.plaympe.utils.DownloadImageManager;
import ca.raldaro.plaympe.utils.StreamingPlayerService;
import ca.raldaro.plaympe.utils.TBUtil;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class PlaylistFragment extends BaseFragment implements DragSortListView.DropListener,
        DragSortListView.DragListener, DragSortListView.RemoveListener {
    /**
     * Set only in setupData, so it stays null until the playlist download has delivered its
     * tracks; updateSpeakerIcon and the menu actions rely on it being set by then.
     */
    private DragSortListView editListView;
    private DragSortController mController;
    /**
     * Holds only the playlist download. handleMenuClick and onDestroyView check its status. The
     * tasks named task inside buttonCell_playStream, handleMenuClick and drop are locals that
     * shadow this field and are never stored.
     */
    private DownloadPlaylistAsyncTask task;
    /**
     * Switches onItemClick from selecting a row to toggling its check mark; the edit and home menu
     * items set it.
     */
    private boolean editMode;

    /**
     * Starts outside edit mode. onDestroyView also forces it back to false.
     */
    public PlaylistFragment(ActionBar action) {
        super(action);
        // Also ends the "Played from " text that buttonCell_playStream sends to the listening
        // history.
        fragmentName = "Playlist";
        editMode = false;
    }

    /** The framework makes the fragment again with this when it restores the activity's state. */
    public PlaylistFragment() {
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View V = super.onCreateView(inflater, container, savedInstanceState, R.layout.playlistfragment);

        //Message in the action bar
        actionBar.setTitle("Playlist");

        //Configuring the buttonCell
        buttonCell.setupPlaylistView();
        // A new view has no row selected and its button cell hidden.
        currentIndexSelected = -1;
        progressBar = (ProgressBar)V.findViewById(R.id.progress);
        LinearLayout ll = (LinearLayout)V.findViewById(R.id.superView);
        ll.setBackgroundResource(TBUtil.getInstance().getMainBackground());
        
        //Calling it to set the data
        task = new DownloadPlaylistAsyncTask(this);
        // The list is filled only when onTaskComplete gets tag 10, so a new view shows just the
        // progress bar until then.
        task.execute();
        
        // Saves this screen's menu id under "savedFragment" so the app can record which screen was
        // last open.
        TBUtil.getInstance().setSharedPreferenceInt("savedFragment", R.id.playlist);
        
        return V;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Cancel a still running download so it won't touch the interface afterwards; it was started
        //with the view, which a fragment made again from saved state may lose without starting.
        if (task != null) {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
        }
        System.out.println("ONSTOPPLAYLIST");
        // Stops image downloads for this list's rows, because the adapter and list given to the
        // image manager go away with the view.
        DownloadImageManager.getInstance().cancelTask();
        // Edit mode ends with the view that shows it; a stop that keeps the view keeps it too.
        actionBar.setLogo(R.drawable.general_lists_icon);
        editMode = false;
    }

    /**
     * A drag starts when the row's drag handle is touched down, and a fling removes a row.
     * setupData still turns dragging off until edit mode turns it on.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handler);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setRemoveMode(DragSortController.FLING_REMOVE);
        return controller;
    }

    private void setupData(ArrayList<PMPETrack> tracks) {

        // Needs the fragment's view to exist, so it must run only while the view is alive;
        // onDestroyView cancels a running download for this reason.
        editListView = (DragSortListView) getView().findViewById(R.id.dragList);
        editListView.setDivider(getResources().getDrawable(TBUtil.getInstance().getListViewDivider()));

        mController = buildController(editListView);
        editListView.setFloatViewManager(mController);
        editListView.setOnTouchListener(mController);
        editListView.setDragEnabled(false);
        editListView.setDropListener(this);

        // Both arrays get their own holders over the same tracks. recentData keeps the server
        // order and is the one shown, while sortedData is sorted A to Z in place.
        TableRowDataHolder[] recentData = new TableRowDataHolder[tracks.size()];
        TableRowDataHolder[] sortedData = new TableRowDataHolder[tracks.size()];

        for (int i = 0; i < tracks.size(); i++) {
            recentData[i] = new TableRowDataHolder(null, tracks.get(i).getArtist(), tracks.get(i).getTitle(), null, tracks.get(i));
            sortedData[i] = new TableRowDataHolder(null, tracks.get(i).getArtist(), tracks.get(i).getTitle(), null, tracks.get(i));
        }

        sortAtoZ(sortedData);

        recentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, recentData);
        // recentAdapter keeps the first adapter built here, while currentAdapter is replaced later
        // by the edit, home and delete menu actions.
        currentAdapter = recentAdapter;

        editListView.setAdapter(currentAdapter);
        editListView.setOnItemClickListener(this);
        editListView.setItemsCanFocus(false);
        editListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        editListView.setOnScrollListener(this);
        editListView.setRecyclerListener(currentAdapter);

        // Passes this list to the base class under its shared name, so code there works on the
        // same view.
        list = editListView;

        progressBar.setVisibility(View.GONE);

        /** Setting up the downloader for the images */
        DownloadImageManager.getInstance().setAdapater(currentAdapter, editListView);

        // The image manager gets the adapter's rows so it can download their artwork into the
        // visible list.
        DownloadImageManager.getInstance().addNewTracks(currentAdapter);
        DownloadImageManager.getInstance().setSortedData(sortedAdapter);
        //The line belows start's the actual new download
        DownloadImageManager.getInstance().startNewDownload();
    }

    @Override
    public void onTaskComplete(final ArrayList<?> result, int tag) {
        super.onTaskComplete(result, tag);
        // Results with tag 10 are cast to a track list and shown; other tags go only to the base
        // class.
        if (tag == 10) {
            setupData((ArrayList<PMPETrack>) result);
        }
    }

    @Override
    public void buttonCell_playStream() {
        Log.i("StreamPlayer", "PLAYING STREAMING");

        // Stops both stream and file playback first, so only one source plays at a time.
        if (MPService.getInstance().getService().isPlaying()) {
            MPService.getInstance().getService().processStopStream();
            MPService.getInstance().getService().processStopFile();
        }


        // Builds the play queue in the order currently shown, so edits and drops made since
        // loading carry over.
        ArrayList<TableRowDataHolder> holder = currentAdapter.getArrayListData();
        ArrayList<PMPETrack> tracks = new ArrayList<PMPETrack>();

        for (int i = 0; i < holder.size(); i++)
            tracks.add(holder.get(i).getTrack());

        // Uses the selected row, so this relies on currentIndexSelected pointing at a row and not
        // at -1.
        PMPETrack clickedTrack = currentAdapter.getItem(currentIndexSelected).getTrack();

        //Resetting playback stuff
        if (MPService.getInstance().getService().getTrack() != null) {
            // Playback is reset only when the clicked track id differs from the service's current
            // track (compared ignoring case), so choosing the same track again skips the reset.
            if (!MPService.getInstance().getService().getTrack().getTrackId().equalsIgnoreCase(clickedTrack.getTrackId())) {
                MPService.getInstance().getService().resetPlayback();
            }
        }

        //For unloaded bundle track.
        MPService.getInstance().getService().setBundle(null);
        MPService.getInstance().getService().setTracks(tracks, clickedTrack);
        MPService.getInstance().getService().setShouldPlayIconAppear(true);

        Intent intent = new Intent(getActivity(), StreamingPlayerService.class);
        intent.putExtra("trackURL", clickedTrack.getTrackURL());
        intent.setAction("action.PLAY_STREAM");
        // Only the clicked track's URL travels in the intent; the full queue was already handed to
        // the service through setTracks.
        getActivity().startService(intent);

        //Adding what you played to your listening history
        AddRecentActivityAsyncTask task = new AddRecentActivityAsyncTask();
        task.execute(clickedTrack.getBundleId(), clickedTrack.getArtist(), clickedTrack.getTitle(), "Playlist", "Played from " + fragmentName);

        //Changing the music icon
        //Making it appear on home screen AND in this tab.
        updateSpeakerIcon(true);
        mainMenu.findItem(R.id.playingIcon).setVisible(true);
    }

    @Override
    protected void updateSpeakerIcon(boolean b) {
        //Making it appear on home screen AND in this tab.
        MPService.getInstance().getService().setIsStreamGoingToPlay(b);
        // Redraws every visible row so the new stream state shows at once. Calling it before
        // setupData has run would find editListView null.
        editListView.invalidateViews();
    }

    public void handleMenuClick(MenuItem item) {
        // Menu actions are ignored while the playlist download is running, so edits can't act on a
        // list that hasn't been built yet.
        if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
                switch (item.getItemId()) {
                case android.R.id.home:
                    //Remove the check mark in the title text
                    editMode = false;
                    editListView.setDragEnabled(false);

                    if (currentIndexSelected != -1) {
                        buttonCell.setVisibility(View.VISIBLE);
                    }

                    actionBar.setLogo(R.drawable.general_lists_icon);

                    mainMenu.findItem(R.id.delete).setVisible(false);
                    mainMenu.findItem(R.id.edit).setVisible(true);

                    if (MPService.getInstance().getService().getShouldPlayIconAppear())
                        mainMenu.findItem(R.id.playingIcon).setVisible(true);

                    //Need to reset all of the views so that they don't contain a checkmark anymore
                    TableRowDataHolder[] data = currentAdapter.getArrayListData().toArray(new TableRowDataHolder[currentAdapter.getCount()]);
                    for (int i = 0; i < data.length; i++) {
                        data[i].checked = false;
                    }

                    currentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, data);
                    editListView.setAdapter(currentAdapter);
                    currentAdapter.notifyDataSetChanged();

                    break;
                case R.id.edit:
                    editMode = true;

                    //Hiding the button cell once you click on edit mode.
                    //Setting the logo to a checkmark so you know what to click on when you are done editing...
                    buttonCell.setVisibility(View.GONE);
                    actionBar.setLogo(R.drawable.dark_edit_checkbox_check);

                    mainMenu.findItem(R.id.delete).setVisible(true);
                    mainMenu.findItem(R.id.edit).setVisible(false);
                    mainMenu.findItem(R.id.playingIcon).setVisible(false);

                    editListView.setDragEnabled(true);
                    // Uses the movable row layout, which has the drag handle the controller looks
                    // for.
                    currentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row_editmode_movable, currentAdapter.getTempData());

                    editListView.setAdapter(currentAdapter);
                    currentAdapter.notifyDataSetChanged();
                    break;
                case R.id.delete:
                    //When one is checked, add it to the delete array list
                    ArrayList<TableRowDataHolder> remains = new ArrayList<TableRowDataHolder>();
                    ArrayList<TableRowDataHolder> delete = new ArrayList<TableRowDataHolder>();

                    // Splits rows by their check mark. Unchecked rows stay in the list at once,
                    // checked rows go to the removal task, and the list stays in edit mode. With
                    // no rows checked, the task gets an empty list.
                    for (int i = 0; i < currentAdapter.getCount(); i++) {
                        if (!currentAdapter.getItem(i).checked) {
                            remains.add(currentAdapter.getItem(i));
                        } else {
                            delete.add(currentAdapter.getItem(i));
                        }
                    }
                    currentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row_editmode_movable, remains.toArray(new TableRowDataHolder[remains.size()]));
                    editListView.setAdapter(currentAdapter);
                    currentAdapter.notifyDataSetChanged();

                    RemoveFromPlaylistAsyncTask task = new RemoveFromPlaylistAsyncTask(this,delete);
                    task.execute("");
                    break;
                }
        }
    }

    @Override
    public void drop(int from, int to) {
        System.out.println("I dropped");
        System.out.println("From: " + from);
        System.out.println("To: " + to);

        // Example: moving from 1 to 3 inserts the item at 4, then removes the original item at 1,
        // which leaves it at index 3. When moving up, the row is taken out first and then inserted
        // at to, so both of the adapter's lists keep the same order.
        if (to > from) {
            currentAdapter.insert(currentAdapter.getItem(from), to + 1);
            currentAdapter.remove(currentAdapter.getItem(from));
        } else {
            TableRowDataHolder item = currentAdapter.getItem(from);
            currentAdapter.remove(from);
            currentAdapter.insert(item, to);
        }
        currentAdapter.notifyDataSetChanged();

        // Sends the whole new order after every drop, not just the moved row.
        ResortPlaylistAsyncTask task = new ResortPlaylistAsyncTask(this, currentAdapter.getArrayListData());
        task.execute("");
    }

    @Override
    public void drag(int from, int to) {
    }

    @Override
    public void remove(int which) {
    }

    public boolean getEditMode() {
        return this.editMode;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3) {
        if (editMode) {
            // In edit mode a tap only flips the row's check mark and never selects it or shows the
            // button cell.
            if (currentAdapter.getItem(arg2).checked) {
                currentAdapter.getItem(arg2).checked = false;
            } else {
                currentAdapter.getItem(arg2).checked = true;
            }
            currentAdapter.notifyDataSetChanged();
        } else
            super.onItemClick(parent, arg1, arg2, arg3);
    }

    @Override
    public void buttonCell_trackInfo(BaseFragment fragment) {
        PMPETrack track = currentAdapter.getItem(currentIndexSelected).getTrack();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        TrackInfoFragment trackInfo = new TrackInfoFragment(actionBar, null, track, "Playlist");
        // Replaces this fragment in container1 without adding to the back stack, so Back does not
        // return here through that transaction.
        fragmentTransaction.replace(R.id.container1, trackInfo);
        fragmentTransaction.commit();
        
        super.buttonCell_trackInfo(trackInfo);
    }
}
