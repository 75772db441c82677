// Stand-in for the social SDK's com.socialize.EntityUtils: entities kept in memory in this process, answered on the main thread.
package com.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;
import com.socialize.listener.entity.EntityGetListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The entities live in a map by key. saveEntity puts one there (a test or the start fills it);
 * getEntity answers later on the main thread, as the SDK does after its network call, with the
 * entity or, for an unknown key, a not-found error (result code 404).
 */
public class EntityUtils {

    private static final Map<String, Entity> ENTITIES = new HashMap<>();

    public static void saveEntity(Entity entity) {
        synchronized (ENTITIES) {
            ENTITIES.put(entity.getKey(), entity);
        }
    }

    /**
     * The context is ignored in this stub, unlike the SDK, which needs it.
     */
    public static void getEntity(Activity context, final String key, final EntityGetListener listener) {
        final Entity entity;
        synchronized (ENTITIES) {
            entity = ENTITIES.get(key);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (entity != null) {
                    listener.onGet(entity);
                } else {
                    listener.onError(new SocializeException("Entity not found: " + key, SocializeException.NOT_FOUND));
                }
            }
        });
    }
}
