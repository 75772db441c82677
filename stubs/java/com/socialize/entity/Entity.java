// Stand-in for the social SDK's com.socialize.entity.Entity: a keyed thing (here a build page) with a metadata text.
package com.socialize.entity;

public class Entity {

    private final String key;
    /**
     * No getName here, unlike the SDK.
     */
    private final String name;
    private String metaData;

    private Entity(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public static Entity newInstance(String key, String name) {
        return new Entity(key, name);
    }

    public String getKey() {
        return key;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }
}
