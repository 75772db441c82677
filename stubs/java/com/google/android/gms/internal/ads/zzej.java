// Stand-in for the ad SDK's obfuscated binder proxy base com.google.android.gms.internal.ads.zzej: c() starts a call parcel, b() sends it.
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzej implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected zzej(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * A new parcel carrying the interface token, for the caller to fill.
     */
    public Parcel c() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Sends the filled parcel as call code, recycles it, and returns the reply after reading any
     * exception the other side wrote.
     */
    public Parcel b(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }
}
