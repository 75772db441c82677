/*
 * Rebuilds CoordinatorLayout.SavedState objects from a parcel, passing a null class loader when
 * the caller supplies none. It also allocates typed arrays of that state so a Parcel can read it
 * back.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;

public final class CoordinatorSavedStateCreator implements Parcelable.ClassLoaderCreator {
	public CoordinatorLayout.SavedState createFromParcel(Parcel source) {
		return new CoordinatorLayout.SavedState(source, null);
	}

	public CoordinatorLayout.SavedState createFromParcel(Parcel source, ClassLoader loader) {
		return new CoordinatorLayout.SavedState(source, loader);
	}

	public CoordinatorLayout.SavedState[] newArray(int size) {
		return new CoordinatorLayout.SavedState[size];
	}
}
