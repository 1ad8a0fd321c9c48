package com.lorririo.test;

/**
 * Global logging switches. D gates debug output and V gates verbose output.
 */
public class Config {
	public static boolean D = false; // Only turns on Log.d, disabled for release.
	public static boolean V = false; // Turns on Log.v(), disabled for release.
}
