package com.garvanix.cmromdownloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvanix.cmromdownloader.services.Boot_IntentService;

/* Riceve BOOT_COMPLETED e avvia Boot_IntentService,
*  che riprogramma gli alarm e controlla la build installata
*
*/

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so only a completed boot starts the service.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        Intent serviceIntent = new Intent(context, Boot_IntentService.class);
        // The service calls startForeground from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else context.startService(serviceIntent);
    }
}
