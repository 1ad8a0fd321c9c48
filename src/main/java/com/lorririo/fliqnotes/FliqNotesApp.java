/*
 * Application subclass that keeps process-wide lock, dialog and database state in static fields
 * and exposes it through static helpers. onCreate registers a receiver that arms the password lock
 * when the screen turns off or the user unlocks, loads preference defaults and cached flags, and
 * installs an HTTPS socket factory and hostname verifier that delegate to the platform defaults.
 * Splash and progress dialogs are each tracked by one static reference plus a showing flag that
 * the show and remove methods keep in step. The CouchDatabase is created on first request and
 * shared until deleteCouch or onTerminate stops it.
 */
package com.lorririo.fliqnotes;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorririo.fliqnotes.ui.BaseActivity;
import com.lorririo.fliqnotes.ui.ModalAlertActivity;
import com.lorririo.fliqnotes.ui.OtherAppsActivity;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.fliqnotes.ui.SplashScreenDialog;
import com.lorririo.provider.CouchDatabase;
import com.lorririo.test.Config;
import com.lorririo.util.UIUtils;
import com.lorririo.util.Utilities;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class FliqNotesApp extends Application{
	
	private static final String TAG ="FliqNotesApp";
    
	//Application Instance
	private static FliqNotesApp instance;
	/**
	 * The framework constructs the Application before any activity, so storing this here lets
	 * getContext return the application context statically; before construction it returns null.
	 */
	public FliqNotesApp() {
		instance = this;
    }
	//return the app context
	public static Context getContext() {
		return FliqNotesApp.instance;
	}
	/**
	 * Armed at startup from the password preference and by the screen receiver, and cleared only
	 * by resetPasswordLockRequired; isPasswordLockRequired also rechecks the preference.
	 */
	private static boolean sLockAppIfNecessary = false;
	private static boolean sExitApp = false;
	/**
	 * Cached at startup but only logged; isCloudSyncEnabled reads the preference afresh each time.
	 */
	private static boolean sIsCloudSyncEnabled = false;
	private static boolean sIsSplashScreenShowing = false;
	private static boolean sIsProgressDlgShowing = false;
	private static boolean sPushDataToCouch = false;
	private static SplashScreenDialog splashDialog = null;
	private static CouchDatabase sCouchdb = null;
	private static ProgressDialog sProgressDialog = null;
	public static String sDeviceUniqueId = null;
	public static boolean sIsVerifyChecked = false;
	
	// market tag deciding store links and subscription messages
	private static String sMarket = "goobn";
	
    @Override
    public void onCreate() {
        super.onCreate();

        if (Config.V) Log.v(TAG, ".onCreate");
        // Make sure debugging is setup, even if a tad early, it is all static fields anyways...
        if (Log.isLoggable(TAG, Log.DEBUG)) Config.D = true;
        // Like the line above, this only switches a Config flag on, never off, so a flag already
        // set stays set.
        if (Log.isLoggable(TAG, Log.VERBOSE)) Config.V = true;

        // Listen for screen off and user present events to lock app when screen turned off (if necessary)
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Both the screen-off and the user-present broadcast arm the lock flag; the receiver never
        // clears it, so it stays armed until resetPasswordLockRequired.
        registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e(TAG, ".onReceive: "+intent);
                    sLockAppIfNecessary = true;
                }
            }, intentFilter);
		
		// With readAgain true the defaults from the settings XML are applied on every start
		// without overwriting keys already set, before the reads below depend on them.
		PreferenceManager.setDefaultValues(this, R.xml.settings, true);
		sLockAppIfNecessary = SettingsActivity.getPasswordRequired(getApplicationContext());
		sIsCloudSyncEnabled = SettingsActivity.getCloudSyncEnabled(getApplicationContext());
		SettingsActivity.setNoteEditID(getApplicationContext(), "");
		Utilities.mapSdStorageCardsToDrives();
        sDeviceUniqueId = Utilities.getUUIDForDevice(this);
        SettingsActivity.setShowDayLeft(this, true);
		
		 //block code for setting up the ssl context; its trust and host checks are the platform's own.
		try {
			// "SSL" is requested first and "TLS" only if that algorithm is unavailable.
			String ALGORITHM = "SSL";
			SSLContext sc = null;
			try {
				sc = SSLContext.getInstance(ALGORITHM);
			} 
			catch (NoSuchAlgorithmException e) 
			{
				try {
					sc = SSLContext.getInstance("TLS");
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
			}
			// If the MSTrustManager constructor throws a GeneralSecurityException, the outer catch
			// skips both default installs below and the platform defaults stay in place.
			sc.init(null, new TrustManager[] {new MSTrustManager()}, new SecureRandom());
			SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
			// These static defaults apply to HttpsURLConnection instances created afterwards
			// anywhere in the process.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
			// The verifier is constructed before the setter runs, so its mDefault captures the
			// previous default rather than itself and never delegates to itself.
			HttpsURLConnection.setDefaultHostnameVerifier(new MSHostnameVerifier());
		} 
		catch (GeneralSecurityException e) 
		{
			e.printStackTrace();
		}
    }
    // This method is for use in emulated process environments,
	// it will never be called on a production Android device
    @Override
    public void onTerminate(){
    	super.onTerminate();
    	// Guarded because the database exists only after getsCouchdb has been called.
    	if (sCouchdb != null){
    		sCouchdb.Stop();
    	}
    }	
    public static boolean isPasswordLockRequired(Context c) {
        if (Config.D) Log.d(TAG, ".isPasswordLockRequired sLockAppIfNecessary=" + sLockAppIfNecessary);
		// Both the armed flag and the current preference are needed: a screen-off arms the flag,
		// but if the user has since turned the password off this returns false.
		if(sLockAppIfNecessary && SettingsActivity.getPasswordRequired(c))
			return true;
		return false;
    }
	
	public static boolean isCloudSyncEnabled(Context c) {
        if (Config.D) Log.d(TAG, ".isCloudSyncEnabled sIsCloudSyncEnabled=" + sIsCloudSyncEnabled);
        return SettingsActivity.getCloudSyncEnabled(c);
    }
    
    public static boolean IsSplashScreenShowing(){
    	return sIsSplashScreenShowing;
    }
    
    public static boolean IsProgressDlgShowing(){
    	return sIsProgressDlgShowing;
    }
    
    public static void checkDaysLeft(Context c){
    	int daysleft = SettingsActivity.getDayLeft(c);
    	// -1 is skipped; any other value below 10 shows the alert, e.g. 5 days left launches
    	// ModalAlertActivity with the warning, while 10 or more shows nothing.
    	if((daysleft != -1) && (daysleft < 10)){
			Intent alertIntent = new Intent(c, ModalAlertActivity.class);
			 String dialogBody;
			 // With sMarket fixed at "goobn" in this class, the in-app-purchase wording is the one
			 // picked.
			 if(getMarket().equalsIgnoreCase("goobn") || getMarket().equalsIgnoreCase("amazon"))
				  dialogBody = c.getResources().getString(R.string.days_left_warning_iap, daysleft);
			  else
				  dialogBody = c.getResources().getString(R.string.days_left_warning, daysleft);
			alertIntent.putExtra("alertAction", "subscriptionExpiring");
			alertIntent.putExtra("message", dialogBody);
			c.startActivity(alertIntent);
    	}
    }
    
    public class MSHostnameVerifier implements HostnameVerifier
	{
		/**
		 * Captured when the verifier is constructed, which onCreate does before replacing the
		 * default.
		 */
		private final HostnameVerifier mDefault = HttpsURLConnection.getDefaultHostnameVerifier();

		@Override
		public boolean verify(String hostname, SSLSession session) 
		{
			return mDefault.verify(hostname, session);
		}
    	
    }
    
    public class MSTrustManager implements X509TrustManager
	{
		private final X509TrustManager mDefault;

		public MSTrustManager() throws GeneralSecurityException
		{
			// Initialising with a null KeyStore loads the system default trusted certificates; the
			// first manager returned is cast to X509TrustManager and used for every check.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			mDefault = (X509TrustManager) tmf.getTrustManagers()[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			mDefault.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			mDefault.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() 
		{
			return mDefault.getAcceptedIssuers();
		}	
    }
    
    public static void showSplashScreen(Context c){
    	try{
	    	// The showing flag is set only after show returns, so a failed show leaves it false
	    	// and the exception is swallowed.
	    	splashDialog = new SplashScreenDialog(c);
	    	splashDialog.show();		            
	    	sIsSplashScreenShowing = true;
    	}catch(Exception ex){
    	}
    }
    
    public static void removeSplashScreen(){
    	if(splashDialog != null){
    		splashDialog.dismiss();
    		// Nulling the reference makes a repeated remove a no-op and lets the next show start
    		// fresh.
    		splashDialog = null;
    		sIsSplashScreenShowing = false;
    	}
    }
    
    public static void showProgressDialog(Context c, String DlgMessage){
    	try{
    		// Non-cancelable, so the spinner stays up until removeProgressDialog dismisses it.
    		sProgressDialog = new ProgressDialog(c);
			sProgressDialog.setIndeterminate(true);
			sProgressDialog.setCancelable(false);
            sProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            sProgressDialog.setMessage(DlgMessage);
	    	sProgressDialog.show();
	    	sIsProgressDlgShowing = true;
    	}catch(Exception ex){
    		if(ex.getMessage() != null)
    			Log.e(TAG, ex.getMessage());
    	}
    }
    
    public static void removeProgressDialog(){
    	try{
	    	// The reference and flag are cleared together so IsProgressDlgShowing stays in step
	    	// with the dialog.
	    	if(sProgressDialog != null){	    		
	    		sProgressDialog.dismiss();
	    		sProgressDialog = null;
	    		sIsProgressDlgShowing = false;
	    	}
    	}catch(Exception ex){
    		if(ex.getMessage() != null)
    			Log.e(TAG, ex.getMessage());
    	}
    }
    
    public static void updateSplashScreen(String msg){
    	// Ignored when no splash is showing, so callers need not check first.
    	if(splashDialog != null)
    		splashDialog.UpdateProgressMessage(msg);
    }

	public static void resetPasswordLockRequired() {
        if (Config.D) Log.d(TAG, ".resetPasswordLockRequired");
		sLockAppIfNecessary = false;
	}
	
	public static void setExitApp(boolean eVal)
	{
		sExitApp = eVal;
	}
	
	public static boolean isExitAppSet()
	{
		return sExitApp;
	}
    
    public static void fireOtherAppsIntent(Context c){
    	Intent intent = null;
		// The link depends on the market tag and, for "goobn", on the device check; an
		// unrecognised tag gets the same search link as the non-device branch.
		if (getMarket().equalsIgnoreCase("goobn")) {
			if(Utilities.isNookDevice())
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bn.com"));
			else
				intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:\"Acme Apps LLC\""));
		}
		else if(getMarket().equalsIgnoreCase("amazon")){
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.lorririo.fliqnotes&showAll=1"));
		}
		else {
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:\"Acme Apps LLC\""));
		}
		// If no installed app can handle the link, the in-app OtherAppsActivity is opened instead.
		try {
			c.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			intent = new Intent(c, OtherAppsActivity.class);
			c.startActivity(intent);
		}
    }
    
        
    public static void DisplayCloudServicesFeature(BaseActivity c) {
    	// Any failure, such as the package lookup throwing, is swallowed and nothing is shown.
    	try{
    		PackageInfo packageInfo  = c.getPackageManager().getPackageInfo("com.lorririo.fliqnotes", 0);
    		int curVersionCode = packageInfo.versionCode;
    		int savedVersionCode = SettingsActivity.getAppVersion(c);
    		
    		// The version is saved before the screen is shown, so each new version code shows it
    		// at most once: saved 12, current 13, sync off saves 13 and shows; the next call sees
    		// 13 equal 13. With sync on, nothing is saved.
    		if(curVersionCode != savedVersionCode && !isCloudSyncEnabled(c)){
    			SettingsActivity.setAppVersion(c, curVersionCode);
    			UIUtils.displayCloudSyncInitScreen(c);
    		}
       	}catch (Exception e) {
		}
    }
    public static void setCouchdbContext(Context c){
    	// Only updates an existing database; it never creates one.
    	if (sCouchdb != null){
    		sCouchdb.setContext(c);
    	}
    }
    

   
    public static CouchDatabase getsCouchdb(Context c) {
    	// The context from the first call is the one passed to the constructor; later calls ignore
    	// their argument.
    	if (sCouchdb== null){
    		sCouchdb= new CouchDatabase(c);
    	}
    	return sCouchdb;
    }
    
    public static void deleteCouch(){
    	if (sCouchdb != null){
    		sCouchdb.Stop();
    	}
    	// Cleared even when already null, so the next getsCouchdb builds a new instance.
    	sCouchdb = null;
    }
    
    public static boolean pushDataToCouch() {
        return sPushDataToCouch;
    }
    
    public static void setPushDataToCouch(boolean bPushToCouch) {
        sPushDataToCouch = bPushToCouch;
    }

    // Lame little tagging mechanism for the Marketplace Build
    public static String getMarket() {
        // Fixed at "goobn" here; checkDaysLeft and fireOtherAppsIntent branch on it.
        return sMarket;
    }
}
