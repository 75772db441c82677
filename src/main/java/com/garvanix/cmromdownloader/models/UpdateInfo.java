/*
 * Holds one build's metadata (file name, download URL, checksum, sizes, changelog and type) and
 * can be passed between Android components as a Parcelable or written with Java serialization.
 * Most setters trim incoming text and turn null into an empty string. setDate parses a numeric
 * string. writeToParcel and the Parcel constructor must write and read the fields in exactly the
 * same order. hasBeenFlashed is not carried in the parcel, so a copy rebuilt from a Parcel has it
 * false.
 */
package com.garvanix.cmromdownloader.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateInfo implements Parcelable, Serializable {

	/**
	 * Starts at -1, but setDate(null) sets 0, so either value can mean no date was parsed.
	 */
	public long buildDate = -1;
	public String downloadUrl;
	public String checksum, changelogUrl;
	public String version, name, fileName, changes;
	public List<String> description;
	public boolean isDelta;
	public long sizeFullZip, sizeDelta;
	public int PrimaryKey = -1;
	/**
	 * Left out of writeToParcel, so a copy rebuilt from a Parcel starts false whatever the sender
	 * held.
	 */
	public boolean hasBeenFlashed = false;
	/**
	 * Version number for this class.
	 */
	public static final long serialVersionUID = 5499890003569313403L;
	/**
	 * Parcels carry each constant's position, so sender and receiver must use the same order; for
	 * example, NIGHTLY travels as 4.
	 */
	public enum Type {
		UNKNOWN, STABLE, RC, SNAPSHOT, NIGHTLY, INCREMENTAL
	}

	public Type mType;

	// Used to pass an UpdateInfo between activities
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel holds values without names, so this write order must match the reads in
		// UpdateInfo(Parcel) field for field.
		dest.writeInt(this.PrimaryKey);
		dest.writeString(this.name);
		dest.writeString(this.version);
		dest.writeStringList(this.description);
		dest.writeString(this.fileName);
		dest.writeLong(this.buildDate);
		dest.writeString(this.downloadUrl);
		dest.writeString(this.checksum);
		// The boolean goes out as one byte, 1 or 0, and any nonzero byte reads back as true.
		dest.writeByte(this.isDelta ? (byte) 1 : (byte) 0);
		dest.writeLong(this.sizeFullZip);
		dest.writeLong(this.sizeDelta);
		dest.writeString(this.changes);
		dest.writeString(this.changelogUrl);
		// A null type is written as -1, so the reader can tell it apart from ordinal 0, UNKNOWN.
		dest.writeInt(this.mType == null ? -1 : this.mType.ordinal());
	}

	public UpdateInfo() {
	}

	public UpdateInfo(String fileName, long date, String downloadUrl,
					  String checksum, Type type) {
		this.fileName = fileName;
		this.buildDate = date;
		this.downloadUrl = downloadUrl;
		this.checksum = checksum;
		this.mType = type;
	}

	/**
	 * Leaves mType null, which the parcel carries as -1.
	 */
	public UpdateInfo(String fileName, long date, String downloadUrl,
					  String checksum) {
		this.fileName = fileName;
		this.buildDate = date;
		this.downloadUrl = downloadUrl;
		this.checksum = checksum;
	}

	public UpdateInfo(Parcel in) {
		this.PrimaryKey = in.readInt();
		this.name = in.readString();
		this.version = in.readString();
		this.description = in.createStringArrayList();
		this.fileName = in.readString();
		this.buildDate = in.readLong();
		this.downloadUrl = in.readString();
		this.checksum = in.readString();
		this.isDelta = in.readByte() != 0;
		this.sizeFullZip = in.readLong();
		this.sizeDelta = in.readLong();
		this.changes = in.readString();
		this.changelogUrl = in.readString();
		int tmpMType = in.readInt();
		// Indexes Type.values() by the stored ordinal; an index outside the enum throws
		// ArrayIndexOutOfBoundsException.
		this.mType = tmpMType == -1 ? null : Type.values()[tmpMType];
	}

	/**
	 * Android calls this to rebuild single instances and arrays when an UpdateInfo is read from a
	 * Parcel, such as an Intent extra.
	 */
	public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
		public UpdateInfo createFromParcel(Parcel source) {
			return new UpdateInfo(source);
		}

		public UpdateInfo[] newArray(int size) {
			return new UpdateInfo[size];
		}
	};

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getFileName() {
		return fileName;
	}

	public long getDate() {
		return buildDate;
	}

	public long getBuildDate() {
		return buildDate;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getChecksum() {
		return checksum;
	}

	public String getChangelogUrl() { return changelogUrl; }

	public String getChanges() { return changes; }

	public List<String> getDescription() { return description; }

	public boolean isDelta() { return isDelta; }

	public long getSizeFullZip() { return sizeFullZip; }

	public long getSizeDelta() { return sizeDelta; }

	public boolean isHasBeenFlashed () { return hasBeenFlashed; }

	public void setName(String name) {
		if (name != null) this.name = name.trim();
		else this.name = "";
		this.name.replaceAll(".zip$","");
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setFileName(String fileName) {
		if (fileName != null) this.fileName = fileName.trim();
		else this.fileName = "";
	}

	public void setDate(String date) {
		// The trimmed text is parsed as an int and widened to long; " 123 " gives 123, while
		// non-numeric text or a value beyond the int range throws NumberFormatException.
		if (date != null) this.buildDate = new Integer(date.trim());
		else this.buildDate = 0;
	}

	public void setBuildDate(long date) {
		this.buildDate = date;
	}

	public void setDownloadUrl(String downloadUrl) {
		if (downloadUrl != null) this.downloadUrl = downloadUrl.trim();
		else this.downloadUrl = "";
	}

	public void setChecksum(String checksum) {
		if (checksum != null) this.checksum = checksum.trim();
		else this.checksum = "";
	}

	public void setChangelogUrl(String changelogUrl) {
		if (changelogUrl != null) this.changelogUrl = changelogUrl.trim();
		else this.changelogUrl = "";
	}

	public void setChanges(String changes) {
		if (changes != null) this.changes = changes.trim();
		else this.changes = "";
	}

	// adds the '|' separated parts of the given text to the description list
	public void setDescription(String description) {
		// Repeated calls append rather than replace: with ["x"] stored, "a|b" gives ["x", "a",
		// "b"]; null drops the whole list.
		if (description != null) {
			if (this.description == null) this.description = new ArrayList<>();
			Collections.addAll(this.description, description.trim().split("\\|"));
		}
		else this.description = null;
	}

	public void setDescription(List<String> description) {
		// Stores the caller's list itself, so later changes through either reference show in both.
		this.description = description;
	}

	public void setDelta(boolean delta) { isDelta = delta; }

	public void setSizeFullZip(long sizeFullZip) { this.sizeFullZip = sizeFullZip; }

	public void setSizeDelta(long sizeDelta) { this.sizeDelta = sizeDelta; }

	public void setHasBeenFlashed (boolean hasBeenFlashed) { this.hasBeenFlashed = hasBeenFlashed; }

	@Override
	public String toString() {
		// Returns null when no name was ever set, since name has no default.
		return name;
	}

}
