package unnamed;

import android.content.Intent;
import android.os.Bundle;

/**
 * The access argument is not stored.
 */
public final class IntentBundle {

    public final Intent intent;
    public final Bundle extras;

    public IntentBundle(Intent intent, Bundle extras, IntentBundleAccess access) {
        this.intent = intent;
        this.extras = extras;
    }
}
