package com.garvanix.cmromdownloader.models;

/**
 * One entry of the changes list that the changelog site serves, read by Gson field by field.
 */
public class Change {

    /**
     * Gson fills these by matching JSON keys to field names, so names like short_id must stay
     * exactly as the site sends them.
     */
    public String subject;
    public String project;
    public String updated;
    public String info;
    public String short_id;
    /**
     * Set only on the build rows of the old-builds list (Util.dividiOldChangelogSezioni): the
     * build's date in seconds; those rows also carry the build's file name as subject, its
     * download URL as project and its checksum as updated.
     */
    public long timestamp_dividiOldBuilds;

    public Change() {
    }

    /**
     * On every row except the old-builds rows this stays 0.
     */
    public long getTimestamp_dividiOldBuilds() {
        return timestamp_dividiOldBuilds;
    }

    public String getSubject() {
        return subject;
    }

    public String getProject() {
        return project;
    }

    /**
     * When the change was last updated, as "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public String getUpdated() {
        return updated;
    }

    public String getInfo() {
        return info;
    }

    public String getShort_id() {
        return short_id;
    }
}
