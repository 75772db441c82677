package com.garvanix.cmromdownloader.delta;

/**
 * Thin bridge to the native library; the library loads when this class is first used and throws if
 * it cannot be found.
 */
public class Native {
	
	  static {
		  System.loadLibrary("cmdownloaderlib");
	  }

	public static native int deltaprocess2(int a, int b, int c);
	public static native int zipcleaner(int a, int b, int c);



	}
