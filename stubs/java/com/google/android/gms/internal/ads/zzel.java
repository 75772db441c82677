// Stand-in for the ad SDK's obfuscated parcel helper com.google.android.gms.internal.ads.zzel: writes an interface's binder into a parcel.
package com.google.android.gms.internal.ads;

import android.os.IInterface;
import android.os.Parcel;

public class zzel {

    public static void a(Parcel parcel, IInterface iface) {
        parcel.writeStrongBinder(iface == null ? null : iface.asBinder());
    }
}
