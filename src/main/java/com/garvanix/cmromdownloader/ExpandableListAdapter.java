package com.garvanix.cmromdownloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.garvanix.cmromdownloader.models.Change;
import com.garvanix.cmromdownloader.models.UpdateInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChangeAdapter;
import unnamed.LineageUpdateHelper;

/**
 * The older-builds list: one group per build (name, date and a rating row that OldBuildsFragment
 * fills in later), its changes as children. Util.dividiOldChangelogSezioni fills it in the same
 * order as Util.listaChangelogOld, so a flat list index maps back to the same build or change.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<UpdateInfo> builds=new ArrayList<UpdateInfo>();
	//one ChangeAdapter per build draws its change rows as the other changelog lists do
	private ArrayList<ChangeAdapter> changeAdapters=new ArrayList<ChangeAdapter>();

	public ExpandableListAdapter(Context context) {
		this.context=context;
	}

	public void addGroup(UpdateInfo build, List<Change> changes) {
		builds.add(build);
		// The caller's list is copied, so later edits to it do not change these rows. builds and
		// changeAdapters are only appended here and together, so the same index always names a
		// build and its change adapter.
		changeAdapters.add(new ChangeAdapter(context, R.layout.changelog_textview, new ArrayList<Change>(changes)));
	}

	@Override
	public int getGroupCount() {
		return builds.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Asked for a group the list does not have (for example the second of only one build).
		if(groupPosition>=builds.size())
			return 0;
		// A build's children are counted by the ChangeAdapter at the same index as the build.
		return changeAdapters.get(groupPosition).getCount();
	}

	@Override
	public UpdateInfo getGroup(int groupPosition) {
		return builds.get(groupPosition);
	}

	@Override
	public Change getChild(int groupPosition, int childPosition) {
		return changeAdapters.get(groupPosition).getItem(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// hasStableIds is false, so these ids are only positions and shift when groups are added.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child id is only unique inside its own group.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView==null){
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The header is inflated against parent without attaching, so it takes the list's
			// layout params. A recycled header is reused as it is.
			convertView=inflater.inflate(R.layout.oldbuilds_group_header, parent, false);
		}
		UpdateInfo build=builds.get(groupPosition);
		((TextView)convertView.findViewById(R.id.list_header_name)).setText(build.getName());
		((TextView)convertView.findViewById(R.id.list_header_date)).setText(
				LineageUpdateHelper.formatDate(LineageUpdateHelper.secondsToMillis(build.getDate())));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Each child row is drawn by its build's own ChangeAdapter, and convertView is handed on
		// to it unchanged.
		return changeAdapters.get(groupPosition).getView(childPosition, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		//a tap on a change opens its review page
		return true;
	}
}
