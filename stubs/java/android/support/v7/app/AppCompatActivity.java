// Stand-in for the support library's android.support.v7.app.AppCompatActivity: the framework activity and its action bar do the work.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    /**
     * Makes the toolbar this activity's action bar. As with the support library, the theme must
     * have no window action bar of its own (a NoActionBar theme).
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
