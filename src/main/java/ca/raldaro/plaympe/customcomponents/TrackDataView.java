/*
 * Builds a vertical, row-based detail screen for one track or bundle. The caller appends rows by
 * calling the create methods, and the rows stack in call order. Each create method adds three
 * children to this view: a 1-pixel top divider, a content row, and a 1-pixel bottom divider, with
 * colours and backgrounds taken from the TBUtil singleton. Some methods keep references to the
 * widgets they build (the feedback and notes fields, the two buttons, the feedback track) so the
 * getters at the end can read them later; each getter therefore needs its matching create method
 * to have run first. screenWidth, measured once in the one-argument constructor, decides how wide
 * every label column is.
 */
package ca.raldaro.plaympe.customcomponents;

import android.content.Context;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.raldaro.plaympe.PMPEBundle;
import ca.raldaro.plaympe.PMPETrack;
import ca.raldaro.plaympe.R;
import ca.raldaro.plaympe.utils.TBUtil;

public class TrackDataView extends LinearLayout {

	/**
	 * Set only by createFeedBackRow, so getFeedbackTrack returns null until that row has been
	 * built; building a second feedback row replaces it.
	 */
	private PMPETrack feedBackTrack;
	/**
	 * feedbackField is assigned by createFeedBackRow and flaggedNotesField by createTextViewRow;
	 * each holds the field of the most recent such row, and the text getters dereference them
	 * without a null check.
	 */
	protected EditText feedbackField, flaggedNotesField;
	/**
	 * Both are assigned only by createFeedBackRow and share one click listener, so the listener
	 * tells them apart by comparing the clicked view with getSubmitButton() or getCancelButton().
	 */
	protected Button submitButton, cancelButton;
	
	/**
	 * Pixel widths for the left label column, passed to TextView.setWidth: 200 when the screen is
	 * wider than 480 pixels, otherwise 100.
	 */
	private static final int hiResWidth = 200, medResWidth = 100;
	
	/**
	 * Display width in raw pixels, read at construction; it stays 0 when the XML constructor is
	 * used.
	 */
	private int screenWidth;
	
	
	/**
	 * Makes the view fill its parent and stack rows vertically, then reads the default display's
	 * metrics so label widths can follow the screen size.
	 */
	public TrackDataView(Context context) {	
		
		super(context);
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setOrientation(LinearLayout.VERTICAL); 
		 // Example: a display 720 pixels wide gives screenWidth 720, which is greater than 480, so
		 // later labels get hiResWidth (200); a 480-pixel display gives exactly 480, which is not
		 // greater, so labels get medResWidth (100).
		 DisplayMetrics displaymetrics = new DisplayMetrics();
		    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		    wm.getDefaultDisplay().getMetrics(displaymetrics);
		     screenWidth = displaymetrics.widthPixels;
		    
	}
	
	/**
	 * Sets neither orientation nor screenWidth; orientation comes only from the XML attributes,
	 * and because screenWidth stays 0 every label column built afterwards uses medResWidth.
	 */
	public TrackDataView(Context context, AttributeSet a){
		super(context, a);
	}
	
	
	/**
	 * Adds a read-only row: a fixed-width label on the left, a thin vertical divider, and the
	 * value text inside a horizontal scroller, so a long value scrolls sideways instead of
	 * wrapping or widening the row.
	 */
	public void createSingleRow(String leftText, String rightText){
		
		//TOP DIVIDER VIEW
		LinearLayout topLayout = new LinearLayout(this.getContext());
		// Height 1 makes this a hairline separator; the matching bottom divider at the end of the
		// method uses a different colour resource.
		topLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		topLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoTopDividerColor());		
		this.addView(topLayout);		
		
