package ca.raldaro.plaympe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.raldaro.plaympe.utils.TBUtil;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Four-digit passcode screen. It either sets a passcode (enter, then confirm) or, when started
 * with "mylibrary", checks the entered code before opening the library. Input comes from a hidden
 * EditText, and the four number cells only mirror its text.
 */
public class PasscodeActivity extends Activity implements View.OnClickListener, Animation.AnimationListener {

	private String origPasscode = "";
	private String confirmPasscode = "";
	private ArrayList<ImageView> numberCells;
	private EditText hiddenET;
	private boolean myLibrary;
	private boolean setPasscode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.passcode_layout);
		TBUtil.getInstance().setContext(this);

		// These class names are registered before anything else runs, so later Environment lookups
		// resolve to the Android adapters, even when the screen goes straight on to login.
		Hashtable properties = new Hashtable();

		properties.put("plaympe.api.class", "ca.raldaro.plaympe.api.impl.PlayMPEWebAPI");
		properties.put("connection.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidConnectionAdapter");
		properties.put("xml.document.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidXMLDocumentAdapter");
		properties.put("json.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidJSONAdapter");
		properties.put("plaympe.math.class", "ca.raldaro.plaympe.api.adapter.AndroidMathAdapter");
		Environment.getInstance().updateProperties(properties);

		//Checking if any passcodes are enabled/exists
		if (!TBUtil.getInstance().getSharedPreference("passcodeEnable", true))
			loginActivity();
		else {
			Intent intent = getIntent();
			myLibrary = intent.getBooleanExtra("mylibrary", false);
			setPasscode = intent.getBooleanExtra("setpasscode", false);

			if (myLibrary)
				findViewById(R.id.passcodeBlip).setVisibility(View.GONE);

			// The setup path is taken when no passcode is stored yet, or when the caller asked for
			// the library check or for a new passcode. Otherwise the user goes straight to login.
			if (TBUtil.getInstance().getSharedPreference("passcode", "").equalsIgnoreCase("") || myLibrary || setPasscode) {
				//No passcode stored yet
				if (TBUtil.getInstance().getSharedPreference("passcode", "").equalsIgnoreCase("")) {
					// With nothing stored there is nothing to check against, so a "mylibrary"
					// request falls back to setting a new passcode.
					myLibrary = false;
					findViewById(R.id.passcodeBlip).setVisibility(View.VISIBLE);
				}

				//Get the numbercells
				numberCells = new ArrayList<ImageView>();
				numberCells.add((ImageView)findViewById(R.id.numberCell1));
				numberCells.add((ImageView)findViewById(R.id.numberCell2));
				numberCells.add((ImageView)findViewById(R.id.numberCell3));
				numberCells.add((ImageView)findViewById(R.id.numberCell4));

				LinearLayout layout = (LinearLayout)findViewById(R.id.passCodeMain);
				//Setting up hidden EditText to get user input
				hiddenET = (EditText)findViewById(R.id.edittext);
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Phone input type brings up a numeric keypad for the hidden field.
				hiddenET.setInputType(InputType.TYPE_CLASS_PHONE);
				mgr.showSoftInput(hiddenET, 0);

				//Setting up the text watcher to change number cells
				final TextWatcher tw = new TextWatcher() {

					// Every edit, including the programmatic setText("") resets, is routed here,
					// so both handlers must accept an empty string.
					public void afterTextChanged(Editable s) {
						if (myLibrary)
							passcodeCheckMyLibrary(s.toString());
						else
							passcodeLogic(s.toString());
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

				};
				hiddenET.addTextChangedListener(tw);
			}
			else
				loginActivity();
		}
	}

	private void passcodeLogic(String s) {
		// Input longer than four characters is ignored, which keeps the indexes within the four
		// numberCells.
		if (s.length() <= 4) {
			System.out.println("HELLO");
			int i;
			//Setting the number cells to image that indiciates there is a character there.
			//If it's the first time entering the code, it filles in the number cells with a black box else its a red one.
			for (i = 0; i < s.length(); i++) {
				// An empty origPasscode means this is the first entry, so the cells show black
				// dots. During confirmation they show red.
				if (origPasscode.equalsIgnoreCase("")) {
					numberCells.get(i).setImageResource(R.drawable.general_passcode_box_blackdot);
				}
				else {
					numberCells.get(i).setImageResource(R.drawable.general_passcode_box_red);
				}
			}
			//Filling in the rest of the blanks
			for (int j=i; j<numberCells.size(); j++)
				numberCells.get(j).setImageResource(R.drawable.general_passcode_box);

			//This is when you are setting it for the first time... user inputs their code
			if (s.length() == 4 && origPasscode.equalsIgnoreCase("")) {
				//Stroing your original code and asking them to confirm
				origPasscode = s;
				((TextView)findViewById(R.id.titlePasscode)).setText(R.string.passcodeConfirm);

				//Sliding animation
				final Animation animation = AnimationUtils.loadAnimation(this, R.anim.animate_left_out);
				// onAnimationEnd clears the field and slides the cells back in, so the confirm
				// step starts from empty input.
				animation.setAnimationListener(this);
				findViewById(R.id.numberCells).startAnimation(animation);
			}
			//This is when you are confirming your code and you now have all 4 numbers in
			else if (s.length() == 4 && !origPasscode.equalsIgnoreCase("")) {
				//Storing the confirmed code and comparing it to the original one.
				confirmPasscode = s;
				// The comparison ignores case. For digit-only input this is the same as an exact
				// match.
				if (origPasscode.equalsIgnoreCase(confirmPasscode)) {
					TBUtil.getInstance().setSharedPreference("passcode", confirmPasscode);
					loginActivity();
				}
				else {
					//Wrong input... redo the code for setting the password again
					origPasscode = "";
					// On a mismatch both codes are cleared, so the next four digits are treated as
					// a fresh first entry.
					confirmPasscode = "";
					((TextView)findViewById(R.id.titlePasscode)).setText(R.string.passcodeEnter);
					
					final Animation animation = AnimationUtils.loadAnimation(this, R.anim.animate_left_out);
					animation.setAnimationListener(this);
					findViewById(R.id.numberCells).startAnimation(animation);
					//Resetting the number cells
					resetNumberCells();
					hiddenET.setText("");
				}
			}
		}
	}
	
	/**
	 * Checks the code against the stored passcode. On a match it opens MainLayout with "mylibrary"
	 * set. On a miss it shakes the cells and clears the input.
	 */
	private void passcodeCheckMyLibrary(String s) {
		if (s.length() <= 4) {
			int i;
			//Setting the number cells to image that indiciates there is a character there.
			for (i = 0; i < s.length(); i++) {
				numberCells.get(i).setImageResource(R.drawable.general_passcode_box_blackdot);
			}
			//Filling in the rest of the blanks
			for (int j=i; j<numberCells.size(); j++)
				numberCells.get(j).setImageResource(R.drawable.general_passcode_box);

			//Entered code in if it is completed
			if (s.length() == 4) {
				//If entered correct code, go into the app
				if (s.equalsIgnoreCase(TBUtil.getInstance().getSharedPreference("passcode", ""))) {
					Intent myIntent = new Intent(this, MainLayout.class);
					// NO_HISTORY keeps the launched activity out of the back stack once the user
					// leaves it.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					myIntent.putExtra("mylibrary", true);
					startActivity(myIntent);
				}
				//Wrong input... do the animation and error code
				else {
					final Animation animation = AnimationUtils.loadAnimation(this, R.anim.animate_left_out);
					animation.setAnimationListener(this);
					findViewById(R.id.numberCells).startAnimation(animation);
					//Resetting the number cells
					resetNumberCells();
					hiddenET.setText("");
				}
			}
		}
	}

	private void loginActivity() {
		Intent myIntent = new Intent(this, LoginActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(myIntent);
	}

	/**
	 * Any registered click only leads to login.
	 */
	public void onClick(View v) {
		loginActivity();
	}

	private void resetNumberCells() {
		for (int i=0; i<numberCells.size(); i++)
			numberCells.get(i).setImageResource(R.drawable.general_passcode_box);
	}

	/**
	 * This runs after every left-out slide, both after the first entry and after a wrong code, so
	 * the reset here is shared by those paths.
	 */
	public void onAnimationEnd(Animation animation) {
		//Once the animation is completed, slide the number cells back in
		resetNumberCells();
		hiddenET.setText("");
		final Animation animate = AnimationUtils.loadAnimation(this, R.anim.animate_left_in);
		findViewById(R.id.numberCells).startAnimation(animate);
	}

	public void onAnimationRepeat(Animation animation) {}
	public void onAnimationStart(Animation animation) {}
	
	/**
	 * Back does not leave the app. It goes on to login instead.
	 */
	@Override
	public void onBackPressed() {
		loginActivity();
	}

}
