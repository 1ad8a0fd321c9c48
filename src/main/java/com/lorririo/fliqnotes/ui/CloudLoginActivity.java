/*
 * Registers a new cloud account or signs in to an existing one, depending on the ACTION_KEY intent
 * extra, and keeps that mode across recreation through the saved-instance bundle. onPostCreate
 * adapts the shared cloud_login layout to the chosen mode and fills the email field from settings.
 * onClick checks the form and, when creating, posts a JSON body to the server's create URL. It
 * then calls OAuthHelper.cloudLogin with the entered email and password; on success the activity
 * finishes with RESULT_OK and cloud sync is enabled. Failures are shown in the ui_message view,
 * and onPause writes whatever email is typed back to settings.
 */
package com.lorririo.fliqnotes.ui;

import static com.lorririo.test.Config.D;
import static com.lorririo.test.Config.V;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.util.HTTPClient;
import com.lorririo.util.OAuthHelper;
import com.lorririo.util.Utilities;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************
 * CloudLoginActivity - used for creating a cloud account or validating a log in
 * 
 *********************************************************************/
public class CloudLoginActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Intent extra key whose value must equal ACCOUNT_CREATE or ACCOUNT_LOGIN; any other value
     * makes onPostCreate cancel and finish the activity.
     */
    public static final String ACTION_KEY = "passwordAction";
    public static final String ACCOUNT_CREATE = "createAccount";
    public static final String ACCOUNT_LOGIN = "loginAccount";
	private static final String TAG = "CloudLoginActivity";
	private static final int DELETEALL_CONFIRMATION_REQUEST = 1;

    /**
     * Mode string read from the intent in onCreate, replaced by the saved "action" value in
     * onPostCreate after recreation; onClick branches on it.
     */
    private String mAction=null;

	protected ListView itemListView;								// our list

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		SettingsActivity.setThemeFromPreferences(this);
		
		super.onCreate(savedInstanceState);
		getActivityHelper().setupSubActivity();
		getActivityHelper().setSkipMoreMenu(true);
        setContentView(R.layout.cloud_login);
        mAction=getIntent().getStringExtra(ACTION_KEY);
        if (V) Log.v(TAG, ".onCreate action="+mAction);
        getActivityHelper().setupActionBar(getTitle(), 0);
	}

	/** called after onCreate */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		if (V) Log.v(TAG, ".onPostCreate");
		super.onPostCreate(savedInstanceState);
			
		EditText edit = (EditText) this.findViewById(R.id.email);								
		// Both email inputs get the email-address keyboard variation, combined with the text class
		// through a bitwise OR.
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		edit = (EditText) this.findViewById(R.id.email_confirm);								
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
        // The bundle is written by onSaveInstanceState under the same "action" key, so a rotated
        // screen keeps its mode.
        if (savedInstanceState != null) 
        	mAction=savedInstanceState.getString("action");

		TextView labelTxt = (TextView) this.findViewById(R.id.password_label);
		if (null == labelTxt) {
			Log.w(TAG, "view issue cannot load title and label from layout");
			setResult(Activity.RESULT_CANCELED);
			finish();
		} 

		// Create mode leaves the name and confirmation rows visible but hides the forgot-password
		// link, since there is no account yet to reset.
		if (mAction.equals(ACCOUNT_CREATE)) {	//create an account
			mActivityHelper.setActionBarTitle(R.string.account_create);			
			findViewById(R.id.forgot_password).setVisibility(View.GONE);
			labelTxt.setText(R.string.password_set);
		}
		else if (mAction.equals(ACCOUNT_LOGIN)) { //login to account
			mActivityHelper.setActionBarTitle(R.string.account_login);			
			labelTxt.setText(R.string.password_validate);
			findViewById(R.id.firstname).setVisibility(View.GONE);
			findViewById(R.id.firstname_label).setVisibility(View.GONE);
			findViewById(R.id.lastname).setVisibility(View.GONE);
			findViewById(R.id.lastname_label).setVisibility(View.GONE);
			findViewById(R.id.email_confirm).setVisibility(View.GONE);
			findViewById(R.id.email_confirm_label).setVisibility(View.GONE);
			findViewById(R.id.password_confirm).setVisibility(View.GONE);
			findViewById(R.id.password_confirm_label).setVisibility(View.GONE);
			EditText emailEdit = (EditText)findViewById(R.id.email);
			emailEdit.setText(SettingsActivity.getCouchEmail(this));
			if (!SettingsActivity.getCouchEmail(this).equalsIgnoreCase(""))
				((EditText)findViewById(R.id.password)).requestFocus();
		} else {
			Log.w(TAG, "Invalid action set for this activity, activity canceled");
			setResult(Activity.RESULT_CANCELED);
			finish();
			}
		// All three buttons share this activity as listener, and onClick tells them apart by view
		// id.
		findViewById(R.id.login_ok).setOnClickListener(this);
		findViewById(R.id.login_cancel).setOnClickListener(this);
		findViewById(R.id.forgot_password).setOnClickListener(this);
		
		TextView pp = (TextView)findViewById(R.id.privacy_policy);
		
		// getDisplayLanguage() with no argument names the default language in that same language,
		// so native names are compared here; every other language gets the English link text.
		if (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("русский")) {
			pp.setText(Html.fromHtml("<a href=\"https://app.example/privacy\">с политикой конфиденциальности</a> "
					+ " <a href=\"https://app.example/terms-of-service\">Terms of Service</a>"));
		}
		else if (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("Deutsch")) {
			pp.setText(Html.fromHtml("<a href=\"https://app.example/privacy\">Geschäftsbedingungen</a> "
					+ " <a href=\"https://app.example/terms-of-service\">Terms of Service</a>"));
		}
		else if (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("한국어")) {
			pp.setText(Html.fromHtml("<a href=\"https://app.example/privacy\">개인 정보 보호 정책</a> "
					+ " <a href=\"https://app.example/terms-of-service\">Terms of Service</a>"));
		}
		else {
			pp.setText(Html.fromHtml("<a href=\"https://app.example/privacy\">Privacy Policy</a> "
					+ " <a href=\"https://app.example/terms-of-service\">Terms of Service</a>"));
		}
		
		// Without LinkMovementMethod the anchors built by Html.fromHtml would render but not
		// respond to taps.
		pp.setMovementMethod(LinkMovementMethod.getInstance());
		
		String theme=SettingsActivity.getTheme(this);//either light or dark theme string
		if (theme.equals(SettingsActivity.THEME_DARK)){
		}

    }

	/** called when activity loses focus */
	@Override
	protected void onPause() {
		if (V) Log.v(TAG, ".onPause");
		try {
			// Saved on every pause so the next login screen, which prefills from getCouchEmail,
			// shows the last typed address.
			SettingsActivity.setCouchEmail(this, ((EditText)findViewById(R.id.email)).getText().toString());
		} catch (Exception e) {
			//nothing to do, just in case if setText was not called
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (V) Log.v(TAG, ".onClick");
		// OK runs validation, optional account creation and sign-in; each failure shows a message
		// and returns, leaving the screen open.
		if (v.getId()==R.id.login_ok) {
			if (D) Log.d(TAG, ".login ok clicked. Action= "+mAction);
			HTTPClient hClient = new HTTPClient();
			String sURL=null;
			String sPostData = null;
			String sResult;
			EditText firstname = null;
			EditText lastname = null;
			EditText email = null;
			EditText confirm_email = null; 
			EditText pw = null;
			EditText confirm_pw = null;
			String strFirstName="", strLastName="", strEmail="", strConfirmEmail="", strPW="", strConfirmPW="";
			boolean bAccountCreated=false;
			
			// Connectivity is checked before any field, so offline users see only the no-internet
			// message.
			if (!Utilities.isNetworkAvailable(CloudLoginActivity.this)) {
				((TextView) findViewById(R.id.ui_message)).setText(R.string.no_internet);
				return;
			} 
			
			if (mAction.equals(ACCOUNT_CREATE)) {
				firstname = (EditText) findViewById(R.id.firstname);
				lastname = (EditText) findViewById(R.id.lastname);
				email = (EditText) findViewById(R.id.email);
				confirm_email = (EditText) findViewById(R.id.email_confirm); 
				pw = (EditText) findViewById(R.id.password);
				confirm_pw = (EditText) findViewById(R.id.password_confirm);
	            
				strFirstName=firstname.getText().toString();
				strLastName=lastname.getText().toString();
				strEmail=email.getText().toString();
				strConfirmEmail=confirm_email.getText().toString();
				strPW=pw.getText().toString();
				strConfirmPW=confirm_pw.getText().toString();
				
				// Checks run in order and the first failure stops the click; a blank first name,
				// for example, is reported before any email problem. Spaces-only input counts as
				// empty, yet the untrimmed text is what gets compared and sent.
				if (strFirstName.trim().length()==0){
					if (V) Log.v(TAG, ".onClick first name is empty");
					((TextView) findViewById(R.id.ui_message)).setText(R.string.firstname_empty);
					return;
				}
				if (strLastName.trim().length()==0){
					if (V) Log.v(TAG, ".onClick last name is empty");
					((TextView) findViewById(R.id.ui_message)).setText(R.string.lastname_empty);
					return;
				}
				
				if ((strEmail.trim().length()==0) || (strConfirmEmail.trim().length()==0)) {
					if (V) Log.v(TAG, ".onClick email is empty");
					((TextView) findViewById(R.id.ui_message)).setText(R.string.email_empty);
					return;				
				}	
				
				// Requires only that both '@' and '.' appear somewhere: "a.b@c" passes, "a@b"
				// fails.
				if (!(strEmail.contains("@")) || !(strEmail.contains("."))) {
					if (V) Log.v(TAG, ".onClick email is invalid");
					((TextView) findViewById(R.id.ui_message)).setText(R.string.email_invalid);
					return;
				}
				
				if (V) Log.v(TAG, ".onClick SET: "+strEmail+"=="+strConfirmEmail);
				if (!strEmail.equals(strConfirmEmail)) {
					if (V) Log.v(TAG, ".onClick emails do not match");
					((TextView) findViewById(R.id.ui_message)).setText(R.string.email_no_match);
					return;							
				}
				
				if ((strPW.trim().length()==0) || (strConfirmPW.trim().length()==0)) {
					if (V) Log.v(TAG, ".onClick password is empty");
					((TextView) findViewById(R.id.ui_message)).setText(R.string.password_empty);
					return;				
				}	
				
				if (V) Log.v(TAG, ".onClick SET: comparing password and confirmation");
				if (!strPW.equals(strConfirmPW)) {
					if (V) Log.v(TAG, ".onClick passwords do not match");
					((TextView) findViewById(R.id.ui_message)).setText(R.string.password_no_match);
					return;
				}
	            
	            // Create account
	            sURL = Utilities.getServerURL(CloudLoginActivity.this, "create");
	            // JSONObject.quote escapes and wraps each value, so quotes or backslashes typed by
	            // the user stay inside their strings; the body has metadata with first_name and
	            // last_name, plus email and password.
	            sPostData = "{\"metadata\":{\"first_name\":" + JSONObject.quote(strFirstName) + ",\"last_name\":" + JSONObject.quote(strLastName) + "},\"email\":" + JSONObject.quote(strEmail) + ",\"password\":" + JSONObject.quote(strPW) + "}";
				if (D) Log.d(TAG, ".url= "+sURL);
	            // The reply body comes back as a string and is classified below only by substring
	            // matches.
	            sResult = hClient.urlPostRunInBackground(sURL, sPostData); 
				if (D) Log.d(TAG, ".user_create server result: "+sResult);
				// "errors" is tested first, so a reply containing both that word and the success
				// phrase counts as an error. The body is then parsed expecting messages.errors as
				// a string; any parse failure shows "Unknown error".
				if (sResult.contains("errors")) {
					Log.e(TAG, ".user_create server error result: "+sResult);
		            try {					
		            	JSONObject jobj = new JSONObject(sResult);
		            	JSONObject jmessages = jobj.getJSONObject("messages");
		            	((TextView) findViewById(R.id.ui_message)).setText(jmessages.getString("errors"));
		            	return;
					} catch (JSONException e) {
						((TextView) findViewById(R.id.ui_message)).setText("Unknown error");
						e.printStackTrace();
						return;
					}
					
				} else if (sResult.contains("creating the user succeeded")) {
					bAccountCreated = true;
	            } else if (sResult.contains("ERROR")) {
	            	((TextView) findViewById(R.id.ui_message)).setText(sResult);
	            	return;
	            } else {
	            	((TextView) findViewById(R.id.ui_message)).setText(sResult);
	            	return;				
	            }			
	         }
			else if (mAction.equals(ACCOUNT_LOGIN)){ 
				// Setting the flag in login mode lets both modes share the sign-in step below.
				bAccountCreated = true;
				email = (EditText) findViewById(R.id.email);
				pw = (EditText) findViewById(R.id.password);
				
				strEmail=email.getText().toString();
				strPW=pw.getText().toString();
	
				// Login checks only for non-empty fields, with no email format test.
				if (strEmail.trim().length()==0) {
					if (V) Log.v(TAG, ".onClick email is empty");
					((TextView) findViewById(R.id.ui_message)).setText(R.string.email_empty);
					return;				
				}			
				if (strPW.trim().length()==0) {
					if (V) Log.v(TAG, ".onClick password is empty");
					((TextView) findViewById(R.id.ui_message)).setText(R.string.password_empty);
					return;				
				}		
			}
			
			
			//We need to log in into Couch!
			 if (bAccountCreated) {
			  	// A result of "success", compared ignoring case, means signed in; any other string
			  	// is treated as a message to show.
			  	sResult = OAuthHelper.cloudLogin(CloudLoginActivity.this, strEmail, strPW, true, true);
				if (sResult.equalsIgnoreCase("success")) {
					// On success FliqNotesApp.deleteCouch runs before RESULT_OK is set and cloud
					// sync is switched on; the return skips the cancel at the end.
					FliqNotesApp.deleteCouch();
	
					setResult(Activity.RESULT_OK);
					SettingsActivity.setEnableCloudSync(CloudLoginActivity.this, true);
					finish();
					return;
				} else if ((FliqNotesApp.getMarket().equalsIgnoreCase("goobn")&&((sResult.equalsIgnoreCase("Subscription expired"))||(sResult.equalsIgnoreCase("Subscription required")))) ||
						(FliqNotesApp.getMarket().equalsIgnoreCase("amazon")&&((sResult.equalsIgnoreCase("Subscription expired"))||(sResult.equalsIgnoreCase("Subscription required"))))) {
					// subscription problems on these markets cancel the activity below
				} else {
					((TextView) findViewById(R.id.ui_message)).setText(sResult);
					return;
				}
			} 
        }
		 else if (v.getId()==R.id.login_cancel) {
	        // Cancel only logs, then falls through to the shared cancel below.
	        if (D) Log.d(TAG, ".login cancel clicked");
	     } else if (v.getId()==R.id.forgot_password) { //open the reset password web page
	        // Opens the server's reset-password page in a browser. Any exception, such as no app
	        // handling the intent, is ignored, and the return keeps this screen open.
	        try {
	        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utilities.getServerURL(this, "resetpwd")));
	        	startActivity(browserIntent);
	        }
	        catch (Exception e) {/*ignore*/}
	        return;
	     }
		//all other cases, cancel the activity
		 setResult(Activity.RESULT_CANCELED);
		 finish();
	 }
	
	/** called when we return from an activity that we ran for result. */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only logs; nothing here reacts to a returned result.
		if (V) Log.v(TAG, ".onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
	}
	/**
	 * implements AdapterView.OnItemLongClickListener 
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Returning false leaves long clicks unconsumed.
		return false;
	}

	/**
	 * implements AdapterView.OnItemClickListener 
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
	}

    /** called to save UI state changes at end of life */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Paired with the restore in onPostCreate, which reads this same "action" key.
        savedInstanceState.putString("action", mAction);
        
    }
}
