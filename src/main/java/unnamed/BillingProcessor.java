/*
 * Binds the Play in-app billing service, copies what the user owns into two caches and turns the
 * result of a buy flow into handler callbacks. initialize() only starts the bind; the interface
 * arrives through setBillingService, and InitializationTask then reloads both caches with
 * loadOwnedPurchases before reporting to the handler. A purchase needs its payload stored with
 * savePurchasePayload before the buy flow starts, because handleActivityResult refuses a reply
 * whose developerPayload differs. Every failure goes through reportBillingError, which stays
 * silent when there is no handler.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * In-app billing client for the donation: binds the Play billing service, keeps the owned
 * products and subscriptions in two PurchaseCache stores and reports to the event handler.
 * Without a bound service it is not initialized and every purchase is answered unpaid.
 */
public class BillingProcessor extends PreferenceStore {
    /**
     * Null until the connection delivers it and again after release; isInitialized reads only this
     * field.
     */
    public IInAppBillingService billingService;
    public String packageName;
    public PurchaseCache productCache;
    public PurchaseCache subscriptionCache;
    public IBillingHandler eventHandler;
    /**
     * While null, isValidMerchant accepts every order.
     */
    public String merchantId;
    /**
     * Built with the processor, so the same connection object is passed to bindService and later
     * to unbindService.
     */
    public BillingServiceConnection serviceConnection = new BillingServiceConnection(this);

    public BillingProcessor(Context context, IBillingHandler eventHandler) {
        // The application context is handed up, so the processor keeps no reference to the context
        // passed in.
        super(context.getApplicationContext());
        this.packageName = this.context.getPackageName();
        this.eventHandler = eventHandler;
        // Separate name suffixes keep product and subscription purchases in separate stores; both
        // exist from construction, before any service is bound.
        this.productCache = new PurchaseCache(this.context, ".products.cache.v2_6");
        this.subscriptionCache = new PurchaseCache(this.context, ".subscriptions.cache.v2_6");
    }

    public static void setBillingService(BillingProcessor billing, IInAppBillingService service) {
        billing.billingService = service;
    }

