/*
 * Sends blocking HTTP GET and POST requests and returns either the response body as text or an
 * error string, most of which start with "ERROR:". Each public method first stores its URL, and
 * for POST its body, in the instance fields murl and mPostData; the request code writes the
 * outcome to mResult, and the method returns that field. The background variants run the same
 * request in an anonymous AsyncTask that reads and writes those fields, while the calling thread
 * waits up to 120 seconds in get(). Because the fields are shared, concurrent calls on one
 * instance overwrite each other's URL and result. convertStreamToString turns every response or
 * error stream into text.
 */
package com.lorririo.util;

import android.os.AsyncTask;
import android.util.Log;

import com.lorririo.test.Config;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class HTTPClient {
	public static final String TAG = "HTTPClient";
	
	/**
	 * Connect timeout in milliseconds: 240000 ms is 240 seconds (4 minutes). It limits only
	 * connection setup, since no read timeout is set.
	 */
	public static final int UNITY_HTTP_TIMEOUT = 240000;
	public static final String SERVERURL = "http://notes.example/mobileservice/";                 
	private String murl = "";
	/**
	 * Holds the outcome of the latest request; every public method returns it, and the background
	 * task writes it from its worker thread.
	 */
	private String mResult = "";
	private String mPostData = ""; 


/**
 * Reads the stream line by line through an 8192-char buffer using the platform default charset and
 * appends "\n" after each line, so "a\r\nb" becomes "a\nb\n" and an empty stream gives "". If
 * reading or closing fails, it returns a fixed error string instead of partial text.
 */
private static String convertStreamToString(InputStream is) {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "ERROR: Failed to read all bytes in command";
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A return inside finally replaces the try's result, so if closing fails, text
				// already read is discarded.
				return "ERROR: Failed to read all bytes in command";
			}
		}

		return sb.toString();
	}

    private static String convertBytesToString(byte[] byteBuffer, int offset, int lenght) {
    	return new String(byteBuffer, offset, lenght);
    }
    
    /**
     * Copies lenghth bytes starting at offset into a new buffer and leaves the position at
     * lenghth, so a reader must call flip() before reading the bytes back.
     */
    private static ByteBuffer convertBytesToByteBuffer(byte[] byteBuffer, int offset, int lenghth) {
    	ByteBuffer localBlob = ByteBuffer.allocate(lenghth);
    	localBlob.put(byteBuffer,offset, lenghth); 
    	return localBlob;
    }
	
    /**
     * Runs on the calling thread. A non-200 status replaces any body already read with "ERROR:
     * communication failure".
     */
    public String urlGet(String url) {
    
		if(Config.V)Log.e(TAG, ".wifiGet url: " + url);
				
		murl =  url;
		
		try {
			// Disables HTTP keep-alive for the whole process through a system property, so each
			// request opens a new connection.
			System.setProperty("http.keepAlive", "false");
			URL mURL = new URL(murl);
			HttpURLConnection conn = (HttpURLConnection) 	mURL.openConnection();
			conn.setRequestMethod("GET");
			// since we are only reading from the connection
			conn.setDoInput(true);
			// but not writing to it
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setConnectTimeout(UNITY_HTTP_TIMEOUT);
			conn.connect();
			// HttpURLConnection throws an IOException here for status codes of 400 and above, so
			// those responses end in the IOException handler rather than in the status check
			// below.
			InputStream in = conn.getInputStream();
			if( in == null ){
				mResult = "ERROR: Network connection terminated";
			} else {
				mResult = convertStreamToString(conn.getInputStream());
			}
			// The status is checked after the body is read, so a non-200 success code such as 201
			// also discards the body and yields the error string.
			if( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				Log.e(TAG, "wifiGet HTTP failed: " + Integer.toString( conn.getResponseCode() ) + " " + conn.getResponseMessage());
				mResult = "ERROR: communication failure";
			}
			if( conn != null )
				conn.disconnect();
		} catch (IOException e) {
			Log.e(TAG, "wifiGet failed: " + e.getMessage());
			e.printStackTrace();
			mResult = "ERROR: I/O exception "+e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			mResult = "ERROR:"+e.getMessage();
		}

        return mResult;
	}
    /**
     * Does the same as urlGet, but on an AsyncTask worker thread. If get() times out after 120 s
     * or is interrupted, mResult becomes "ERROR: exception ..." and the method returns, while the
     * task keeps running and can still overwrite mResult later.
     */
    public String urlGetRunInBackground( String url ) {
    	if(Config.V)Log.e(TAG, ".wifiGet url: " + url);
		
		murl = url;
        try {
    		
        	// The anonymous task captures this HTTPClient, so it takes murl and leaves the body in
        	// mResult; its Boolean result only reports whether an exception was thrown.
        	AsyncTask<Void, Void, Boolean> aTask = new AsyncTask<Void, Void, Boolean>() {
			
        		@Override
				protected Boolean doInBackground(Void... params) {
					try {
					
						System.setProperty("http.keepAlive", "false");
						URL mURL = new URL(murl);
						HttpURLConnection conn = (HttpURLConnection) 	mURL.openConnection();
						conn.setRequestMethod("GET");
						// since we are only reading from the connection
						conn.setDoInput(true);
						// but not writing to it
						conn.setDoOutput(false);
						conn.setUseCaches(false);
						conn.setConnectTimeout(UNITY_HTTP_TIMEOUT);
						conn.connect();
						InputStream in = conn.getInputStream();
						if( in == null ){
							mResult = "ERROR: Network connection terminated";
						} else {
							mResult = convertStreamToString(conn.getInputStream());
						}
						if( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
							Log.e(TAG, "wifiGet HTTP failed: " + Integer.toString( conn.getResponseCode() ) + " " + conn.getResponseMessage());
							mResult = "ERROR: communication failure";
						}
						if( conn != null )
							conn.disconnect();
						// Returns true even for a non-200 status; in that case mResult already
						// holds the error text.
						return true;
					} catch (IOException e) {
						Log.e(TAG, "wifiGet failed: " + e.getMessage());
						e.printStackTrace();
						mResult = "ERROR: I/O exception "+e.getMessage();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
						mResult = "ERROR:"+e.getMessage();
					}
					
					return false;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					// AsyncTask calls this on the UI thread after doInBackground. On false it
					// replaces the stored message with "error".
					if(Config.D) Log.d(TAG, ".onPostExecute - result=" + result);
					if (!result) {
						mResult = "error";
					}
				}

				
			};

			aTask.execute();
			// wait for the task to complete
			aTask.get(120L, TimeUnit.SECONDS);
		
        } catch (Exception e) {
        	Log.e(TAG, "wifiGet failed: " + e.getClass() + " " + e.getMessage());
        	e.printStackTrace();
        	mResult = "ERROR: exception "+e.getMessage();
		}
				
		return mResult;
    }
	/**
	 * Posts postData as UTF-8 text/plain. On a non-200 status it returns the server's error body
	 * if one exists, otherwise "ERROR: communication failure". It clears mResult first, unlike
	 * urlGet.
	 */
	public String urlPost(String url, String postData) {
		if(Config.V)Log.v(TAG, ".wifiPost " + url);

		mPostData = postData;
		mResult = "";
		murl = url;
		 
		try {
			// The body is encoded before connecting so its byte length is known for Content-Length
			// and streaming mode; "é" counts as 2 bytes, not 1 char.
			byte[] postBytes = mPostData.getBytes("UTF-8");
			
			System.setProperty("http.keepAlive", "false");
			URL mURL = new URL(murl);
            HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(UNITY_HTTP_TIMEOUT);
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setRequestProperty("Content-Length", Integer.toString(postBytes.length) );
            // Fixed-length streaming sends the body without buffering it, and writing any number
            // of bytes other than postBytes.length fails with an IOException.
            conn.setFixedLengthStreamingMode(postBytes.length);

            conn.connect();
            
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postBytes,0,postBytes.length);
            wr.flush();
            wr.close();
            // getResponseCode blocks until the server answers the request that the closed output
            // stream completed.
            if( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
            	Log.e(TAG, "wifiPost HTTP failed: " + Integer.toString( conn.getResponseCode() ) + " " + conn.getResponseMessage());
            	mResult = "ERROR: communication failure";
            	// getErrorStream returns null when the server sent no error body, in which case
            	// the generic message set above remains.
            	InputStream errstrm = conn.getErrorStream();
            	if( errstrm != null ){
            		mResult = convertStreamToString(errstrm);
            	}           	
            } else {
            	InputStream in = conn.getInputStream();
            	if( in != null ){
            		mResult = convertStreamToString(conn.getInputStream());
            	} else {
            		mResult = "ERROR: input stream not available";
            	}
            }
            if( conn != null )
            	conn.disconnect();
		}  catch (Exception e) {
			Log.e(TAG, "wifiPost connection failed: " + e.getMessage());
			e.printStackTrace();
			mResult = "ERROR: I/O exception" + e.getMessage();
	    }
		return mResult;
	}

	/**
	 * Background version of urlPost. Encoding and URL errors are caught separately, and mResult is
	 * set only when the exception message is non-null; otherwise it keeps the "" set below, and
	 * the task returns false.
	 */
	public String urlPostRunInBackground( String url, String postData ) {
		if(Config.V)Log.v(TAG, ".wifiPost " + url);
		
		mPostData = postData;
		mResult = "";
		
		murl = url;
        try {
        	AsyncTask<Void, Void, Boolean> aTask = new AsyncTask<Void, Void, Boolean>() {
			
        		@Override
				protected Boolean doInBackground(Void... params) {
					try {
						byte[] postBytes = mPostData.getBytes("UTF-8");
						
						System.setProperty("http.keepAlive", "false");
						URL mURL = new URL(murl);
			            HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
			            conn.setRequestMethod("POST");
			            conn.setDoInput(true);
			            conn.setDoOutput(true);
			            conn.setUseCaches(false);
			            conn.setConnectTimeout(UNITY_HTTP_TIMEOUT);
			            conn.setRequestProperty("Content-Type", "text/plain");
			            conn.setRequestProperty("Content-Length", Integer.toString(postBytes.length) );
			            conn.setFixedLengthStreamingMode(postBytes.length);

			            conn.connect();
			            
			            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			            wr.write(postBytes,0,postBytes.length);
			            wr.flush();
			            wr.close();
			            if( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
			            	Log.e(TAG, "wifiPost HTTP failed: " + Integer.toString( conn.getResponseCode() ) + " " + conn.getResponseMessage());
			            	mResult = "ERROR: communication failure";
			            	InputStream errstrm = conn.getErrorStream();
			            	if( errstrm != null ){
			            		mResult = convertStreamToString(errstrm);
			            	}           	
			            } else {
			            	InputStream in = conn.getInputStream();
			            	if( in != null ){
			            		mResult = convertStreamToString(conn.getInputStream());
			            	} else {
			            		mResult = "ERROR: input stream not available";
			            	}
			            }
			            if( conn != null )
			            	conn.disconnect();
			            return true;
					}  catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						if(e.getMessage()!=null)mResult = "ERROR: Unsupported encoding exception" + e.getMessage();
					}  catch (MalformedURLException e) {
						e.printStackTrace();
						if(e.getMessage()!=null)mResult = "ERROR: Malformed URL exception" + e.getMessage();
					}  catch (Exception e) {
						if(e.getMessage()!=null)Log.e(TAG, e.getMessage());
						mResult = "ERROR: I/O exception" + e.getMessage();
					} 
					return false;
				}
				@Override
				protected void onPostExecute(Boolean result) {
					if(Config.D) Log.d(TAG, ".onPostExecute - result=" + result);
					if (!result) {
						mResult = "error";
					}
				}
			};
			// The caller's thread waits here for up to 120 s; a timeout is caught below and
			// overwrites mResult.
			aTask.execute();
			// wait for the task to complete
			aTask.get(120L, TimeUnit.SECONDS);
        } catch (Exception e) {
			Log.e(TAG, "wifiPost connection failed: " + e.getMessage());
			e.printStackTrace();
			mResult = "ERROR: I/O exception" + e.getMessage();

	    }
		return mResult;
        
	}
}
