// Stand-in for the support library's android.support.v4.app.ShareCompat: builds the ACTION_SEND intent the way the support library does.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public class ShareCompat {

    public static final String EXTRA_CALLING_PACKAGE = "android.support.v4.app.EXTRA_CALLING_PACKAGE";
    public static final String EXTRA_CALLING_ACTIVITY = "android.support.v4.app.EXTRA_CALLING_ACTIVITY";

    public static class IntentBuilder {
        private final Intent intent;

        public IntentBuilder(Activity launchingActivity) {
            intent = new Intent().setAction(Intent.ACTION_SEND);
            intent.putExtra(EXTRA_CALLING_PACKAGE, launchingActivity.getPackageName());
            intent.putExtra(EXTRA_CALLING_ACTIVITY, launchingActivity.getComponentName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }

        public IntentBuilder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public IntentBuilder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
