// Stand-in for the social SDK's com.socialize.listener.entity.EntityGetListener: the answer to EntityUtils.getEntity.
package com.socialize.listener.entity;

import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;

public abstract class EntityGetListener {

    public abstract void onGet(Entity entity);

    public abstract void onError(SocializeException error);

    /**
     * True when the call failed only because no entity has the key.
     */
    public boolean isNotFoundError(SocializeException error) {
        return error != null && error.getResultCode() == SocializeException.NOT_FOUND;
    }
}
