package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the post-message service. The descriptor string must be identical on both
 * sides of the binder, or enforceInterface rejects the call.
 */
public interface IPostMessageService extends IInterface {
    abstract class Stub extends Binder implements IPostMessageService {

        public Stub() {
            // Registers this object under the descriptor so a queryLocalInterface call in the same
            // process gets it back without marshalling.
            this.attachInterface(this, "android.support.customtabs.IPostMessageService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int n, final Parcel parcel, final Parcel parcel2, final int n2) throws RemoteException {
            switch (n) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard descriptor query with the same string used by
                    // attachInterface.
                    parcel2.writeString("android.support.customtabs.IPostMessageService");
                    return true;
                }
                case 2: {
                    // message channel ready: forwards the extras to the callback
                    parcel.enforceInterface("android.support.customtabs.IPostMessageService");
                    // The callback binder is read first. The reads must follow the order in which
                    // the caller wrote the parcel.
                    final ICustomTabsCallback callback = ICustomTabsCallback.Stub.asInterface(parcel.readStrongBinder());
                    Bundle bundle;
                    // A leading int flags whether a Bundle follows: zero means no Bundle, and the
                    // callback receives null.
                    if (parcel.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(parcel);
                    } else {
                        bundle = null;
                    }
                    final PostMessageBinder binder = (PostMessageBinder) this;
                    callback.onMessageChannelReady(bundle);
                    // The reply gets a no-exception header so the caller's readException finds a
                    // normal result.
                    parcel2.writeNoException();
                    return true;
                }
                case 3: {
                    // post message: forwards the message and extras to the callback
                    parcel.enforceInterface("android.support.customtabs.IPostMessageService");
                    final ICustomTabsCallback callback = ICustomTabsCallback.Stub.asInterface(parcel.readStrongBinder());
                    // The message string comes after the callback binder and before the optional
                    // Bundle flag, matching the write order.
                    final String string = parcel.readString();
                    Bundle bundle2;
                    if (parcel.readInt() != 0) {
                        bundle2 = Bundle.CREATOR.createFromParcel(parcel);
                    } else {
                        bundle2 = null;
                    }
                    final PostMessageBinder binder = (PostMessageBinder) this;
                    callback.onPostMessage(string, bundle2);
                    parcel2.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(n, parcel, parcel2, n2);
                }
            }
        }
    }
}
