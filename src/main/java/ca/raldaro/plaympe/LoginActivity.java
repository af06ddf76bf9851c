/*
 * Signs the user in or sends them on to MainLayout. onCreate configures Environment with adapter
 * class names, then either opens MainLayout at once when a session id exists or wires the form and
 * fills in saved credentials. Pressing login saves or clears those credentials per the remember-me
 * toggle, disables the button and starts LoginAsyncTask; onTaskComplete re-enables it and either
 * shows the failure text in a dialog or saves the session passcode and opens MainLayout. The
 * library button opens MainLayout in library mode without signing in.
 */
package ca.raldaro.plaympe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.raldaro.plaympe.api.ExecutionContext;
import ca.raldaro.plaympe.api.PlayMPEAPI;
import ca.raldaro.plaympe.asynctask.AsyncTaskCompleteListener;
import ca.raldaro.plaympe.asynctask.LoginAsyncTask;
import ca.raldaro.plaympe.utils.TBUtil;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Hashtable;

public class LoginActivity extends Activity implements View.OnClickListener, AsyncTaskCompleteListener<String>
{
	private Button login;
	private Button forgotPassword;
	private Button setPasscode;
	private Button myLibraryButton;
	
	private TextView rememberMe;
	
	/**
	 * Mirrors the checkbox drawable on rememberMe; both are changed together in onCreate and
	 * onClick.
	 */
	private boolean rememberMeToggle;
	
	/**
	 * Found only when login is pressed, just before the task starts, so onTaskComplete can hide
	 * it.
	 */
	private ProgressBar progress;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		
		setContentView(R.layout.login_layout); // show the first screen layout

		// The context is set before the shared preferences are read further down.
		TBUtil.getInstance().setContext(this);
		
		// Implementation class names for the API, connection, XML, JSON and math adapters go into
		// Environment before PlayMPEAPI is used below.
		Hashtable properties = new Hashtable();
		properties.put("plaympe.api.class", "ca.raldaro.plaympe.api.impl.PlayMPEWebAPI");
		properties.put("connection.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidConnectionAdapter");
		properties.put("xml.document.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidXMLDocumentAdapter");
		properties.put("json.adapter.class", "ca.raldaro.plaympe.api.adapter.AndroidJSONAdapter");
		properties.put("plaympe.math.class", "ca.raldaro.plaympe.api.adapter.AndroidMathAdapter");
		Environment.getInstance().updateProperties(properties);

		
		// A non-empty session id skips the form: MainLayout opens at once, not in library mode,
		// and none of the buttons are wired; NO_HISTORY keeps MainLayout out of the history stack
		// once the user leaves it.
		if (!"".equals(PlayMPEAPI.getInstance().getExecutionContext().getSessionId()))
		{
			Intent myIntent = new Intent(LoginActivity.this, MainLayout.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			myIntent.putExtra("mylibrary", false);
        	startActivity(myIntent); //starts the second screen
		}
		else
		{
	        forgotPassword = (Button) findViewById(R.id.forgotPassword);
	        forgotPassword.setOnClickListener(this);
	        
			login = (Button) findViewById(R.id.loginButton);
			login.setOnClickListener(this);
			
			rememberMe = (TextView) findViewById(R.id.rememberme);
			rememberMe.setOnClickListener(this);
			
			rememberMeToggle = false;
			
			String username = TBUtil.getInstance().getSharedPreference("username", "");
			String password = TBUtil.getInstance().getSharedPreference("password", "");
			
			// Saved fields are filled in, and the box shown checked, only when both username and
			// password are stored non-empty.
			if (!username.equalsIgnoreCase("") && !password.equalsIgnoreCase(""))
			{
				EditText userText = (EditText) findViewById(R.id.username);
				EditText passText = (EditText) findViewById(R.id.password);
				
				userText.setText(username);
				passText.setText(password);
				
				rememberMe.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.general_save_passwords_box_checked), null, null, null);
				
				rememberMeToggle = true;
			}
			
			myLibraryButton = (Button)findViewById(R.id.mylibraryButton);
			myLibraryButton.setOnClickListener(this);
		}
	}
	
	public void onClick(View v)
	{
		if (v.equals(login))
		{
			//validate credentials
			EditText username = (EditText) findViewById(R.id.username);
			EditText password = (EditText) findViewById(R.id.password);
			
			// Credentials are stored or removed per the toggle before the task runs, so an
			// unchecked box clears an earlier saved pair even if this login then fails.
			if (rememberMeToggle)
			{
				TBUtil.getInstance().setSharedPreference("username", username.getText().toString());
				TBUtil.getInstance().setSharedPreference("password", password.getText().toString());
			}
			else
			{
				TBUtil.getInstance().removeSharedPreference("username");
				TBUtil.getInstance().removeSharedPreference("password");
			}
			
			// The button stays disabled until onTaskComplete, which keeps a second login from
			// starting while one is running.
			login.setEnabled(false);
			LoginAsyncTask loginTask = new LoginAsyncTask(getApplicationContext(), this);
			progress = (ProgressBar) findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
			loginTask.execute(username.getText().toString(), password.getText().toString());
		}
		else if (v.equals(rememberMe))
		{
			// Each tap flips the toggle and swaps the drawable to match.
			if (rememberMeToggle)
			{
				rememberMe.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.general_save_passwords_box), null, null, null);
				rememberMeToggle = false;
			}
			else
			{
				rememberMe.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.general_save_passwords_box_checked), null, null, null);
				rememberMeToggle = true;
			}
		}
		else if (v.equals(myLibraryButton))
		{
			Intent myIntent = new Intent(LoginActivity.this, MainLayout.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Only this path opens MainLayout with mylibrary true, without signing in.
			myIntent.putExtra("mylibrary", true);
        	startActivity(myIntent); //starts the second screen
		}
		else if (v.equals(setPasscode))
		{
		}
		else if (v.equals(forgotPassword))
		{
			//open browser
			String url = "https://accounts.example/cgi-local/v2/user/forgot_password.cgi?app=player";
			// Opens the password reset page in whatever app handles a view intent.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	}
	
	public void onTaskComplete(String result, int tag)
	{
		login.setEnabled(true);
		// A result starting with Failed shows a dialog; the text after its first eight characters
		// is read as HTML, and email addresses in it become links.
		if (result.startsWith("Failed"))
		{
			progress.setVisibility(View.INVISIBLE);
			CharSequence r = Html.fromHtml(result.substring(8));
			SpannableString res = new SpannableString(r);
			Linkify.addLinks(res, Linkify.EMAIL_ADDRESSES);
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Failed");
			alertDialog.setMessage(res);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			alertDialog.show();
			((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	
			Button login = (Button) findViewById(R.id.loginButton);
			login.setEnabled(true);
		}
		else
		{
			//save the session passcode in shared preferences
			ExecutionContext ec = PlayMPEAPI.getInstance().getExecutionContext();
			// On success the session password from the execution context is saved as
			// sessionPasscode before MainLayout opens.
			TBUtil.getInstance().setSharedPreference("sessionPasscode", ec.getSessionPassword());
			Intent myIntent = new Intent(LoginActivity.this, MainLayout.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			myIntent.putExtra("mylibrary", false);
        	startActivity(myIntent); //starts the second screen
		}
	}
}
