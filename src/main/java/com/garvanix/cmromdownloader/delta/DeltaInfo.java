package com.garvanix.cmromdownloader.delta;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.DeltaInfoCreator;

/**
 * One link of the signed delta chain: the build it applies to (in), the build it makes (out) and
 * the delta file to download (update), each with its size and SHA-256. Passed to the delta
 * service as a Parcelable and stored as JSON by Gson.
 */
public class DeltaInfo implements Parcelable {

    /**
     * Android looks up a static field with exactly this name to rebuild a DeltaInfo from a Parcel,
     * so it must not be renamed.
     */
    public static final Parcelable.Creator<DeltaInfo> CREATOR = new DeltaInfoCreator();

    /**
     * Gson uses these field names as the JSON keys, so renaming one leaves it unset when stored
     * JSON is read back.
     */
    public String inName;
    public long inSize;
    public String inSha256;
    public String outName;
    public long outSize;
    public String outSha256;
    public String updateName;
    public long updateSize;
    public String updateSha256;

    public DeltaInfo(String inName, long inSize, String inSha256, String outName, long outSize,
                     String outSha256, String updateName, long updateSize, String updateSha256) {
        this.inName = inName;
        this.inSize = inSize;
        this.inSha256 = inSha256;
        this.outName = outName;
        this.outSize = outSize;
        this.outSha256 = outSha256;
        this.updateName = updateName;
        this.updateSize = updateSize;
        this.updateSha256 = updateSha256;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    public DeltaInfo(Parcel parcel, ClassLoader classLoader) {
        this.inName = parcel.readString();
        this.inSize = parcel.readLong();
        this.inSha256 = parcel.readString();
        this.outName = parcel.readString();
        this.outSize = parcel.readLong();
        this.outSha256 = parcel.readString();
        this.updateName = parcel.readString();
        this.updateSize = parcel.readLong();
        this.updateSha256 = parcel.readString();
    }

    public String getInName() {
        return inName;
    }

    public long getInSize() {
        return inSize;
    }

    public String getInSha256() {
        return inSha256;
    }

    public String getOutName() {
        return outName;
    }

    public long getOutSize() {
        return outSize;
    }

    public String getOutSha256() {
        return outSha256;
    }

    public String getUpdateName() {
        return updateName;
    }

    public long getUpdateSize() {
        return updateSize;
    }

    public String getUpdateSha256() {
        return updateSha256;
    }

    @Override
    public int describeContents() {
        // 0 says the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor read for read. A field added in only
        // one place, or out of order, shifts every later read.
        dest.writeString(inName);
        dest.writeLong(inSize);
        dest.writeString(inSha256);
        dest.writeString(outName);
        dest.writeLong(outSize);
        dest.writeString(outSha256);
        dest.writeString(updateName);
        dest.writeLong(updateSize);
        dest.writeString(updateSha256);
    }
}