    public void initialize() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        try {
            // A false return means no billing service could be bound; it and a thrown exception
            // are both reported as error 113.
            if (!this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE)) {
                reportBillingError(113, null);
            }
        } catch (Exception e) {
            Log.e("iabv3", "error in bindPlayServices", e);
            reportBillingError(113, e);
        }
    }

    public void release() {
        if (this.billingService != null) {
            try {
                this.context.unbindService(this.serviceConnection);
            } catch (Exception e) {
                Log.e("iabv3", "Error in release", e);
            }
            // Clearing the field makes isInitialized false, so later loads return false. With no
            // service bound, release does nothing.
            this.billingService = null;
        }
    }

    public boolean isInitialized() {
        return this.billingService != null;
    }

    /**
     * Must run before a buy flow starts; the stored value is what handleActivityResult compares
     * against the reply's developerPayload.
     */
    public void savePurchasePayload(String payload) {
        putString(getPreferencesName() + ".purchase.last.v2_6", payload);
    }

    public void reportBillingError(int errorCode, Throwable error) {
        if (this.eventHandler != null) {
            this.eventHandler.onBillingError(errorCode, error);
        }
    }

    /**
     * Reloads both caches from the service; false when there is no service or it refuses.
     */
    public boolean loadOwnedPurchases() {
        // Subscriptions load only if products loaded, so a failed product load leaves the
        // subscription cache untouched.
        return isInitialized() && loadPurchases("inapp", this.productCache) && loadPurchases("subs", this.subscriptionCache);
    }

    private boolean loadPurchases(String type, PurchaseCache cache) {
        try {
            // API version 3 with a null continuation token, so only the first page of results is
            // read.
            Bundle bundle = this.billingService.getPurchases(3, this.packageName, type, null);
            if (bundle.getInt("RESPONSE_CODE") != 0) {
                return false;
            }
            ArrayList<String> purchaseList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The cache is emptied only after a zero response code, so a refused request keeps the
            // old contents.
            cache.purchases.clear();
            if (purchaseList != null) {
                for (int i = 0; i < purchaseList.size(); i++) {
                    String data = purchaseList.get(i);
                    if (TextUtils.isEmpty(data)) continue;
                    // Signatures pair with purchases by index; a missing or shorter signature list
                    // gives a null signature instead of an index error.
                    String signature = signatureList != null && signatureList.size() > i ? signatureList.get(i) : null;
                    // Keyed by productId, so a later entry with the same id replaces an earlier
                    // one.
                    cache.purchases.put(new JSONObject(data).getString("productId"), new PurchaseInfo(data, signature));
                }
            }
            cache.save();
            return true;
        } catch (Exception e) {
            // Error 100 covers both service exceptions and unreadable purchase JSON.
            reportBillingError(100, e);
            Log.e("iabv3", "Error in loadPurchases", e);
            return false;
        }
    }

    public TransactionDetails getTransactionDetails(String productId, PurchaseCache cache) {
        PurchaseInfo details = cache.purchases.get(productId);
        // An entry with empty response data counts as not owned and gives null.
        if (details != null && !TextUtils.isEmpty(details.responseData)) {
            return new TransactionDetails(details);
        }
        return null;
    }

    /**
     * Without a merchant id to compare there is nothing to refuse; with one, the order id must
     * start with it.
     */
    public boolean isValidMerchant(TransactionDetails details) {
        if (this.merchantId == null) {
            return true;
        }
        if (details == null || details.orderId == null) {
            return false;
        }
        // Example: order id "abc.123" with merchantId "abc" gives dot 3 and prefix "abc", a match.
        // An id with no dot, or one starting with a dot, gives dot ≤ 0 and is refused.
        int dot = details.orderId.indexOf('.');
        return dot > 0 && details.orderId.substring(0, dot).equals(this.merchantId);
    }

    /**
     * The result of the buy intent started with request code 32459: a purchase whose payload is
     * the one saved before the request is stored and passed to the handler.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Another request code belongs to another flow, so false lets the caller handle it. Every
        // later path returns true because the result was consumed here.
        if (requestCode != 32459) {
            return false;
        }
        if (data == null) {
            reportBillingError(102, null);
            return true;
        }
        // A missing response code reads as 0, so only the activity result code can mark that case
        // as failed.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || responseCode != 0) {
            reportBillingError(responseCode, null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            String productId = purchase.getString("productId");
            // Accepted only when a payload was saved and it equals the reply's developerPayload. A
            // reply without one gives an empty string from optString.
            String payload = getString(getPreferencesName() + ".purchase.last.v2_6", null);
            if (payload == null || !payload.equals(purchase.optString("developerPayload"))) {
                reportBillingError(102, null);
                return true;
            }
            // The purchase is stored in the product cache before the handler hears of it.
            this.productCache.addPurchase(productId, purchaseData, signature);
            if (this.eventHandler != null) {
                this.eventHandler.onProductPurchased(productId, new TransactionDetails(new PurchaseInfo(purchaseData, signature)));
            }
        } catch (Exception e) {
            Log.e("iabv3", "Error in handleActivityResult", e);
            // Error 110 covers unreadable purchase data, including a missing INAPP_PURCHASE_DATA,
            // which makes the JSONObject constructor throw.
            reportBillingError(110, e);
        }
        return true;
    }

    /**
     * Runs once the service is bound: loads what the user owns, then tells the handler.
     */
    public class InitializationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the main thread because the service calls block.
            return loadOwnedPurchases();
        }

        @Override
        protected void onPostExecute(Boolean restored) {
            // With no handler there is nobody to tell, so even the missing-service check is
            // skipped.
            if (eventHandler == null) return;
            // A connection that brought no billing interface leaves the processor unpaid.
            if (!isInitialized()) {
                reportBillingError(113, null);
                return;
            }
            // Restored history is announced only when both caches loaded; onBillingInitialized
            // follows in either case.
            if (restored) {
                eventHandler.onPurchaseHistoryRestored();
            }
            eventHandler.onBillingInitialized();
        }
    }
}
