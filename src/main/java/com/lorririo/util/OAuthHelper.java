/*
 * Calls the account server to log in, refresh the OAuth access token and record a subscription
 * entitlement. Each method builds its URL with Utilities.getServerURL, posts a JSON body that
 * includes client_id and client_secret from string resources, and picks
 * HTTPClient.urlPostRunInBackground or urlPost depending on bRunInBackgroud. It then classifies
 * the response text with ordered substring checks and returns a status string: "success", a server
 * message, an error string, or the new access token. Successful login and refresh save tokens and
 * settings through SettingsActivity, while entitlement status 1 or 2 opens ModalAlertActivity
 * instead.
 */
package com.lorririo.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.ModalAlertActivity;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.test.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHelper {

	private static final String TAG = "OAuthHelper";

	// Logs the user in and stores the returned account settings.
	public static String cloudLogin(Context c, String strEmail, String strPW, boolean bRunInBackgroud, boolean bCheckEntitlement){
		if( Config.V )Log.v(TAG, ".login" );	

		String sURL = Utilities.getServerURL(c, "login");
		// JSONObject.quote escapes quotes and backslashes in the email and password; the client id
		// and secret are inserted as they are.
		String sPostData = "{\"email\":"+JSONObject.quote(strEmail)+",\"password\":"+JSONObject.quote(strPW)+",\"client_id\":\""+c.getString(R.string.cid,"")+"\",\"client_secret\":\""+c.getString(R.string.cst,"")+"\"}";;
		String sResult = "";
		HTTPClient hClient = new HTTPClient();
		String retVal = "";

		if( Config.D ) Log.d(TAG,".url= "+sURL );

		if( bRunInBackgroud )
			sResult = hClient.urlPostRunInBackground(sURL, sPostData);
		else
			sResult = hClient.urlPost(sURL, sPostData);


		// The order of the checks matters. "errors" is tested before "error" because any text
		// containing "errors" also contains "error". contains is case-sensitive, so "ERROR:"
		// strings from HTTPClient skip the "error" branch, while the plain "error" from
		// onPostExecute enters it, fails JSON parsing and becomes "Unknown error".
		if( sResult == "" ){
			// Other errors, dump them on user
			retVal = "Unknown error";

		}else if(sResult.contains("errors")){
			Log.e(TAG, ".user_login server error result: "+sResult);

			JSONObject jobj;
			try {
				// pull out error message and return it
				jobj = new JSONObject(sResult);
				// Expects the shape {"messages":{"errors":...}}; any other shape throws
				// JSONException and yields "Unknown error".
				jobj = jobj.getJSONObject("messages");
				sResult = jobj.getString("errors");
				retVal = sResult;

			} catch (JSONException e1) {
				retVal = "Unknown error";
				e1.printStackTrace();
			}

		}else if(sResult.contains("error")){
			JSONObject jobj;
			try {
				jobj = new JSONObject(sResult);
				// Expects a top-level "error_description" field; if it is missing, the result is
				// "Unknown error".
				sResult = jobj.getString("error_description");
				retVal = sResult;

			} catch (JSONException e) {
				retVal = "Unknown error";
				e.printStackTrace();
			}

		}else if(sResult.contains("ERROR:")){
			Log.e(TAG, ".user_login server error result: "+sResult);
			retVal = sResult;
		}else if(sResult.contains("cdb_name") && sResult.contains("cdbport") && sResult.contains("cdbserver") 
				&& sResult.contains("entitlement_name")
				&& sResult.contains("access_token") && sResult.contains("refresh_token")){

			// we got our successful result here

			int nStatus = 0;
			JSONObject jobj;
			
			try {
				if(bCheckEntitlement)
					nStatus = Utilities.checkEntitlement(c, sResult);
				if( Config.D ) Log.d(TAG,".sResult received");
				jobj = new JSONObject(sResult);
				// Settings are saved before nStatus is checked, so the server details and tokens
				// are kept even for the expired or required cases; the token-expired flag and sync
				// enable are set only on success.
				SettingsActivity.setCouchUserID(c, jobj.getString("cdb_name"));
				SettingsActivity.setCouchServer(c, jobj.getString("cdbserver"));
				SettingsActivity.setCouchServerPort(c, jobj.getString("cdbport"));
				SettingsActivity.setOauthToken(c, jobj.getString("access_token"));
				SettingsActivity.setOauthRefreshToken(c, jobj.getString("refresh_token"));
				SettingsActivity.setCouchEmail(c, strEmail);  
				
				if( nStatus == 1){
					Intent alertIntent = new Intent(c, ModalAlertActivity.class);                 
					alertIntent.putExtra("alertAction", "subscriptionExpired");
					c.startActivity(alertIntent);
					retVal = "Subscription expired";
				}else if( nStatus == 2){
					Intent alertIntent = new Intent(c, ModalAlertActivity.class);                 
					alertIntent.putExtra("alertAction", "purchaseSubscription");
					c.startActivity(alertIntent);
					retVal = "Subscription required";
				}else{
					SettingsActivity.setTokenExpired(c, false); // set token expire flag to false
					SettingsActivity.setSyncAccountEnable(c, true);
					retVal = "success";
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}else{
			retVal = "Unknown error";
		}
		return retVal;
	}

	//Get new access token
	public static String getNewAccessToken(Context c, boolean bRunInBackgroud){
		if( Config.V )Log.v(TAG, ".login" );		

		String sURL = Utilities.getServerURL(c, "refeshtoken");
		String sPostData = "{\"refresh_token\":\""+SettingsActivity.getOauthRefreshToken(c)+"\",\"client_id\":\""+c.getString(R.string.cid,"")+"\",\"client_secret\":\""+c.getString(R.string.cst,"")+"\"}";;
		String sResult = "";
		HTTPClient hClient = new HTTPClient();
		String retVal = "";

		if( Config.D ) Log.d(TAG,".url= "+sURL );

		if( bRunInBackgroud )
			sResult = hClient.urlPostRunInBackground(sURL, sPostData);
		else
			sResult = hClient.urlPost(sURL, sPostData);


		// This method returns "Unknown errors", with a trailing s, for an empty result.
		if( sResult == "" ){
			// Other errors, dump them on user
			retVal = "Unknown errors";

		}else if(sResult.contains("error")){
			Log.e(TAG, ".user_login server error result: "+sResult);

			JSONObject jobj, jmessages;
			try {
				jobj = new JSONObject(sResult);
				jmessages = jobj.getJSONObject("messages");
				sResult = jmessages.getString("error");
				retVal = "error:"+sResult;

			} catch (JSONException e1) {
				retVal = "Unknown error";
				e1.printStackTrace();
			}

		}else if(sResult.contains("ERROR:")){
			Log.e(TAG, ".user_login server error result: "+sResult);
			retVal = sResult;
		}else if( sResult.contains("entitlement_name") && sResult.contains("access_token") && sResult.contains("refresh_token")){

			JSONObject jobj;
			try {
				// The entitlement is checked before parsing; on status 1 or 2 the new tokens are
				// not saved.
				int nStatus = Utilities.checkEntitlement(c, sResult);
				if( nStatus == 1){
					Intent alertIntent = new Intent(c, ModalAlertActivity.class);                 
					alertIntent.putExtra("alertAction", "subscriptionExpired");
					c.startActivity(alertIntent);
					retVal = "Subscription expired";
				}else if( nStatus == 2){
					Intent alertIntent = new Intent(c, ModalAlertActivity.class);                 
					alertIntent.putExtra("alertAction", "purchaseSubscription");
					c.startActivity(alertIntent);
					retVal = "Subscription required";
				}else{
					if( Config.D ) Log.d(TAG,".sResult received");
					jobj = new JSONObject(sResult);
					SettingsActivity.setOauthToken(c, jobj.getString("access_token"));
					SettingsActivity.setOauthRefreshToken(c, jobj.getString("refresh_token")); 
					SettingsActivity.setSyncAccountEnable(c, true);
					// On success the method returns the access token itself rather than "success".
					retVal = jobj.getString("access_token");
				}

			} catch (JSONException e) {
				// A parse failure here returns "".
				e.printStackTrace();
			}

		}else{
			retVal = "Unknown error";
		}
		return retVal;
	}

	//Set entitlement for this user
	public static String setEntitlement(Context c, String strDuration, boolean bRunInBackgroud){
		if( Config.V )Log.v(TAG, ".login" );	

		String sURL = Utilities.getServerURL(c, "setentitlement");
		// The stored email and strDuration are inserted without JSON escaping; the entitlement
		// name comes from R.string.cen.
		String sPostData = "{\"email\":\""+SettingsActivity.getCouchEmail(c)+"\",\"duration\":\""+strDuration+"\",\"client_id\":\""
				+c.getString(R.string.cid,"")+"\",\"entitlement\":\""+c.getString(R.string.cen,"")+"\",\"client_secret\":\""+c.getString(R.string.cst,"")+"\"}";;
		String sResult = "";
		HTTPClient hClient = new HTTPClient();
		String retVal = "";

		if( Config.D ) Log.d(TAG,".url= "+sURL );

		if( bRunInBackgroud )
			sResult = hClient.urlPostRunInBackground(sURL, sPostData);
		else
			sResult = hClient.urlPost(sURL, sPostData);


		if( sResult == "" ){
			// Other errors, dump them on user
			retVal = "Unknown error";

		}else if(sResult.contains("errors")){
			Log.e(TAG, ".user set_entitlement server error result: "+sResult);

			JSONObject jobj;
			try {
				// pull out error message and return it
				jobj = new JSONObject(sResult);
				jobj = jobj.getJSONObject("messages");
				sResult = jobj.getString("errors");
				retVal = sResult;

			} catch (JSONException e1) {
				retVal = "Unknown error";
				e1.printStackTrace();
			}

		}else if(sResult.contains("error")){
			JSONObject jobj;
			try {
				jobj = new JSONObject(sResult);
				sResult = jobj.getString("error_description");
				retVal = sResult;

			} catch (JSONException e) {
				retVal = "Unknown error";
				e.printStackTrace();
			}

		}else if(sResult.contains("ERROR:")){
			Log.e(TAG, ".user_login server error result: "+sResult);
			retVal = sResult;
		}else if(sResult.contains("updated_entitlement") && sResult.contains("at_time") && sResult.contains("user_with_email")){
			retVal = "success";
		}else{
			retVal = "Unknown error";
		}

		return retVal;
	}

}
