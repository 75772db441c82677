// Stand-in for the support library's android.support.v4.app.FragmentActivity: the framework activity and its fragment manager do the work.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    /**
     * The fragments of this activity; support fragments are framework fragments here, so the
     * activity's own fragment manager holds them.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
