/*
 * Shows a list of tracks and lets the user check rows and delete them. An edit menu click sets
 * editMode, hides the button cell and swaps in an adapter with checkbox rows. While editMode
 * holds, onItemClick toggles a row's checked flag, and delete removes the checked tracks from the
 * mylibrary and mylocalplaylist track lists, saves both and deletes their files. Home in edit mode
 * clears the checks and restores the normal rows. Outside edit mode, the button cell's handlers
 * open track info, add the selected track to mylocalplaylist, pause playback or play the selected
 * file through the player service.
 */
package ca.raldaro.plaympe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import ca.raldaro.plaympe.customcomponents.MPService;
import ca.raldaro.plaympe.customcomponents.TableRowDataAdapter;
import ca.raldaro.plaympe.customcomponents.TableRowDataHolder;
import ca.raldaro.plaympe.utils.StackManager;
import ca.raldaro.plaympe.utils.StreamingPlayerService;
import ca.raldaro.plaympe.utils.TBUtil;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

public class EditTrackInfoFragment extends TrackInfoFragment
{
	/**
	 * True while rows show checkboxes; handleMenuClick sets and clears it, and onItemClick reads
	 * it to choose between toggling a row's check and the inherited tap behaviour.
	 */
	private boolean editMode;
	
	public EditTrackInfoFragment(ActionBar action, PMPEBundle bundle, PMPETrack track, String parentConstant)
	{
		super(action, bundle, track, parentConstant);
		editMode = false;
	}
	
	public EditTrackInfoFragment(ActionBar action, PMPEBundle bundle, PMPETrack track, String parentConstant, String fragmentname)
	{
		super(action, bundle, track, parentConstant, fragmentname);
		editMode = false;
	}
	
	/**
	 * After the parent builds the view, the button cell is emptied and set up again for the
	 * library layout before the library rows are filled in, so the parent's buttons do not remain.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View V = super.onCreateView(inflater, container, savedInstanceState);
		
		buttonCell.removeAllViews();
		buttonCell.setupMyLibraryView();
		setupTrackDataViewLibrary();
		setupLibraryData(V);
		
		return V;
	}
	
	/**
	 * Keeps the menu whose delete and edit items handleMenuClick shows and hides.
	 */
	public void setMenu(Menu menu)
	{
		mainMenu = menu;
	}
	
