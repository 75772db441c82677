/*
 * Concrete subclass that makes the abstract Stub instantiable; Stub.onTransact handles all of its
 * transactions.
 */
package unnamed;

import android.support.customtabs.PostMessageService;

public class PostMessageBinder extends IPostMessageService.Stub {
    public PostMessageBinder(PostMessageService service) {}
}
