/*
 * Binder-side dispatch for the "android.support.customtabs.IPostMessageService" descriptor. Each
 * incoming transaction is unmarshalled from its Parcel and forwarded to the ICustomTabsCallback
 * whose binder arrives in that same Parcel.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPostMessageService extends IInterface {
    /**
     * Subclasses get a Binder that answers the interface query with its descriptor and decodes
     * codes 2 and 3. Any other code goes to Binder.onTransact.
     */
    abstract class Stub extends Binder implements IPostMessageService {

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface with the same
            // string return it directly within one process.
            this.attachInterface(this, "android.support.customtabs.IPostMessageService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("android.support.customtabs.IPostMessageService");
                    return true;
                }
                case 2: {
                    // message channel ready: forwards the extras to the callback
                    data.enforceInterface("android.support.customtabs.IPostMessageService");
                    final ICustomTabsCallback callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
                    Bundle bundle;
                    // Reads must follow the writer's order: descriptor token, callback binder,
                    // then an int flag. A nonzero flag means a Bundle follows, and zero means the
                    // extras are null.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    final PostMessageBinder binder = (PostMessageBinder) this;
                    callback.onMessageChannelReady(bundle);
                    // Marks success in the reply so the calling side reads no exception; it is
                    // written only after the callback has returned.
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    // post message: forwards the message and extras to the callback
                    data.enforceInterface("android.support.customtabs.IPostMessageService");
                    final ICustomTabsCallback callback = ICustomTabsCallback.Stub.asInterface(data.readStrongBinder());
                    // Code 3 reads the message string between the binder and the Bundle flag, so
                    // its layout differs from code 2 only there.
                    final String message = data.readString();
                    Bundle bundle;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    final PostMessageBinder binder = (PostMessageBinder) this;
                    callback.onPostMessage(message, bundle);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder, which handles its own system codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
