package ca.raldaro.plaympe.customcomponents;

import android.content.Context;
import android.widget.ArrayAdapter;

import ca.raldaro.plaympe.R;

/**
 * Label names for the action bar's list navigation, shown in the action bar's spinner item.
 */
public class ActionBarArrayAdapter extends ArrayAdapter<String> {

	public ActionBarArrayAdapter(Context context, String[] labels) {
		// Labels are shown in array order, so navigation position i is labels[i].
		super(context, R.layout.sherlock_spinner_item, labels);
	}
}
