/*
 * Loads the cmdownloaderlib native library when the class loads and declares two native calls
 * taking integer file descriptors.
 */
package com.garvanix.cmromdownloader.delta;

public class Native {
	
	  static {
		  System.loadLibrary("cmdownloaderlib");
	  }

	public static native int deltaprocess2(int sourceFd, int deltaFd, int outFd);
	public static native int zipcleaner(int sourceFd, int outFd, int mode);



	}
