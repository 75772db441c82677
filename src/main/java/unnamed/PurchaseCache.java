/*
 * Keeps a map from product id to PurchaseInfo and mirrors it into one preferences string, with a
 * version stamp under a second key. The constructor loads the stored entries. addPurchase first
 * reloads if another instance has saved a different version, then adds an id only if it is new and
 * saves. Each save writes the current time in milliseconds as the new version, which is how
 * reloadIfStale notices writes made elsewhere.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.anjlab.android.iab.v3.PurchaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class PurchaseCache extends PreferenceStore {
    public HashMap<String, PurchaseInfo> purchases = new HashMap<>();
    public String storageKey;
    public String version;

    public PurchaseCache(Context context, String keyPrefix) {
        super(context);
        this.storageKey = keyPrefix;
        load();
    }

    public final void save() {
        ArrayList<String> items = new ArrayList<>();
        for (String key : this.purchases.keySet()) {
            PurchaseInfo pi = this.purchases.get(key);
            // Each entry is id>>>>>responseData>>>>>signature, and entries are joined by #####.
            // For example, two purchases give "a>>>>>d1>>>>>s1#####b>>>>>d2>>>>>s2".
            StringBuilder append = Utils.newBuilderWith(key, ">>>>>").append(pi.responseData).append(">>>>>").append(pi.signature);
            items.add(append.toString());
        }
        putString(getStorageKey(), TextUtils.join("#####", items));
        this.version = Long.toString(new Date().getTime());
        putString(getStorageKey() + ".version", this.version);
    }

    public final String readVersion() {
        // "0" is returned when nothing has been saved yet.
        return getString(getStorageKey() + ".version", "0");
    }

    public final String getStorageKey() {
        return getPreferencesName() + this.storageKey;
    }

    public void addPurchase(String productId, String value, String signature) {
        reloadIfStale();
        // An id that is already present is neither replaced nor saved again.
        if (!this.purchases.containsKey(productId)) {
            this.purchases.put(productId, new PurchaseInfo(value, signature));
            save();
        }
    }

    public final void load() {
        for (String item : getString(getStorageKey(), "").split(Pattern.quote("#####"))) {
            if (!TextUtils.isEmpty(item)) {
                String[] split = item.split(Pattern.quote(">>>>>"));
                // Three or more parts keep the signature, exactly two give a null signature, and a
                // single part is dropped; parts after the third are ignored.
                if (split.length > 2) {
                    this.purchases.put(split[0], new PurchaseInfo(split[1], split[2]));
                } else if (split.length > 1) {
                    this.purchases.put(split[0], new PurchaseInfo(split[1], null));
                }
            }
        }
        this.version = readVersion();
    }

    public final void reloadIfStale() {
        if (!this.version.equalsIgnoreCase(readVersion())) {
            // The map is cleared first because load only adds entries, so ids removed elsewhere
            // would otherwise remain.
            this.purchases.clear();
            load();
        }
    }

    @Override
    public String toString() {
        return TextUtils.join(", ", this.purchases.keySet());
    }
}
