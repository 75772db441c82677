package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

public final class RateAppClickListener implements View.OnClickListener {
    public final Context context;
    public final SharedPreferences.Editor editor;

    public final Dialog dialog;

    public RateAppClickListener(Context context, SharedPreferences.Editor editor, Dialog dialog) {
        this.context = context;
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Marks the app as rated in the default preferences, whether or not an editor was
        // supplied.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hasRatedApp", true).apply();
        if (editor != null) {
            // The editor is optional; with one, the prompt is also suppressed for good.
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        // Opens the store page for this package through the market URI scheme.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CommentApi.packageName)));
        dialog.dismiss();
    }
}
