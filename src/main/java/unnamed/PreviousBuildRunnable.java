/*
 * Handles a boot into a build older than the last one recorded: it logs the newer build's file
 * name, sets camePreviousBuild, stores the running build as the installed one, and posts a
 * notification whose tap opens ActivityBootReceiver with that newer file name. The creator passes
 * in every field once, and run only reads them. BootTest sees none of these effects right after
 * the boot service's handling, only after the main looper has advanced ten seconds.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.receiver.ActivityBootReceiver;
import com.garvanix.cmromdownloader.services.Boot_IntentService;

import org.json.JSONObject;

/**
 * Runs after a boot into a build older than the last one installed: remembers the return
 * (camePreviousBuild, read by ActivityBootReceiver), stores the running build as the installed
 * one and posts a notification that asks to rate the newer build that was left.
 */
public class PreviousBuildRunnable implements Runnable {
    public final Boot_IntentService service;
    public final Context context;
    public final JSONObject lastBuildInstalledJson;
    public final SharedPreferences sharedPreferences;

    public PreviousBuildRunnable(Boot_IntentService service, Context context, JSONObject lastBuildInstalledJson,
                                 SharedPreferences sharedPreferences) {
        this.service = service;
        this.context = context;
        this.lastBuildInstalledJson = lastBuildInstalledJson;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void run() {
        // A missing filename key yields an empty string instead of an exception, so the log line
        // and the notification extra still get a value.
        String newerBuild = lastBuildInstalledJson.optString("filename", "");
        LineageUpdateHelper.writeLog("Ritorno a build precedente da: " + newerBuild);

        // The flag is written before the installed-build info is replaced. apply writes to disk
        // later, but readers of this SharedPreferences see the new values at once.
        sharedPreferences.edit().putBoolean("camePreviousBuild", true).apply();
        // From here the stored label names the running build, so a later boot of this same build
        // takes neither branch, as BootTest.sameBuildChangesNothing expects.
        LineageUpdateHelper.saveInstalledBuildInfo(sharedPreferences);

        Intent intent = new Intent(context, ActivityBootReceiver.class);
        // The newer build's name travels as the filename extra, and BootTest expects
        // ActivityBootReceiver to pass it on to the rating screen.
        intent.putExtra("filename", newerBuild);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same number is the request code here and the notification id below.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with this request
        // code, and FLAG_IMMUTABLE fixes the intent so the receiver of the tap cannot change it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 37367, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.notification);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.detectedReturnOlderBuild));
        builder.setContentIntent(pendingIntent);
        // The channel is set up on the builder before build(), so the posted notification carries
        // it.
        LineageUpdateHelper.ensureNotificationChannel(notificationManager, builder, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.notify(37367, builder.build());
    }
}
