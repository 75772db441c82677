package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * The recovery picked in the selector ("TWRP" or "CWM") is stored as recoveryInstalledLabel, which
 * rebootToRecovery and the settings read; then the selector closes.
 */
public class RecoveryChoiceListener implements AdapterView.OnItemClickListener {

    public final SharedPreferences preferences;
    public final ArrayList<String> recoveries;
    public final Context context;
    public final Dialog dialog;

    public RecoveryChoiceListener(SharedPreferences preferences, ArrayList<String> recoveries, Context context,
                                  Dialog dialog) {
        this.preferences = preferences;
        this.recoveries = recoveries;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes recoveries, so the list must follow the selector's item order. The
        // stored value is the list entry itself.
        preferences.edit().putString("recoveryInstalledLabel", recoveries.get(position)).apply();
        // apply updates the in-memory preferences at once, so readers right after see the choice.
        dialog.dismiss();
    }
}
