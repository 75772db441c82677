/*
 * Declares four callbacks, one each for progress with an int, connection, a string result and a
 * string event, and each gets a Bundle of data.
 */
package unnamed;

import android.os.Bundle;

public class BrowserCallback {
    public void onProgress(int progress, Bundle data){
        throw null;
    }

    public void onConnected(Bundle data){
        throw null;
    }

    public void onResult(String result, Bundle data){
        throw null;
    }

    public void onEvent(String event, Bundle data){
        throw null;
    }
}
