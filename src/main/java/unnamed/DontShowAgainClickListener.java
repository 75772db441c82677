package unnamed;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Stops the prompt from being shown again, then closes the dialog.
 */
public final class DontShowAgainClickListener implements View.OnClickListener {
    public final SharedPreferences.Editor editor;
    public final Dialog dialog;

    public DontShowAgainClickListener(SharedPreferences.Editor editor, Dialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // A null editor skips the preference write but still dismisses the dialog.
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            // commit writes synchronously, so the flag is stored before the dialog closes.
            editor.commit();
        }
        dialog.dismiss();
    }
}
