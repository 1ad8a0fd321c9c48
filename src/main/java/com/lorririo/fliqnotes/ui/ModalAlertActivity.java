/*
 * Shows a modal two-button dialog. The action string in the launching intent picks its title,
 * message and button labels, and what each button does. onCreate reads the action, an optional
 * message and an optional content URI into fields, and onPostCreate fills the layout from them.
 * onClick reads the same fields to act and then finishes. Yes may delete through the content
 * resolver, return RESULT_OK, open the cloud login screen, start a payment or open the account web
 * page, while No mostly resets cloud settings.
 */
package com.lorririo.fliqnotes.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;
import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.test.Config;
import com.lorririo.util.Utilities;

public class ModalAlertActivity extends PaymentActivity implements
        View.OnClickListener {

    private static final String TAG = "ModalAlertActivity";
    
    /**
     * Action taken from ACTION_KEY, matched without regard to case against the constants below,
     * both when building the dialog and when handling a click.
     */
    private String mAction = null;
    private String mMessage = null;
    /**
     * Content URI that DELETE_NOTE and DELETE_CATEGORY delete; it stays null when the extra is
     * missing or empty.
     */
    private Uri mUri = null;

    /**
     * Intent extra keys; the action value is expected to be one of the action constants that
     * follow.
     */
    public static final String ACTION_KEY = "alertAction";
    public static final String MESSAGE_KEY = "message";
    public static final String URI_KEY = "uri";
    public static final String SESSION_EXPIRED = "sessionExpired";
    public static final String LEARN_FLIQ_CLOUD = "learnFliqCloud";
    public static final String DELETE_ALL_DATA = "dataAllData";
    public static final String DELETE_CATEGORY = "deleteCategory";
    public static final String DELETE_NOTE = "deleteNote";
    public static final String SUBSCRIPTION_EXPIRING = "subscriptionExpiring";
    public static final String SUBSCRIPTION_EXPIRED = "subscriptionExpired";
    public static final String PURCHASE_SUBSCRIPTION = "purchaseSubscription";

    public ModalAlertActivity() {
        super();
    }
    

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Config.V) Log.v(TAG, ".onCreate");
        super.onCreate(savedInstanceState);

        // Fortumo payment broadcasts are enabled under the given permission only for the "goobn"
        // market, and only if a network is available when the dialog is created.
        if (FliqNotesApp.getMarket().equalsIgnoreCase("goobn")) {
			if (Utilities.isNetworkAvailable(this)) {
				Fortumo.enablePaymentBroadcast(this,
						"com.lorririo.fliqnotes.PAYMENT_BROADCAST_PERMISSION");
			}
		}

        mAction = getIntent().getStringExtra(ACTION_KEY);
        mMessage = getIntent().getStringExtra(MESSAGE_KEY);
        String uriString = getIntent().getStringExtra(URI_KEY);
        // A missing or empty URI string leaves mUri null instead of parsing an empty URI.
        if (uriString != null && !uriString.equalsIgnoreCase("")) {
        	mUri = Uri.parse(uriString);
        }
        
        if (Config.V) Log.v(TAG, ".onCreate action=" + mAction);

        setContentView(R.layout.alert);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Title, message and button labels depend on the requested action
        try {

            // Views are looked up here, after onCreate has set the content view, so that
            // findViewById can find the buttons and the message view.
            Button yesButton = (Button) findViewById(R.id.yes_button);
            yesButton.setOnClickListener(this);
            Button noButton = (Button) findViewById(R.id.no_button);
            noButton.setOnClickListener(this);

            // An action that matches no branch keeps the layout's default texts, and either button
            // still closes the dialog.
            if (mAction.equalsIgnoreCase(SESSION_EXPIRED)) {
            	setTitle(R.string.session_expired_title);
            	((TextView)findViewById(R.id.message)).setText(R.string.session_expired_message);
            	yesButton.setText(R.string.login);
            	noButton.setText(R.string.cancel);
            } else if (mAction.equalsIgnoreCase(LEARN_FLIQ_CLOUD)) {
            	setTitle(R.string.description_cloud_services);
            	((TextView)findViewById(R.id.message)).setText(R.string.fliqCloud_ad);
            	yesButton.setText(R.string.login);
            	noButton.setText(R.string.cancel);
            } else if (mAction.equalsIgnoreCase(DELETE_ALL_DATA)) {
            	setTitle(R.string.delete_notes_title);
            	((TextView)findViewById(R.id.message)).setText(R.string.delete_notes_messsage);
            	yesButton.setText(R.string.delete_notes_title);
            	noButton.setText(R.string.cancel);
            } else if (mAction.equalsIgnoreCase(DELETE_NOTE)) {
            	setTitle(R.string.menu_delete_note);
            	((TextView)findViewById(R.id.message)).setText(mMessage);
            	yesButton.setText(R.string.description_delete);
            	noButton.setText(R.string.cancel);
            } else if (mAction.equalsIgnoreCase(DELETE_CATEGORY)) {
            	setTitle(R.string.delete_category);
            	((TextView)findViewById(R.id.message)).setText(mMessage);
            	yesButton.setText(R.string.description_delete);
            	noButton.setText(R.string.cancel);
            } else if (mAction.equalsIgnoreCase(PURCHASE_SUBSCRIPTION)) {
            	setTitle(R.string.purchase_subscription_title);
            	// The "goobn" and "amazon" markets get in-app purchase wording with Purchase and
            	// Cancel, and every other market gets account-page wording with My account and OK.
            	if (FliqNotesApp.getMarket().equalsIgnoreCase("goobn") || 
            			FliqNotesApp.getMarket().equalsIgnoreCase("amazon")) {
            		((TextView)findViewById(R.id.message)).setText(R.string.purchase_subscription_message_iap);
            		yesButton.setText(R.string.purchase);
            		noButton.setText(R.string.cancel);
            	} else {
            		((TextView)findViewById(R.id.message)).setText(R.string.purchase_subscription_message);
            		yesButton.setText(R.string.my_account);
            		noButton.setText(R.string.OK);
            	}
            } else if (mAction.equalsIgnoreCase(SUBSCRIPTION_EXPIRED)) {
            	setTitle(R.string.subscription_expired_title);
            	if (FliqNotesApp.getMarket().equalsIgnoreCase("goobn") || 
            			FliqNotesApp.getMarket().equalsIgnoreCase("amazon")) {
            		((TextView)findViewById(R.id.message)).setText(R.string.subscription_expired_message_iap);
            		yesButton.setText(R.string.renew);
            		noButton.setText(R.string.cancel);
            	} else {
            		((TextView)findViewById(R.id.message)).setText(R.string.subscription_expired_message);
            		yesButton.setText(R.string.my_account);
            		noButton.setText(R.string.OK);
            	}
            } else if (mAction.equalsIgnoreCase(SUBSCRIPTION_EXPIRING)) {
            	setTitle(R.string.subscription_expiring_title);
            	((TextView)findViewById(R.id.message)).setText(mMessage);
            	if (FliqNotesApp.getMarket().equalsIgnoreCase("goobn") || 
            			FliqNotesApp.getMarket().equalsIgnoreCase("amazon")) {
            		yesButton.setText(R.string.renew);
            		noButton.setText(R.string.cancel);
            	} else {
            		yesButton.setText(R.string.my_account);
            		noButton.setText(R.string.OK);
            		
            	}
            }

            // setFinishOnTouchOutside exists only from API 11, one level above GINGERBREAD_MR1.
            // With outside touches off and back ignored, only a button closes the dialog.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            	setFinishOnTouchOutside(false);
            }
        } catch (Exception e) {
        }
    }

    
	@Override
	public void onClick(View v) {
		// No on SESSION_EXPIRED, PURCHASE_SUBSCRIPTION or SUBSCRIPTION_EXPIRED clears the
		// token-expired flag and turns cloud sync off, and No on SUBSCRIPTION_EXPIRING only sets
		// the show-day-left setting to false. No on any other action changes nothing, so
		// DELETE_ALL_DATA hands back the default RESULT_CANCELED.
		if (v.getId() == R.id.no_button) {
			if (mAction.equalsIgnoreCase(SESSION_EXPIRED) || mAction.equalsIgnoreCase(PURCHASE_SUBSCRIPTION)) {
	        	SettingsActivity.setTokenExpired(this, false);
	        	SettingsActivity.setEnableCloudSync(this, false);
			} else if (mAction.equalsIgnoreCase(SUBSCRIPTION_EXPIRING)) {
				SettingsActivity.setShowDayLeft(this, false);
			} else if (mAction.equalsIgnoreCase(SUBSCRIPTION_EXPIRED)) {
	        	SettingsActivity.setTokenExpired(this, false);
	        	SettingsActivity.setEnableCloudSync(this, false);
			}
		} else if (v.getId() == R.id.yes_button) {
			if (mAction.equalsIgnoreCase(SESSION_EXPIRED)) {
	        	SettingsActivity.setTokenExpired(this, false);
	        	SettingsActivity.setEnableCloudSync(this, false);
	        }
			
			
			// Session-expired and learn-cloud both open the cloud login screen in "loginAccount"
			// mode, and this dialog still finishes afterwards.
			if (mAction.equalsIgnoreCase(SESSION_EXPIRED) || mAction.equalsIgnoreCase(LEARN_FLIQ_CLOUD)) {
				startActivity(new Intent().setClass(this, CloudLoginActivity.class)
						.putExtra("passwordAction", "loginAccount"));
			} else if (mAction.equalsIgnoreCase(DELETE_ALL_DATA)) {
				// Nothing is deleted here for this action; the dialog only reports RESULT_OK to
				// the activity that started it.
				setResult(RESULT_OK);
			} else if (mAction.equalsIgnoreCase(DELETE_NOTE)) {
				// Deletes through the content resolver using the URI from the intent, so these two
				// actions depend on URI_KEY having been supplied.
				getContentResolver().delete(mUri, null, null);
			} else if (mAction.equalsIgnoreCase(DELETE_CATEGORY)) {
				getContentResolver().delete(mUri, null, null);
			} else if (mAction.equalsIgnoreCase(SUBSCRIPTION_EXPIRED) || 
					mAction.equalsIgnoreCase(PURCHASE_SUBSCRIPTION)) {
	        	SettingsActivity.setTokenExpired(this, false);
	        	SettingsActivity.setEnableCloudSync(this, false);
	        	
	        	// On the "goobn" market a Nook device pays through Fortumo and any other device
	        	// through IAPNoUIActivity. Every other market, "amazon" included, opens the
	        	// server's account page in a browser.
	        	if (FliqNotesApp.getMarket().equalsIgnoreCase("goobn")) {
	        		if (Utilities.isNookDevice()) {
	        			fortumoMakePayment();
	        		} else {
		        		Intent pIntent = new Intent(this, IAPNoUIActivity.class);
		        		// CLEAR_TOP brings an IAPNoUIActivity that is already running in the task
		        		// to the front by closing the activities above it, rather than stacking a
		        		// second copy.
		        		pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		startActivity(pIntent);
	        		}
	        	} else {
	        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utilities.getServerURL(this, "account")));
	        		startActivity(browserIntent);
	        	}
			} else if (mAction.equalsIgnoreCase(SUBSCRIPTION_EXPIRING)) {
				// Unlike the expired case, the token and sync settings are left as they are; only
				// the show-day-left setting is cleared before the same payment routing.
				SettingsActivity.setShowDayLeft(this, false);
				if (FliqNotesApp.getMarket().equalsIgnoreCase("goobn")) {
					if (Utilities.isNookDevice()) {
	        			fortumoMakePayment();
	        		} else {
		        		Intent pIntent = new Intent(this, IAPNoUIActivity.class);
		        		pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		startActivity(pIntent);
	        		}
	        	} else {
	        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utilities.getServerURL(this, "account")));
	        		startActivity(browserIntent);
	        	}
			}
		}
		
		// Every tap, on either button and for any action, ends the dialog.
		this.finish();
	}

	/**
	 * Back is swallowed, so the dialog can only be left by choosing a button.
	 */
	@Override
	public void onBackPressed() {
		// disable back button
		return;
	}
	
	/**
	 * Builds a consumable Fortumo request whose product name carries the account email, then
	 * passes it to PaymentActivity.makePayment.
	 */
	private void fortumoMakePayment() {
		PaymentRequestBuilder builder = new PaymentRequestBuilder();
		builder.setConsumable(true);
		builder.setService("YOUR_FORTUMO_SERVICE_ID", "YOUR_FORTUMO_APP_SECRET");
		String email = SettingsActivity.getCouchEmail(this);
		// Each "@" and each "." becomes "___", so an email with one of each grows by four
		// characters. The product name is then "FN1Y___" followed by the result.
		email = email.replace("@", "___");
		email = email.replace(".", "___");
		Log.d(TAG, "email= " + email);
		builder.setProductName("FN1Y___" + email);
		makePayment(builder.build());
	}
}
