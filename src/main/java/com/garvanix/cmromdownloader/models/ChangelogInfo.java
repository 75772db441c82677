/*
 * Pairs a list of Change objects with an int result, both kept as public fields.
 */
package com.garvanix.cmromdownloader.models;

import java.util.ArrayList;

public class ChangelogInfo {

	public ArrayList<Change> array;
	public int result;

	public ChangelogInfo (ArrayList<Change> array, int result) {
		this.array = array;
		this.result = result;
	}

}
