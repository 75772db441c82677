/*
 * Hands the billing service to a BillingProcessor. On connect it stores the service interface on
 * the processor and then starts that processor's InitializationTask. On disconnect it sets the
 * stored service back to null.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

public class BillingServiceConnection implements ServiceConnection {
    public final BillingProcessor billing;

    public BillingServiceConnection(BillingProcessor billing) {
        this.billing = billing;
    }

    @Override // android.content.ServiceConnection
    public void onServiceConnected(ComponentName name, IBinder service) {
        BillingProcessor.setBillingService(this.billing, IInAppBillingService.Stub.asInterface(service));
        this.billing.new InitializationTask().execute(new Void[0]);
    }

    @Override // android.content.ServiceConnection
    public void onServiceDisconnected(ComponentName name) {
        BillingProcessor.setBillingService(this.billing, null);
    }
}