	/**
	 * Returns false only for home outside edit mode, leaving that press to the caller; every other
	 * item, including one matched by no case, returns true.
	 */
	public boolean handleMenuClick(MenuItem item)
	{
		System.out.println("EDIT+=========================");
		switch(item.getItemId())
		{
			// Home in edit mode leaves edit mode: the button cell returns only if a row is still
			// selected (-1 means none), every check is cleared, and the list is rebuilt with the
			// plain row layout.
			case android.R.id.home:
				if (!editMode)
				{
					return false;
				}
				if (currentIndexSelected != -1)
					buttonCell.setVisibility(View.VISIBLE);
				actionBar.setLogo(R.drawable.general_lists_icon);
				TableRowDataHolder[] data = currentAdapter.getArrayListData().toArray(new TableRowDataHolder[currentAdapter.getCount()]);
				for (int i = 0; i < data.length; i++)
				{
					data[i].checked = false;
				}
				currentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row, data);
				list.setAdapter(currentAdapter);
				mainMenu.findItem(R.id.delete).setVisible(false);
				mainMenu.findItem(R.id.edit).setVisible(true);
				if (currentAdapter != null)
				{
					currentAdapter.notifyDataSetChanged();
				}
				editMode = false;
				break;
			case R.id.edit:
				//new mode
				System.out.println("Edit");
				editMode = true;
				buttonCell.setVisibility(View.GONE);
				actionBar.setLogo(R.drawable.dark_edit_checkbox_check);
				mainMenu.findItem(R.id.delete).setVisible(true);
				mainMenu.findItem(R.id.edit).setVisible(false);
				
				// The edit-mode row layout is fed from the old adapter's getTempData(), and the
				// new adapter replaces it on the list.
				currentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row_editmode, currentAdapter.getTempData());
				list.setAdapter(currentAdapter);
				if (currentAdapter != null)
				{
					currentAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.delete:
				//delete all checked
				ArrayList<TableRowDataHolder> remains = new ArrayList<TableRowDataHolder>();
				ArrayList<TableRowDataHolder> delete = new ArrayList<TableRowDataHolder>();
				int i = 0;
				
				// Rows split by their checked flag: with five rows and rows 1 and 3 checked,
				// delete gets two and updatedList the other three in their old order.
				for (i = 0; i < currentAdapter.getCount(); i++)
				{
					if (!currentAdapter.getItem(i).checked)
					{
						remains.add(currentAdapter.getItem(i));
					}
					else
					{
						delete.add(currentAdapter.getItem(i));
					}
				}
				TableRowDataHolder[] updatedList = new TableRowDataHolder[remains.size()];
				for (i = 0; i < remains.size(); i++)
				{
					updatedList[i] = remains.get(i);
				}
				// When the lists cannot be saved, the rows stay as they are.
				if (!deleteFileTracks(delete))
					break;
				// Only after a successful delete is the list rebuilt from the remaining rows; edit
				// mode stays on so more rows can be checked.
				currentAdapter = new TableRowDataAdapter(getActivity(), R.layout.table_item_row_editmode, updatedList);
				list.setAdapter(currentAdapter);
				
				if (currentAdapter != null)
				{
					currentAdapter.notifyDataSetChanged();
				}
				// With every row deleted, edit mode ends and the fragment backs out instead of
				// showing an empty list.
				if (remains.size() == 0)
				{
					editMode = false;
					actionBar.setLogo(R.drawable.general_lists_icon);
					getSherlockActivity().onBackPressed();
				}
				break;
		}
		return true;
	}
	
	/**
	 * Removes each track id from the library list and, where present, from the local playlist,
	 * saves both, then deletes the files; it returns true only if no database exception was
	 * thrown, and false makes the caller keep its rows.
	 */
	private boolean deleteFileTracks(ArrayList<TableRowDataHolder> delete)
	{
		try
		{
			PMPETrackList mylibrarydb = PMPEDatabase.getInstance().getTrackList("mylibrary");
			PMPETrackList localdb = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
			for (int i = 0; i < delete.size(); i++)
			{
				mylibrarydb.removeTrack(delete.get(i).getTrack().getTrackId());
				if (localdb.contains(delete.get(i).getTrack().getTrackId()))
				{
					localdb.removeTrack(delete.get(i).getTrack().getTrackId());
				}
			}
			mylibrarydb.save();
			localdb.save();
			// The files are deleted only once both lists are saved.
			for (int i = 0; i < delete.size(); i++)
			{
				File file = new File(delete.get(i).getTrack().getFilePath());
				file.delete();
			}
			return true;
		}
		catch (DatabaseRuntimeException e)
		{
			e.printStackTrace();
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean getEditMode()
	{
		return editMode;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3)
	{
		// In edit mode a tap only flips that row's checked flag and redraws; outside edit mode the
		// parent handles it.
		if (editMode)
		{
			if (currentAdapter.getItem(arg2).checked)
				currentAdapter.getItem(arg2).checked = false;
			else
				currentAdapter.getItem(arg2).checked = true;
			currentAdapter.notifyDataSetChanged();
		}
		else
		{
			super.onItemClick(parent, arg1, arg2, arg3);
		}
	}
	
	@Override
	public void buttonCell_trackInfo(BaseFragment fragment)
	{
		// Needs currentIndexSelected to point at a valid row. The info fragment for this track,
		// with a null bundle and the drill-down parent constant, replaces container1; then the
		// fragment id is set to 1, the menu rebuilt, and this fragment pushed on the stack.
		PMPETrack track = currentAdapter.getItem(currentIndexSelected).getTrack();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		TrackInfoFragment trackInfo = new TrackInfoFragment(actionBar, null, track, "mylibrarydrilldown");
		fragmentTransaction.replace(R.id.container1, trackInfo);
		fragmentTransaction.commit();
		
		TBUtil.getInstance().setFragmentID(1);
		getSherlockActivity().invalidateOptionsMenu();
		
		//add this to the fragmentStack
		StackManager.getInstance().addToStack(this);
	}
	
	@Override
	public void buttonCell_addToLocal()
	{
		// On a database failure the method returns before the toast, so the toast appears only
		// after the track was added and the list saved.
		PMPETrack track = currentAdapter.getItem(currentIndexSelected).getTrack();
		try
		{
			PMPETrackList list = PMPEDatabase.getInstance().getTrackList("mylocalplaylist");
			list.addTrack(track);
			list.save();
		}
		catch (DatabaseException e1)
		{
			e1.printStackTrace();
			return;
		}
		
		Toast.makeText(getSherlockActivity(), R.string.localplaylistToast, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void buttonCell_stopStream()
	{
		
		// Pauses the current file through the service rather than stopping it.
		MPService.getInstance().getService().processPauseFile();
	}
	
	@Override
	public void buttonCell_playMyLibraryFile()
	{
		PMPETrack track = currentAdapter.getItem(currentIndexSelected).getTrack();
		// The old path is read before setTracks replaces the service's track, and a null track or
		// path becomes empty so the comparison below cannot fail on null.
		String oldPath = "";
		
		if (MPService.getInstance().getService().getTrack() != null)
		{
			oldPath = MPService.getInstance().getService().getTrack().getFilePath();
		}
		if (oldPath == null)
		{
			oldPath = "";
		}
		MPService.getInstance().getService().setTracks(track);
		
		String path = track.getFilePath();
		
		// Playback is stopped first when anything is playing or the new path differs ignoring
		// case; picking the same paused file again skips the stops. Either way the service is
		// started with action.PLAY_FILE and the path in trackURL.
		if (MPService.getInstance().getService().isPlaying() || !oldPath.equalsIgnoreCase(path))
		{
			MPService.getInstance().getService().processStopStream();
			MPService.getInstance().getService().processStopFile();
		}
		MPService.getInstance().getService().setShouldPlayIconAppear(true);
		Intent i = new Intent(getActivity(), StreamingPlayerService.class);
		i.putExtra("trackURL", path);
		i.setAction("action.PLAY_FILE");
		getActivity().startService(i);
		updateSpeakerIcon(false);
	}
}
