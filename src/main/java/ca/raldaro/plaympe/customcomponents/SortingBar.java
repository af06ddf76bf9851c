/*
 * Custom LinearLayout that inflates the sortingbar layout into itself when constructed and gives
 * its sortingContainer a themed background image that TBUtil looks up by name.
 */
package ca.raldaro.plaympe.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import ca.raldaro.plaympe.R;
import ca.raldaro.plaympe.utils.TBUtil;

public class SortingBar extends LinearLayout {

	public SortingBar(Context context) {
		super(context);
		setupView();
		
	}

	public SortingBar(Context context, AttributeSet attrs) {
		super(context,attrs);
		setupView();
	}
	
	public void setupView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.sortingbar, this, true);
        
        setCustomBackgroundImage(TBUtil.getInstance().getThemedImageResource("blue_button_left_active"));

	}
	
	///Set the custom background of the sorting bar.
	public void setCustomBackgroundImage(int res)
	{
		// res is a drawable resource id. This can be called again later to replace the themed
		// background, and it relies on the layout that the constructor has already inflated.
		LinearLayout ll = (LinearLayout)findViewById(R.id.sortingContainer);
		ll.setBackgroundResource(res);
	}

}
