package unnamed;

import android.content.Intent;
import android.os.Bundle;

/**
 * A browser-tab launch: the VIEW intent that opens the page and the start options given with it.
 */
public final class IntentBundle {

    public final Intent intent;
    public final Bundle extras;

    public IntentBundle(Intent intent, Bundle extras) {
        this.intent = intent;
        this.extras = extras;
    }
}