		//FIRST ROW LINEAR LAYOUT (HORIZONTAL)
		LinearLayout firstRowLayout = new LinearLayout(this.getContext());
		firstRowLayout.setClipToPadding(false);
		firstRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		firstRowLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		firstRowLayout.setPadding(5, 5, 5, 5);
		firstRowLayout.setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());
	
		//FIRST ROW - DESCRIPTION TEXTVIEW
		TextView descriptionText = new TextView(this.getContext());
		descriptionText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		descriptionText.setPadding(5, 5, 5, 5);
		descriptionText.setText(leftText);
		descriptionText.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		firstRowLayout.addView(descriptionText);
		// The width is set after the label was added to the row; this still takes effect because
		// measuring happens later, at layout time.
		if(screenWidth > 480)
			descriptionText.setWidth(hiResWidth);
		else
			descriptionText.setWidth(medResWidth);
		
		
		//FIRST ROW - LINE DIVIDER
		LinearLayout divider = new LinearLayout(this.getContext());
		LayoutParams linearParams = new LayoutParams(2, LayoutParams.FILL_PARENT);
		// The -5 top and bottom margins cancel the row's 5-pixel vertical padding, so the divider
		// runs the full height of the row instead of stopping short.
		linearParams.setMargins(0, -5, 0,-5);
		divider.setLayoutParams(linearParams);
		divider.setBackgroundResource(TBUtil.getInstance().getTrackInfoTopDividerColor());
		firstRowLayout.addView(divider);
	
	
		//FIRST ROW - SCROLL VIEW CONTAINING THE INFO
		HorizontalScrollView hsv = new HorizontalScrollView(this.getContext());
		// The scroller is a fixed 350 pixels wide whatever the screen size, so its text can be
		// clipped on narrow displays until the user scrolls.
		hsv.setLayoutParams(new LayoutParams(350, LayoutParams.WRAP_CONTENT));
		// Both scrollbars are hidden, so nothing on screen shows that the value text can be
		// scrolled.
		hsv.setVerticalScrollBarEnabled(false);
		hsv.setHorizontalScrollBarEnabled(false);
		hsv.setPadding(10, 0, 5, 0);
		
		
		//FIRST ROW - INFO TEXTVIEW
		descriptionText = new TextView(this.getContext());
		descriptionText.setText(rightText);
		descriptionText.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		LayoutParams rowParas1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// This 10-pixel left margin adds to the scroller's own 10-pixel left padding, spacing the
		// value away from the divider.
		rowParas1.setMargins(10, 0, 0, 0);
		descriptionText.setLayoutParams(rowParas1);
		hsv.addView(descriptionText);
	
		//FIRST ROW - ADD SCROLL VIEW CONTAINING INFO
		firstRowLayout.addView(hsv);
	
	
		//ADD FIRST ROW TO MAIN VIEW
		this.addView(firstRowLayout);
		
		//BOTTOM LAYER
		LinearLayout mLinearLayout = new LinearLayout(this.getContext());
		mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		mLinearLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoBottomDividerColor());
		this.addView(mLinearLayout);
		
	}
	
	/**
	 * Adds an editable row: a label above a single-line text field that starts with rightText. The
	 * field is kept in flaggedNotesField for getFlaggedNotesText, and the row is fixed at 150
	 * pixels tall.
	 */
	public void createTextViewRow(String leftText, String rightText, TextView.OnEditorActionListener editActionListener){
		
		//TOP DIVIDER VIEW
		LinearLayout topLayout = new LinearLayout(this.getContext());
		topLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		topLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoTopDividerColor());
		
		this.addView(topLayout);
		
		//FIRST ROW LINEAR LAYOUT (VERTICAL)
		LinearLayout firstRowLayout = new LinearLayout(this.getContext());
		firstRowLayout.setClipToPadding(false);
		firstRowLayout.setOrientation(LinearLayout.VERTICAL);
		// A fixed height of 150 pixels, so the field below, which fills its parent, gets whatever
		// height is left after the label and padding.
		firstRowLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,150));
		firstRowLayout.setPadding(5, 5, 5, 5);
		firstRowLayout.setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());
	
		//FIRST ROW - DESCRIPTION TEXTVIEW
		TextView descriptionText = new TextView(this.getContext());
		descriptionText.setText(leftText);
		descriptionText.setPadding(5, 5 ,5, 5);
		descriptionText.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		firstRowLayout.addView(descriptionText);
		
		//FIRST ROW - ADD FREE TEXT COMMENTS EDITTEXTVIEW
		flaggedNotesField = new EditText(this.getContext());
		flaggedNotesField.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Renders the text on one visual line by showing line breaks as spaces; the stored text,
		// which getFlaggedNotesText returns, is not changed.
		flaggedNotesField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		flaggedNotesField.setGravity(Gravity.TOP);
		flaggedNotesField.setText(rightText);
		// The caller's listener receives the keyboard action, including the custom Send action set
		// on the next line.
		flaggedNotesField.setOnEditorActionListener(editActionListener);
		// Labels the soft keyboard's action key "Send" and gives it KeyEvent.KEYCODE_ENTER as its
		// action id, so the listener receives that value as actionId when the key is pressed.
		flaggedNotesField.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
		firstRowLayout.addView(flaggedNotesField);
	
	
		//ADD FIRST ROW TO MAIN VIEW
		this.addView(firstRowLayout);
		
		
		//BOTTOM LAYER
		LinearLayout mLinearLayout = new LinearLayout(this.getContext());
		mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		mLinearLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoBottomDividerColor());
		this.addView(mLinearLayout);
		
	}
	
	/**
	 * Adds a feedback row for the given track: a label, a four-line text field, and right-aligned
	 * Submit and Cancel buttons. The track, field and buttons are stored in fields so the caller's
	 * click handler can read the entered text, clear it, or find the track through the getters.
	 */
	public void createFeedBackRow(String leftText, View.OnClickListener actionListener, PMPETrack track) {
		
		//TRACK WHICH THIS FEEDBACK IS FOR
		feedBackTrack = track;
		
		//TOP DIVIDER VIEW
		LinearLayout topLayout = new LinearLayout(this.getContext());
		topLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		topLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoTopDividerColor());
		
		this.addView(topLayout);
		
		//FIRST ROW LINEAR LAYOUT (VERTICAL)
		LinearLayout firstRowLayout = new LinearLayout(this.getContext());
		firstRowLayout.setClipToPadding(false);
		firstRowLayout.setOrientation(LinearLayout.VERTICAL);
		firstRowLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		firstRowLayout.setPadding(5, 5, 5, 5);
		firstRowLayout.setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());
	
		//FIRST ROW - DESCRIPTION TEXTVIEW
		TextView descriptionText = new TextView(this.getContext());
		descriptionText.setText(leftText);
		descriptionText.setPadding(5, 5 ,5, 5);
		descriptionText.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		firstRowLayout.addView(descriptionText);
		
		//FIRST ROW - ADD FREE TEXT COMMENTS EDITTEXTVIEW
		feedbackField = new EditText(this.getContext());
		feedbackField.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Fixes the field at exactly four lines of height; longer text scrolls inside the field
		// instead of growing the row.
		feedbackField.setLines(4);
		feedbackField.setGravity(Gravity.TOP);
		firstRowLayout.addView(feedbackField);
	
		//FIRST ROW - ADD BUTTON ROW
		//BUTTON ROW LINEAR LAYOUT (HORIZONTAL)
		LinearLayout buttonRow = new LinearLayout(this.getContext());
		buttonRow.setClipToPadding(false);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		buttonRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		buttonRow.setPadding(5, 5, 5, 5);
		// Right gravity pushes both buttons to the right-hand end of the button row.
		buttonRow.setGravity(Gravity.RIGHT);
		
		//SUBMIT BUTTON
		submitButton = new Button(this.getContext());
		submitButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		submitButton.setBackgroundResource(R.drawable.general_submit_button);
		submitButton.setText("Submit");
		// Both buttons get the same listener (see the line setting the cancel button's listener),
		// so a single handler serves both.
		submitButton.setOnClickListener(actionListener);
		
		//CANCEL BUTTON
		cancelButton = new Button(this.getContext());
		LayoutParams btnLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A 10-pixel left margin keeps Cancel from touching Submit, which comes before it in the
		// row.
		btnLayoutParams.setMargins(10, 0, 0, 0);
		cancelButton.setLayoutParams(btnLayoutParams);
		cancelButton.setBackgroundResource(R.drawable.general_submit_button);
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(actionListener);
		
		//ADD BUTTONS
		buttonRow.addView(submitButton);
		buttonRow.addView(cancelButton);
		
		//ADD BUTTON ROW TO THE TOP FEEDBACK LAYOUT
		firstRowLayout.addView(buttonRow);
	
		//ADD TOP FEEDBACK LAYOUT TO MAIN VIEW
		this.addView(firstRowLayout);
		
		//BOTTOM LAYER
		LinearLayout mLinearLayout = new LinearLayout(this.getContext());
		mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		mLinearLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoBottomDividerColor());
		this.addView(mLinearLayout);
		
	}
	
	/**
	 * Adds a 300-pixel-tall row with a label above a TouchyWebView that renders rightText as HTML;
	 * the web view fills the height left under the label.
	 */
	public void createWebViewRow(String leftText, String rightText){
		
		//TOP DIVIDER VIEW
		LinearLayout topLayout = new LinearLayout(this.getContext());
		topLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		topLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoTopDividerColor());
		
		this.addView(topLayout);
		
		//FIRST ROW LINEAR LAYOUT (VERTICAL)
		LinearLayout firstRowLayout = new LinearLayout(this.getContext());
		firstRowLayout.setClipToPadding(false);
		firstRowLayout.setOrientation(LinearLayout.VERTICAL);
		firstRowLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 300));
		firstRowLayout.setPadding(5, 5, 5, 5);
		firstRowLayout.setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());
	
		//FIRST ROW - DESCRIPTION TEXTVIEW
		TextView descriptionText = new TextView(this.getContext());
		descriptionText.setText(leftText);
		descriptionText.setPadding(5, 5 ,5, 5);
		descriptionText.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		firstRowLayout.addView(descriptionText);
		
		//FIRST ROW - HTML PAGE CONTENT WEBVIEW
		TouchyWebView htmlContainer = new TouchyWebView(this.getContext());
		htmlContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// The base URL is null, so the HTML is loaded as inline data with UTF-8 encoding, and the
		// null history URL leaves no usable back entry for it.
		htmlContainer.loadDataWithBaseURL(null, rightText, "text/html", "UTF-8", null);
		firstRowLayout.addView(htmlContainer);
	
		//ADD FIRST ROW TO MAIN VIEW
		this.addView(firstRowLayout);
		
		//BOTTOM LAYER
		LinearLayout mLinearLayout = new LinearLayout(this.getContext());
		mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		mLinearLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoBottomDividerColor());
		this.addView(mLinearLayout);
		
	}
	
	/**
	 * Adds a 150-pixel row showing rights for a bundle: a label, a divider, then two equal columns
	 * with Stream and Export on the left and Download and Burn on the right. A check-box icon
	 * appears to the right of a name when the bundle's value equals "yes" ignoring case; the
	 * bundle and its getters' return values are used without null checks.
	 */
	public void createDRMRow(String leftText, PMPEBundle bundle) {		
		
		//TOP DIVIDER VIEW
		LinearLayout topLayout = new LinearLayout(this.getContext());
		topLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		topLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoTopDividerColor());		
		this.addView(topLayout);
		
		//FIRST ROW LINEAR LAYOUT (HORIZONTAL)
		LinearLayout firstRowLayout = new LinearLayout(this.getContext());
		firstRowLayout.setClipToPadding(false);
		firstRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		firstRowLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 150));
		firstRowLayout.setPadding(5, 5, 5, 5);
		firstRowLayout.setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());
	
		//FIRST ROW - DESCRIPTION TEXTVIEW
		TextView descriptionText = new TextView(this.getContext());
		descriptionText.setText(leftText);
		descriptionText.setPadding(5, 5 ,5, 5);
		descriptionText.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		// The same screen-width rule as in createSingleRow; here the width is set before addView,
		// with the same result.
		if(screenWidth > 480)
			descriptionText.setWidth(hiResWidth);
		else
			descriptionText.setWidth(medResWidth);
		firstRowLayout.addView(descriptionText);
		
		//FIRST ROW - LINE DIVIDER
		LinearLayout divider = new LinearLayout(this.getContext());
		LayoutParams linearParams = new LayoutParams(2, LayoutParams.FILL_PARENT);
		linearParams.setMargins(0, -5, 0, -5);
		divider.setLayoutParams(linearParams);
		divider.setBackgroundResource(TBUtil.getInstance().getTrackInfoTopDividerColor());
		firstRowLayout.addView(divider);
	
		//FIRST ROW - TEXTVIEW WITH SERVICE TYPE - LEFT SIDE
		LinearLayout leftDrmLayout = new LinearLayout(getContext());
		// Width FILL_PARENT with weight 1 on both columns makes them share the space after the
		// label and divider equally.
		LayoutParams leftDrmParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		leftDrmLayout.setOrientation(LinearLayout.VERTICAL);
		leftDrmLayout.setLayoutParams(leftDrmParams);
		leftDrmLayout.setPadding(20, 0, 0, 0);
		
		TextView drmtype = new TextView(this.getContext());
		drmtype.setText("Stream");
		// Any value other than "yes" in any letter case, such as "no" or an empty string, clears
		// the drawables, so the name shows without an icon.
		if(bundle.getPreviewDRM().equalsIgnoreCase("yes"))
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.general_info_check_box), null);
		else
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		drmtype.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		drmtype.setGravity(Gravity.CENTER_VERTICAL);
		// 10 is in scaled pixels, which is the unit TextView.setTextSize takes by default.
		drmtype.setTextSize(10);
		// Sets a 10-pixel gap between the name and its check-box icon.
		drmtype.setCompoundDrawablePadding(10);
		drmtype.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		leftDrmLayout.addView(drmtype);
		
		
		// The drmtype variable is reused for each name; every earlier TextView is already held by
		// its column.
		drmtype = new TextView(this.getContext());
		drmtype.setText("Export");
		if(bundle.getExportDRM().equalsIgnoreCase("yes"))
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.general_info_check_box), null);
		else
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		drmtype.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		drmtype.setGravity(Gravity.CENTER_VERTICAL);
		drmtype.setTextSize(10);
		drmtype.setCompoundDrawablePadding(10);
		drmtype.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		leftDrmLayout.addView(drmtype);
		
		//FIRST ROW - TEXTVIEW WITH SERVICE TYPE - RIGHT SIDE
		LinearLayout rightDrmLayout = new LinearLayout(getContext());
		LayoutParams rightDrmParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		rightDrmLayout.setLayoutParams(rightDrmParams);
		rightDrmLayout.setOrientation(LinearLayout.VERTICAL);
		
		drmtype = new TextView(this.getContext());
		drmtype.setText("Download");
		if(bundle.getDownloadDRM().equalsIgnoreCase("yes"))
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.general_info_check_box), null);
		else
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		drmtype.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		drmtype.setGravity(Gravity.CENTER_VERTICAL);
		drmtype.setTextSize(10);
		drmtype.setCompoundDrawablePadding(10);
		drmtype.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		rightDrmLayout.addView(drmtype);
		
		
		drmtype = new TextView(this.getContext());
		// Burn is not read from the bundle here: it always gets the icon but is made invisible
		// below.
		drmtype.setText("Burn");
		drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.general_info_check_box), null);
		drmtype.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		drmtype.setGravity(Gravity.CENTER_VERTICAL);
		drmtype.setTextSize(10);
		drmtype.setCompoundDrawablePadding(10);
		// INVISIBLE keeps Burn's space in the layout, so Download stays in the top half of the
		// right column, level with Stream.
		drmtype.setVisibility(View.INVISIBLE);
		drmtype.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		rightDrmLayout.addView(drmtype);
		
		//ADD BOTH RIGHT AND LEFT DRM ROWS
		firstRowLayout.addView(leftDrmLayout);
		firstRowLayout.addView(rightDrmLayout);
		
		//ADD FIRST ROW TO MAIN VIEW
		this.addView(firstRowLayout);
		
		//BOTTOM LAYER
		LinearLayout mLinearLayout = new LinearLayout(this.getContext());
		mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		mLinearLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoBottomDividerColor());
		this.addView(mLinearLayout);
		
	}
	
	/**
	 * Builds the same rights row as createDRMRow but reads all four values, including Burn, from
	 * the track.
	 */
	public void createDRMRowTrack(String leftText, PMPETrack track) {		
		
		//TOP DIVIDER VIEW
		LinearLayout topLayout = new LinearLayout(this.getContext());
		topLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		topLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoTopDividerColor());		
		// The top divider is added before the preview check, so it is added even when the rest of
		// the row is not.
		this.addView(topLayout);
		
		//FIRST ROW LINEAR LAYOUT (HORIZONTAL)
		LinearLayout firstRowLayout = new LinearLayout(this.getContext());
		firstRowLayout.setClipToPadding(false);
		firstRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		firstRowLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,150));
		firstRowLayout.setPadding(5, 5, 5, 5);
		firstRowLayout.setBackgroundResource(TBUtil.getInstance().getRowColorNotSelected());
	
		//FIRST ROW - DESCRIPTION TEXTVIEW
		TextView descriptionText = new TextView(this.getContext());
		descriptionText.setText(leftText);
		descriptionText.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		// This label gets no padding, unlike the labels in the other rows.
		if(screenWidth > 480)
			descriptionText.setWidth(hiResWidth);
		else
			descriptionText.setWidth(medResWidth);
		firstRowLayout.addView(descriptionText);
		
		//FIRST ROW - LINE DIVIDER
		LinearLayout divider = new LinearLayout(this.getContext());
		LayoutParams linearParams = new LayoutParams(2, LayoutParams.FILL_PARENT);
		linearParams.setMargins(0, -5, 0, -5);
		divider.setLayoutParams(linearParams);
		divider.setBackgroundResource(TBUtil.getInstance().getTrackInfoTopDividerColor());
		firstRowLayout.addView(divider);
	
		//FIRST ROW - TEXTVIEW WITH SERVICE TYPE - LEFT SIDE
		LinearLayout leftDrmLayout = new LinearLayout(getContext());
		LayoutParams leftDrmParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		leftDrmLayout.setOrientation(LinearLayout.VERTICAL);
		leftDrmLayout.setLayoutParams(leftDrmParams);
		leftDrmLayout.setPadding(20, 0, 0, 0);
		
		TextView drmtype = new TextView(this.getContext());
		drmtype.setText("Stream");
		// Everything from here through the bottom divider runs only when the preview value is
		// non-null; when it is null, the row, its columns and the bottom divider are never added,
		// leaving only the top divider.
		if(track.getPreviewDRM() != null)
		{
		if(track.getPreviewDRM().equalsIgnoreCase("yes"))
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.general_info_check_box), null);
		else
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		drmtype.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		drmtype.setGravity(Gravity.CENTER_VERTICAL);
		drmtype.setTextSize(10);
		drmtype.setCompoundDrawablePadding(10);
		drmtype.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		leftDrmLayout.addView(drmtype);
		
		
		drmtype = new TextView(this.getContext());
		drmtype.setText("Export");
		// Export, Download and Burn are compared with equalsIgnoreCase directly, so they must be
		// non-null once the preview value is non-null.
		if(track.getExportDRM().equalsIgnoreCase("yes"))
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.general_info_check_box), null);
		else
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		drmtype.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		drmtype.setGravity(Gravity.CENTER_VERTICAL);
		drmtype.setTextSize(10);
		drmtype.setCompoundDrawablePadding(10);
		drmtype.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		leftDrmLayout.addView(drmtype);
		
		//FIRST ROW - TEXTVIEW WITH SERVICE TYPE - RIGHT SIDE
		LinearLayout rightDrmLayout = new LinearLayout(getContext());
		LayoutParams rightDrmParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		rightDrmLayout.setLayoutParams(rightDrmParams);
		rightDrmLayout.setOrientation(LinearLayout.VERTICAL);
		
		drmtype = new TextView(this.getContext());
		drmtype.setText("Download");
		if(track.getDownloadDRM().equalsIgnoreCase("yes"))
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.general_info_check_box), null);
		else
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		drmtype.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		drmtype.setGravity(Gravity.CENTER_VERTICAL);
		drmtype.setTextSize(10);
		drmtype.setCompoundDrawablePadding(10);
		drmtype.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		rightDrmLayout.addView(drmtype);
		
		
		drmtype = new TextView(this.getContext());
		drmtype.setText("Burn");
		// Unlike createDRMRow, Burn here reflects the track's value and stays visible.
		if(track.getBurnDRM().equalsIgnoreCase("yes"))
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.general_info_check_box), null);
		else
			drmtype.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		drmtype.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		drmtype.setGravity(Gravity.CENTER_VERTICAL);
		drmtype.setTextSize(10);
		drmtype.setCompoundDrawablePadding(10);
		drmtype.setTextColor(getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
		rightDrmLayout.addView(drmtype);
		
		//ADD BOTH RIGHT AND LEFT DRM ROWS
		firstRowLayout.addView(leftDrmLayout);
		firstRowLayout.addView(rightDrmLayout);
		
		//ADD FIRST ROW TO MAIN VIEW
		this.addView(firstRowLayout);
		
		//BOTTOM LAYER
		LinearLayout mLinearLayout = new LinearLayout(this.getContext());
		mLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
		mLinearLayout.setBackgroundResource(TBUtil.getInstance().getTrackInfoBottomDividerColor());
		this.addView(mLinearLayout);
		}
		
	}
	
	/*PUBLIC FUNCTIONS
	  ==========================================================================================================================================
	 */
	
	public Button getSubmitButton() {
		
		// Returns null until createFeedBackRow has run.
		return submitButton;
		
	}
	
	public Button getCancelButton() {
		
		return cancelButton;
		
	}
	
	public PMPETrack getFeedbackTrack(){
		
		// Returns the track passed to the latest createFeedBackRow call, or null if there was
		// none.
		return feedBackTrack;
		
	}
	
	public String getFeedbackText() {
		
		// Returns the field's current text as a new String; createFeedBackRow must have run first,
		// because feedbackField is dereferenced here.
		return this.feedbackField.getText().toString();
		
	}
	
	public void clearFeedbackField(){
		
		// Replaces the text with the string resource blankField; createFeedBackRow must have run
		// first, because feedbackField is dereferenced here.
		this.feedbackField.setText(R.string.blankField);
		
	}

	public String getFlaggedNotesText(){
		
		// Returns the full stored text of the notes field, including any line breaks that were
		// drawn as spaces; createTextViewRow must have run first, because flaggedNotesField is
		// dereferenced here.
		return this.flaggedNotesField.getText().toString();
		
	}
	
}
