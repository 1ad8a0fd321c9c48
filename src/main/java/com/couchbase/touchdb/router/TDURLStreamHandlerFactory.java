package com.couchbase.touchdb.router;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Registers with URL so that requests to the "touchdb" scheme are handled
 * by TDURLHandler.
 * 
 */
public class TDURLStreamHandlerFactory implements URLStreamHandlerFactory {
	
	public static final String SCHEME = "touchdb";
	
	public static void registerSelfIgnoreError() {
		try {
			URLStreamHandlerFactory factory = new TDURLStreamHandlerFactory();
			URL.setURLStreamHandlerFactory(factory);	
		} catch (Error e) {
			// a factory may only be set once; ignore if already registered
		}
		
	}
	
	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (SCHEME.equals(protocol)) {
			return new TDURLHandler();
		}
		return null;
	}

}
