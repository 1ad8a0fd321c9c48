/*
 * Groups static helpers for storage paths, server endpoint lookup, subscription checks, password
 * encryption and small UI and file tasks. mapSdStorageCardsToDrives fills the shared
 * primaryStoragePath field, which getPrimaryFileSystemPath, showLocalBackupRestore and the file
 * fallback in getUUIDForDevice read, so it must run before them. getServerURL turns a request type
 * into a URL built from resource strings, which servconfig.json can override; getServerGMTTime
 * fetches the "gettime" URL, and checkEntitlement uses that time to judge expiry and records the
 * outcome through SettingsActivity. encryptPWD and decryptPWD derive the same AES key from one
 * fixed seed, so text encrypted by one decrypts with the other.
 */
package com.lorririo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.fliqnotes.ui.WhatsNewActivity;
import com.lorririo.test.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class Utilities 
{
	private static final String TAG = "Utilities";
    /**
     * Each alpha constant puts its level in the top byte of an ARGB int: 255 << 24 is 0xFF000000,
     * and 180 and 150 shift to 0xB4000000 and 0x96000000, which are negative as ints but still OR
     * in correctly.
     */
    private static final int HIGH_ALPHA = 255 << 24;
    private static final int MED_ALPHA = 180 << 24;
    private static final int LOW_ALPHA = 150 << 24;
	
	/**
	 * Stays null until mapSdStorageCardsToDrives assigns it; every reader of
	 * getPrimaryFileSystemPath depends on that call having run.
	 */
	private static String primaryStoragePath = null;

	/**
	 * setCornerRadii takes x,y pairs for top-left, top-right, bottom-right and bottom-left, so the
	 * left corners stay square and the right corners get radius 5.
	 */
	private static final float[] CORNERS = new float[] {0, 0, 5, 5, 5, 5, 0, 0};
	
	/**
	 * Keeps only the RGB bytes, e.g. 0x80123456 & 0x00ffffff gives 0x00123456, so a new alpha can
	 * be ORed in.
	 */
	private static final int CLEAR_ALPHA_MASK = 0x00ffffff;
	/**
	 * Sets primaryStoragePath, then writes a marker file holding the volume path into the first
	 * candidate volume that exists. An IOException on one volume is logged and the loop tries the
	 * next; if none exist, no marker is written.
	 */
	public static void mapSdStorageCardsToDrives()
	{
		if (Config.V) Log.v(TAG, ".mapSdStorageCardsToDrives");
		
        if ( android.os.Build.DEVICE.equals("zoom2") ) 
        {
        	primaryStoragePath = "/media";
		} 
        else
        {
        	primaryStoragePath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        
        if (Config.V) Log.v(TAG, "primaryStoragePath=" + primaryStoragePath);
		
		// Order matters: the first existing entry wins and the method returns after writing to it.
		String[] knownExternalStorageVolumes = 
        { 
				android.os.Environment.getExternalStorageDirectory().getPath() + "/sd", 
				android.os.Environment.getExternalStorageDirectory().getPath() + "/external_sd", 
				"/mnt/sdcard-ext"

		};
		
        //loop thru the path list, we're done when we find the first one that exists
		for (String vol : knownExternalStorageVolumes)
		{
			try
			{
				File volume = new File(vol);
				
				if (volume.exists())
				{
					 //got to here?  we have external mounted sd card
				    //write to storage
					if (Config.V) Log.v(TAG, ".writeExternalSdCardMarker writing to " + vol);
					File nomedia = new File(volume, "LorriRio/filesystem");
					if (!nomedia.exists())
					{
						// The mkdirs result is not checked; if the folders can't be made, the
						// FileWriter below throws IOException and the loop moves to the next
						// volume.
						nomedia.mkdirs();
					}
					File extramarker = new File(nomedia, "extrastoragecard");
					if (extramarker.exists())
					{
						extramarker.delete();
					}
					FileWriter fileWriter = new FileWriter(extramarker);
					fileWriter.write(vol, 0, vol.length());
					fileWriter.close();

		            if (Config.D) Log.d(TAG, ".writeExternalSdCardMarker wrote external marker to: " + vol);
					// Returning here keeps the marker on a single volume even when several
					// candidates exist.
					return;
				}
				else
				{
					if (Config.D) Log.d(TAG, ".writeExternalSdCardMarker doesn't exist: " + vol);
				}
			}
			catch (IOException e)
			{
				Log.w(TAG, "unable to write SD marker file to " + vol + ": " + e.getMessage());
			}
		} //end loop thru paths
		
	}

    public static String getServerURL(Context contex, String type) {
    	String serverURL = "";
    	
        if (Config.D) Log.d(TAG, "getServerURL - type: " + type);
    	
    	try {
    		// get info for server from resource strings
    		if (type.equalsIgnoreCase("login")) {
    			serverURL = contex.getString(R.string.host, 
    					     "https://", contex.getString(R.string.uri_login));
    			
    		}else if (type.equalsIgnoreCase("create")){
    			serverURL = contex.getString(R.string.host, 
   					     "https://", contex.getString(R.string.uri_create));
    			
    		}else if (type.equalsIgnoreCase("gettime")){
    			
    			serverURL = contex.getString(R.string.host, 
  					     "https://", contex.getString(R.string.uri_gmt_time));
    			
    		}else if (type.equalsIgnoreCase("about")){
    			
    			serverURL = "https://notes.vendor.example";
    			
    		}else if (type.equalsIgnoreCase("resetpwd")){
    			
    			serverURL = "https://notes.vendor.example/reset_password";
    			
    		}else if (type.equalsIgnoreCase("refeshtoken")){
    			
    			serverURL = contex.getString(R.string.host, 
  					     "https://", contex.getString(R.string.uri_refresh_token));
    			
    		}else if (type.equalsIgnoreCase("useraccess")){
    			
    			serverURL = contex.getString(R.string.host, 
  					     "https://", contex.getString(R.string.uri_user_access));
    			
    		}else if (type.equalsIgnoreCase("register")){
    			serverURL = "https://notes.vendor.example/register";
    		}
    		else if (type.equalsIgnoreCase("account")){
    			serverURL = "https://notes.vendor.example/account";
    		}
            else if (type.equalsIgnoreCase("setentitlement")){
        			
        			serverURL = contex.getString(R.string.host, 
      					     "https://", contex.getString(R.string.uri_set_entitlement));
        			
        		}
    		else {
    			if (Config.D) Log.d(TAG, "serverURL: " + serverURL);
    			
    			return serverURL;
    			
    		}
    		
    		// overwrite with external server info if the app's own files folder holds the file
			File servConfigFile = new File(contex.getFilesDir(), "servconfig.json");
			// A missing file throws FileNotFoundException here, caught by the catch-all below, so
			// the resource default is returned.
			FileInputStream fileInput = new FileInputStream(servConfigFile);
			BufferedReader myReader = new BufferedReader(new InputStreamReader(fileInput));
			String buffer = "", dataRow="";
        	
			// readLine drops line breaks, so the rows are joined into one string before parsing.
			while ((dataRow = myReader.readLine()) != null) {
				buffer += dataRow;
			}
			myReader.close();

			JSONObject jobj = new JSONObject(buffer);
			// getBoolean, getString and getInt throw JSONException when a key is absent, which
			// abandons the override.
			boolean isSSL = jobj.getBoolean("ssl");  
			String host = jobj.getString("host");
			int port = jobj.getInt("port");
	              	
			// Types without a branch below (such as "useraccess" or "register") keep uri empty, so
			// their overridden URL is only scheme, host and optional port.
			String uri = "";
    		if (type.equalsIgnoreCase("login")) {
    			uri = jobj.getString("uri_login");
    			
    		}else if (type.equalsIgnoreCase("create")){
    			uri = jobj.getString("uri_create");
    			
    		}else if (type.equalsIgnoreCase("gettime")){
    			uri = jobj.getString("uri_gmt_time");

    		}else if (type.equalsIgnoreCase("about")){
    			uri = jobj.getString("uri_about");

    		}else if (type.equalsIgnoreCase("resetpwd")){
    			uri = jobj.getString("uri_reset_pwd");
    		}

    		String header;
    		if (isSSL) { header = "https://";} else { header = "http://";}
              	
    		if(port>0){
           		serverURL = header + host + ":" + String.valueOf(port) + uri;
    		} else {
    			serverURL = header + host + uri;
    		}
			
    	} catch(Exception e){ 
    		
    	}

        if (Config.D) Log.d(TAG, "serverURL: " + serverURL);
        
    	return serverURL;
    }

    /**
     * True only when an active network exists and reports connected; a null active network gives
     * false.
     */
    public static boolean isNetworkAvailable(Context context) {
    	
        boolean bRetVal = false;
    	      
    	ConnectivityManager cm =
    	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	     
    	NetworkInfo ni = cm.getActiveNetworkInfo();  
    	if (ni != null) {
            if(ni.isConnected()) {
            	bRetVal = true;
            }
        }
    	
    	return bRetVal;
    }
    
    /**
     * Both encrypt and decrypt pass the same "AES" transformation, so they share the provider's
     * default mode and padding; the key size follows the length of raw (16 bytes from the
     * generators below).
     */
    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }


    // private pwd -> encrypted pwd
    public static String encryptPWD(String clearPWD){
    	// getBytes uses the default charset, matching new String in decryptPWD on the same device.
    	byte[] b = clearPWD.getBytes();
     	String userPIN = "PLACEHOLDER_KEY_SEED";
    	byte[] keyStart = userPIN.getBytes();
    	String retVal = "";
    	
      	try {
      		KeyGenerator kgen = KeyGenerator.getInstance("AES");
      		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
      		// The seed is set before KeyGenerator draws any bytes; decryptPWD repeats the same
      		// seed and steps in the same order so that both generate the same 128-bit key.
      		sr.setSeed(keyStart);
      		kgen.init(128, sr);
      		SecretKey skey = kgen.generateKey();
      		byte[] key = skey.getEncoded();
      		try {
      			byte[] encryptedData = Utilities.encrypt(key, b); 
      			// DEFAULT flags add line breaks, which Base64.decode in decryptPWD accepts.
      			retVal = android.util.Base64.encodeToString(encryptedData, android.util.Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }

      	} catch (NoSuchAlgorithmException e) {
      		e.printStackTrace();
      	}
    	
      	return retVal;
    }
    
    // encrypted pwd -> private pwd
    public static String decryptPWD(String encryptedPWD){
    	byte[] b = encryptedPWD.getBytes();
     	String userPIN = "PLACEHOLDER_KEY_SEED";
    	byte[] keyStart = userPIN.getBytes();
    	String retVal = "";

    	try {
      		KeyGenerator kgen = KeyGenerator.getInstance("AES");
      		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
      		sr.setSeed(keyStart);
      		kgen.init(128, sr);
      		SecretKey skey = kgen.generateKey();
      		byte[] key = skey.getEncoded();
      		try {
      			byte[] b2 = android.util.Base64.decode(b, android.util.Base64.DEFAULT);
      			byte[] decryptedData = Utilities.decrypt(key, b2); 
      			retVal = new String(decryptedData);
            } catch (Exception e) {
                e.printStackTrace();
            }

      	} catch (NoSuchAlgorithmException e) {
      		e.printStackTrace();
      	}

    	return retVal;
    }

    //color chip gradient, alpha fading from left to right
    public static Drawable getColorChip(int color) {

        int startColor = HIGH_ALPHA | (CLEAR_ALPHA_MASK & color);
        int centerColor = MED_ALPHA | (CLEAR_ALPHA_MASK & color);
        int endColor = LOW_ALPHA | (CLEAR_ALPHA_MASK & color);

        final int[] colors;
  
        colors = new int[] { startColor, centerColor, endColor };

        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);
        drawable.setCornerRadii(CORNERS);

        return drawable;
    }

    public static void showWhatsNew(final Context context) 
    {
    	// Build.VERSION.SDK is the API level as a string, so it is parsed before comparing with
    	// ECLAIR; below that level nothing happens.
    	if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) 
    	{
        	// Compares the build number stored through SettingsActivity with the installed
        	// versionCode.
        	int prevBuild = SettingsActivity.getBuildNumber(context);
        	int currBuild = 0;

        	try
        	{
	        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        	// If the package lookup fails, currBuild stays 0 and the screen is not shown.
	        	currBuild = packageInfo.versionCode;
        	}
        	catch(PackageManager.NameNotFoundException e)
        	{
        	}

	        // Storing the new build before starting the activity limits the screen to once per
	        // upgrade; an equal or older build shows nothing.
	        if (prevBuild < currBuild) 
	        {
	        	SettingsActivity.setBuildNumber(context, currBuild);
	        	
	        	Intent showWhatsNew = new Intent(context, WhatsNewActivity.class);
	        	context.startActivity(showWhatsNew);
	        }
    	}    	
    }
	
	/**
	 * Copies the whole source from position 0 via FileChannel.transferTo; the nested finally
	 * closes the target channel even if closing the source throws, and that exception still
	 * propagates.
	 */
	public static void copyFile(FileInputStream from, FileOutputStream to) throws IOException
    {
    	FileChannel fromChannel = null; 
		FileChannel toChannel = null;
		
        try
        {
            fromChannel = from.getChannel();
            toChannel = to.getChannel();
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } 
        finally
        {
            try
            {
               if (fromChannel != null) fromChannel.close();
            }
            finally
            {            	
               if (toChannel != null) 
               {
            	   toChannel.close();
               }
            }
        }      
    }
    
	/**
	 * Chooses the root the same way as mapSdStorageCardsToDrives but without reading
	 * primaryStoragePath, makes LorriRio/backup if needed and returns the notes.sqlite path there
	 * without creating the file.
	 */
	public static File getBackupFile() throws IOException
	{
        String rootPath = null;
        
        if ( android.os.Build.DEVICE.equals("zoom2") ) 
        {
        	rootPath = "/media";
		} 
        else
        {
        	rootPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        
        File nomedia;
    	File nomediaRoot = new File(rootPath);
    	nomedia = new File(nomediaRoot, "LorriRio/backup");
    	if (!nomedia.exists())
    		nomedia.mkdirs();
    	
    	return new File(nomedia, "notes.sqlite");
	}

	/**
	 * Fetches JSON from the "gettime" URL, in the background or directly as the flag selects, and
	 * parses its "gmt_date_string" into epoch milliseconds. Any failure is logged and yields 0,
	 * which callers such as checkEntitlement treat as "no server time".
	 */
	public static long getServerGMTTime(Context context, boolean bRunInBackground)
	{
		if (Config.V) Log.v(TAG, ".getServerGMTTime");
        try
	    {
	        HTTPClient hClient = new HTTPClient();
	        String result;
	        JSONObject jobj;
	        
		    if (bRunInBackground)
		    {
	            result = hClient.urlGetRunInBackground(Utilities.getServerURL(context, "gettime"));
		        
		    }
		    else
			{
	            result = hClient.urlGet(Utilities.getServerURL(context, "gettime"));
			}

            jobj = new JSONObject(result);
            // Locale.US makes the English day and month names parse on any device locale; "yy"
            // accepts a two-digit year.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss +0000", Locale.US);
            Date date = formatter.parse(jobj.getString("gmt_date_string"));
            
            if (Config.D) Log.d(TAG, ".the server date is " + date);
            return date.getTime();
	    }
        catch (Exception e)
        {
            if (e.getMessage() != null)
			{
            	Log.e(TAG, e.getMessage());
			}   
        }
        
		return 0;
        
	}

	/**
	 * True when "markspacelocalbackup" exists under the primary path, so mapSdStorageCardsToDrives
	 * must have run first.
	 */
	public static boolean showLocalBackupRestore(Context context)
    {
    	boolean bRetVal = false;
    	
		String baseFileSystemPath = Utilities.getPrimaryFileSystemPath();
		
		File localbackup = new File (baseFileSystemPath, "markspacelocalbackup");
		
		try
		{
			if ( localbackup != null && localbackup.exists() )
			{
	    		bRetVal = true;
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return bRetVal;
    }

	/**
	 * Tries three sources in order: the telephony device id, then Settings.Secure.ANDROID_ID, then
	 * a UUID file under the primary path. The file is created once with a random UUID and read
	 * back on each call, so the value persists while the file does. A SecurityException in the
	 * file step returns null; an IOException leaves the result null too.
	 */
	public static String getUUIDForDevice(Context context)
    {
    	String returnString= null;
    	{
    		// getSystemService can return null where telephony is absent, hence the null check.
    		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	if (tm != null)
	    	{
	    		returnString = tm.getDeviceId();
	    		if (returnString != null)
	    		{
	    			return returnString;
	    		}
	    	}
	    	
	    	returnString = Settings.Secure.getString(context.getContentResolver(), 
	                Settings.Secure.ANDROID_ID); 
	    	
	    	// The UUID file is only used when ANDROID_ID is null.
	    	if (returnString == null)
	    	{
	    		//If the user wipes their SD Card, a different UUID will be generated
				String baseFileSystemPath = Utilities.getPrimaryFileSystemPath();

				File guidFile = new File (baseFileSystemPath, ".MissingSyncUuid");
				
	    		try
				{
					if (guidFile != null && !guidFile.exists())
					{
						guidFile.createNewFile();
						
						UUID theUUID = UUID.randomUUID();
						
				    	String theUUIDString = theUUID.toString();
						FileWriter fileWriter = new FileWriter(guidFile);
						fileWriter.write(theUUIDString, 0, theUUIDString.length());
						fileWriter.close();
					}
					
					if (guidFile != null && guidFile.exists())
					{
						// The buffer matches the file length, and one read fills it, since the
						// file holds only the short UUID text.
						byte[] buffer = new byte[(int) guidFile.length()];
						FileInputStream guidInput = new FileInputStream(guidFile);
						guidInput.read(buffer);
						
						returnString = new String(buffer);
						
						guidInput.close();
					}
				}
	    		catch (IOException e)
	    		{
	    			e.printStackTrace();
	    		}
	    		catch(SecurityException e)
				{
					e.printStackTrace();
					returnString = null;
				}
				
	    	}
    	}
    	
    	return returnString;
    }
	
	/**
	 * Gets the string that points to the directory at the root of the 
	 * primary user-visible filespace.  This may not be the actual root filesystem.
	 * <p>
	 * Use for storing regular files which should be user visible.
	 * @return file system path to the root of the primary user-visible filespace
	 */
	public static String getPrimaryFileSystemPath()
	{
		// Returns whatever mapSdStorageCardsToDrives last set, or null before it runs.
		return primaryStoragePath;
	}
	/**
	 * Either Build.BRAND or the Java system property matching the literal case-insensitively is
	 * enough; null values simply don't match.
	 */
	public static boolean isNookDevice()
    {
    	String manufacturer = System.getProperty( "ro.nook.manufacturer" );
	    String brand = android.os.Build.BRAND;

    	if ( (brand != null && brand.equalsIgnoreCase("nook")) ||
    		 (manufacturer != null && manufacturer.equalsIgnoreCase("nook")))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Returns 0 when a "notes" entitlement is still valid (storing whole days left), 1 when it has
     * expired, and 2 otherwise: empty input, no "entitlements" text, no matching entry, empty
     * expiry or any exception. The result is always stored through setSubscriptionStatus before
     * returning.
     */
    public static int checkEntitlement(Context context, String input)
   	{
   	    int nRet = 2;
   	    
    	try
    	{
    	    // A plain text check rejects input without "entitlements" before any JSON parsing.
    	    if (input == null|| input.equalsIgnoreCase("") ||
    	        !input.contains("entitlements"))
   	        {
   	        }
   	        
    	    else 
    	    {
   	    	   ObjectMapper mapper = new ObjectMapper(); 
   	   	     
   		    	JsonFactory factory = mapper.getJsonFactory(); 
   		    	JsonParser jp =factory.createJsonParser(input);
   		    	  
   		    	JsonNode jobj = mapper.readTree(jp);
   		    	JsonNode entitlements = jobj.get("entitlements");
   		    	  
   		    	if (entitlements != null && entitlements.isArray())
   		    	{
   		    		Iterator<JsonNode> jn = entitlements.getElements();
   		    		while (jn.hasNext())
   		    		{
   		    			JsonNode en = jn.next();
   		    			if (en.has("entitlement") && en.has("expires"))
   		    			{
   		    				// getTextValue gives null for non-text nodes, so a non-string
   		    				// entitlement is skipped.
   		    				String sEntitlement = en.get("entitlement").getTextValue();
   		    			
   		    				if (sEntitlement != null && sEntitlement.equalsIgnoreCase("notes"))
   		    				{
   		    					String sExpires = en.get("expires").getTextValue();
   		    				
   		    					if (sExpires != null && !sExpires.equalsIgnoreCase(""))
   		    					{
	    // Fetches server time in the foreground; a 0 result falls back to the device clock.
	    long serverTime = Utilities.getServerGMTTime(context, false);
	    if (serverTime == 0)
	    {
	    	//defaults to local system time
	    	serverTime = System.currentTimeMillis();
	    }
	    
	    // The expiry is read in the device's default time zone; a ParseException reaches the outer
	    // catch and leaves nRet at 2.
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      
	    Date date = formatter.parse(sExpires);
	   
	    long accountExpireTime = date.getTime();
	    // Strictly greater: an expiry equal to the current time counts as expired.
	    if (accountExpireTime > serverTime)
	    {
		    long diff = accountExpireTime - serverTime;
		    // Integer division truncates: 2.5 days is 216,000,000 ms, and 216000000 / 86400000
		    // gives 2.
		    int daysLeft = (int)(diff/(1000*60*60*24));
		    
			SettingsActivity.setDayLeft(context, daysLeft);
		    nRet = 0;
	    }
	    
	    else
	    {
		    nRet = 1;
	    }

   		    					}
   		    					// Stops at the first "notes" entry with both keys, even when its
   		    					// expiry is empty and nRet stays 2.
   		    					break;
   		    				}
   		    			}
   		    		}
   		    	}
    	    }
   }
   catch (Exception e)
   {
	    e.printStackTrace();
   }

   SettingsActivity.setSubscriptionStatus(context, nRet);
   
   return nRet;
}

}
