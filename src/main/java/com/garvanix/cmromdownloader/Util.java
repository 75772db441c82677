package com.garvanix.cmromdownloader;

import android.app.Activity;

import com.garvanix.cmromdownloader.models.Change;
import com.garvanix.cmromdownloader.models.ChangelogInfo;
import com.garvanix.cmromdownloader.models.UpdateInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import unnamed.LineageUpdateHelper;

/**
 * What the old-builds and next-nightly tabs need beyond LineageUpdateHelper, which does the
 * fetching: the builds older than the newest one with their changes, and the changes waiting for
 * the next build.
 */
public class Util {

	/**
	 * The rows of the old-builds list in the order the expandable list shows them: each build
	 * (a row whose project is its download URL) followed by its changes.
	 */
	public static ArrayList<Change> listaChangelogOld=new ArrayList<Change>();

	/**
	 * Checksum of the older build picked for download.
	 */
	public static String md5_site;

	/**
	 * This version sells no premium edition (the in-app purchase is a donation), so nothing sets
	 * it and the house ads stay possible.
	 */
	public static boolean isPremiumVersion=false;

	//changes older than the previous build, grouped per build by dividiOldChangelogSezioni
	private static ArrayList<Change> changelogOldBuilds;

	//the builds list getChangelogOldBuilds read, handed on to getOldCMInfo in the same check
	private static LinkedList<UpdateInfo> buildsOfThisCheck;

	/**
	 * Reads the builds of the device; the newest is what the next build will follow. Returns -8
	 * when its changes can be fetched, -1 when the builds could not be read.
	 */
	public static int getNextCMInfo() {
		LinkedList<UpdateInfo> builds=fetchBuilds();
		if(builds==null || builds.size()==0)
			return -1;
		//fetchNewChanges keeps the changes made after this date
		LineageUpdateHelper.latestBuildDate=builds.get(0).getDate();
		return -8;
	}

	/**
	 * The changes made since the newest build; they also fill LineageUpdateHelper.changesAfter.
	 */
	public static ChangelogInfo getChangelogNextBuild() {
		return LineageUpdateHelper.fetchNewChanges(LineageUpdateHelper.latestBuildDate);
	}

	/**
	 * The changes of the builds older than the newest one (those made before the previous build),
	 * or null when the builds or the changes could not be read.
	 */
	public static ArrayList<Change> getChangelogOldBuilds() {
		// This is cleared first, so a failed read leaves null here rather than the changes of an
		// earlier check.
		changelogOldBuilds=null;
		// The list is kept for getOldCMInfo, so one check fetches the builds once and both calls
		// see the same list.
		LinkedList<UpdateInfo> builds=buildsOfThisCheck=fetchBuilds();
		if(builds==null)
			return null;
		//no build older than the newest: no changes of its own
		if(builds.size()<2){
			// An empty list rather than null: the builds were read, but no build is older than the
			// newest.
			changelogOldBuilds=new ArrayList<Change>();
			return changelogOldBuilds;
		}
		//fetchChangesBefore keeps the changes made before this date...
		LineageUpdateHelper.previousBuildDate=builds.get(1).getDate();
		//...out of those the changelog site lists from the oldest build on
		changelogOldBuilds=LineageUpdateHelper.fetchChangesBefore(builds.getLast().getDate());
		return changelogOldBuilds;
	}

	/**
	 * The builds of the device older than the newest one, newest first, or null when the builds
	 * could not be read.
	 */
	public static ArrayList<UpdateInfo> getOldCMInfo() {
		// This takes the list left by getChangelogOldBuilds and clears it after one use, so the
		// next check fetches fresh builds.
		LinkedList<UpdateInfo> builds=buildsOfThisCheck!=null ? buildsOfThisCheck : fetchBuilds();
		buildsOfThisCheck=null;
		if(builds==null)
			return null;
		ArrayList<UpdateInfo> oldBuilds=new ArrayList<UpdateInfo>(builds);
		// Index 0 is the newest build and is dropped. For example, 3 builds give 2 old ones, and
		// an empty list stays empty.
		if(oldBuilds.size()>0)
			oldBuilds.remove(0);
		return oldBuilds;
	}

	/**
	 * Splits the changes read by getChangelogOldBuilds among the first two builds (the two groups
	 * of the list) and fills listaChangelogOld with the same rows in the same order.
	 */
	@SuppressWarnings("unchecked")
	public static ExpandableListAdapter dividiOldChangelogSezioni(ArrayList<UpdateInfo> builds, Activity activity) {
		// The changes are keyed by build name, which is how they are looked up below.
		HashMap<String, List<Change>> changesPerBuild=
				LineageUpdateHelper.groupChangesByUpdate(builds, changelogOldBuilds);
		ExpandableListAdapter adapter=new ExpandableListAdapter(activity);
		ArrayList<Change> rows=new ArrayList<Change>();
		// At most two groups are shown. With 5 older builds, only the first two (the newest) get a
		// group.
		for(int i=0; i<builds.size() && i<2; i++){
			UpdateInfo build=builds.get(i);
			// A build's own row reuses the Change fields: subject is the file name, project is the
			// download URL, updated is the checksum and timestamp_dividiOldBuilds is the date.
			// Code that reads listaChangelogOld relies on this mapping.
			Change buildRow=new Change();
			buildRow.subject=build.getFileName();
			buildRow.project=build.getDownloadUrl();
			buildRow.updated=build.getChecksum();
			buildRow.timestamp_dividiOldBuilds=build.getDate();
			rows.add(buildRow);
			List<Change> changes=changesPerBuild.get(build.getName());
			// A build without changes still gets a group with no children, so the flat rows and
			// the groups stay in step.
			if(changes==null)
				changes=new ArrayList<Change>();
			rows.addAll(changes);
			adapter.addGroup(build, changes);
		}
		// The whole list is replaced, not appended to, so rows from an earlier check never linger.
		listaChangelogOld=rows;
		return adapter;
	}

	/**
	 * The download job for a build picked in the old-builds list, as for any other full build.
	 * The list row gives only its file name, which is also the build's name (parseUpdates reads
	 * both from "filename").
	 */
	public static void download(Activity activity, UpdateInfo downloadInfo) {
		// The name is taken from the file name before prepareDownload sees the build.
		downloadInfo.setName(downloadInfo.getFileName());
		LineageUpdateHelper.prepareDownload(activity, downloadInfo, false, true, null);
	}

	//fetchUpdates rethrows a failed connection unchecked
	private static LinkedList<UpdateInfo> fetchBuilds() {
		try {
			// Any failure while fetching becomes null, which every caller here treats as "builds
			// could not be read".
			return LineageUpdateHelper.fetchUpdates(LineageUpdateHelper.releaseType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
