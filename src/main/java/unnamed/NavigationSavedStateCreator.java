/*
 * Recreates NavigationView$SavedState from a parcel and sizes arrays for it, as a Parcelable
 * class-loader creator.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.NavigationView$SavedState;

public final class NavigationSavedStateCreator
    implements Parcelable.ClassLoaderCreator
{

    @Override
    public Object createFromParcel(Parcel parcel, ClassLoader classloader)
    {
        return new NavigationView$SavedState(parcel, classloader);
    }

    @Override
    public Object[] newArray(int i)
    {
        return new NavigationView$SavedState[i];
    }

    @Override
    public Object createFromParcel(Parcel parcel)
    {
        // The one-argument form passes a null class loader to the same constructor.
        return new NavigationView$SavedState(parcel, null);
    }
}
