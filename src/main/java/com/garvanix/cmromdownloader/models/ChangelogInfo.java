package com.garvanix.cmromdownloader.models;

import java.util.ArrayList;

/**
 * Holds a list of changes together with an integer result.
 */
public class ChangelogInfo {

	public ArrayList<Change> array;
	public int result;

	public ChangelogInfo (ArrayList<Change> a, int result) {
		this.array = a;
		this.result = result;
	}

}
