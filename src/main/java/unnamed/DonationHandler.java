/*
 * Receives the billing callbacks for the settings screen. A finished purchase shows a long
 * thank-you toast on the settings activity; restored history, initialization and errors are only
 * written to the app log through LineageUpdateHelper.writeLog.
 */
package unnamed;

import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Billing events of the settings screen's donation: a purchase is thanked, an error is logged.
 */
public class DonationHandler implements IBillingHandler {
    public final Preferences preferences;

    public DonationHandler(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(Preferences.getActivityContext(preferences), "Thank you for your donation", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        LineageUpdateHelper.writeLog("Billing: purchase history restored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // The Throwable's message is appended only when one came with the code; for example, a
        // failed bind reported with none is logged as "Billing error 113".
        LineageUpdateHelper.writeLog("Billing error " + errorCode + (error != null ? ": " + error.getMessage() : ""));
    }

    @Override
    public void onBillingInitialized() {
        LineageUpdateHelper.writeLog("Billing initialized");
    }
}
