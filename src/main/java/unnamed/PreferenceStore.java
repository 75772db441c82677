/*
 * Wraps the app's default SharedPreferences for one Context, with string put and get that fall
 * back when no preferences object is returned; PurchaseCache builds on it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {
    public Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    public final SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public String getPreferencesName() {
        // Builds the default preferences file name: the package name followed by "_preferences".
        // PurchaseCache uses it as the front of its storage keys.
        return this.context.getPackageName() + "_preferences";
    }

    public boolean putString(String key, String value) {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return false;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes synchronously but its result is ignored, so true only means an editor was
        // obtained.
        editor.commit();
        return true;
    }

    public String getString(String key, String defValue) {
        SharedPreferences pref = getPreferences();
        if (pref == null) {
            return defValue;
        }
        return pref.getString(key, defValue);
    }
}
