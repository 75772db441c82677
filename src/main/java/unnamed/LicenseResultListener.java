/*
 * Declares a Binder callback interface and an abstract Stub whose onTransact unpacks incoming
 * calls and passes them to onLicenseResult, which subclasses supply.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LicenseResultListener extends IInterface {
    abstract class Stub extends Binder implements LicenseResultListener {

        public Stub() {
            // Attaching under the descriptor lets a same-process queryLocalInterface return this
            // object without a proxy.
            this.attachInterface(this, "com.android.vending.licensing.ILicenseResultListener");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1:
                    data.enforceInterface("com.android.vending.licensing.ILicenseResultListener");
                    // Reads follow the sender's write order, an int then two strings; no reply is
                    // written for this code.
                    int requestPackageName = data.readInt();
                    String signature = data.readString();
                    String rawData = data.readString();
                    this.onLicenseResult(requestPackageName, signature, rawData);
                    return true;
                // Although listed before the last case, default runs only when no case matches.
                default:
                    return super.onTransact(code, data, reply, flags);
                case 1598968902:
                    reply.writeString("com.android.vending.licensing.ILicenseResultListener");
                    return true;
            }
        }

        public IBinder asBinder() {
            return this;
        }
    }

    void onLicenseResult(int returnCode, String signature, String packageName);


}
