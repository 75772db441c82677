/*
 * Parcelable creator that rebuilds DeltaInfo objects from a parcel, passing null as the second
 * argument, and makes DeltaInfo arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvanix.cmromdownloader.delta.DeltaInfo;

public final class DeltaInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new DeltaInfo(parcel, null);
    }

    @Override
    public Object[] newArray(int i) {
        return new DeltaInfo[i];
    }
}
