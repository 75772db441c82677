/*
 * Pairs a list of strings with an integer result code, both public and mutable.
 */
package com.garvanix.cmromdownloader.changelog;

import java.util.ArrayList;

public class ChangelogInfo {
	public ArrayList<String> array;
	public int result;
	
	public ChangelogInfo(ArrayList<String> array, int result) {
		this.array = array;
		this.result = result;
	}
	
}
