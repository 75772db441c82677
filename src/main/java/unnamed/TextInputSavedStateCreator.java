/*
 * Parcelable creator for TextInputLayout saved state. The plain createFromParcel passes a null
 * class loader, the loader version forwards the one it is given, and newArray makes SavedState
 * arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;

public final class TextInputSavedStateCreator implements Parcelable.ClassLoaderCreator {
    @Override
    public Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        return new TextInputLayout.SavedState(parcel, classLoader);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return new TextInputLayout.SavedState(parcel, null);
    }

    @Override
    public Object[] newArray(int i) {
        return new TextInputLayout.SavedState[i];
    }
}
