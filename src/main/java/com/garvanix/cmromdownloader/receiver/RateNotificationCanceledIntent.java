package com.garvanix.cmromdownloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.CommentApi;
import unnamed.LineageUpdateHelper;

/**
 * Receives the delete intent of the rating notification, so dismissals are counted apart from
 * shown prompts.
 */
public class RateNotificationCanceledIntent extends BroadcastReceiver {

    /**
     * This member is called when the user cancel the request vote notification.
     *
     * @param context The applicative context
     * @param intent The intent that launches this method
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        CommentApi.logEvent(context, "Ritardo launchNotification-voto", "notificaCancellata", LineageUpdateHelper.getDeviceName());
    }
}
