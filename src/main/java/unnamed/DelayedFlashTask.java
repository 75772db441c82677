package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.receiver.FlashReceiver;

/**
 * Runs when the scheduled flash's two-minute warning has passed: unless the user pressed cancel
 * on the notification (MainActivity stores cancelAutoFlashROM) or the build's rating is below the
 * one set, the latest downloaded build is flashed through recovery.
 */
public class DelayedFlashTask implements Runnable {
    public final FlashReceiver receiver;
    public final SharedPreferences preferences;
    public final BuildDao buildDao;
    public final Context context;

    public DelayedFlashTask(FlashReceiver receiver, SharedPreferences preferences, BuildDao buildDao, Context context) {
        this.receiver = receiver;
        this.preferences = preferences;
        this.buildDao = buildDao;
        this.context = context;
    }

    @Override
    public void run() {
        // The screen lock is released first, whatever the outcome; the held check avoids releasing
        // a lock not held.
        if (CommentApi.screenWakeLock != null && CommentApi.screenWakeLock.isHeld()) {
            CommentApi.screenWakeLock.release();
        }
        if (preferences.getBoolean("cancelAutoFlashROM", false)) {
            // Cancelled: clear the request so the next scheduled flash runs.
            preferences.edit().putBoolean("cancelAutoFlashROM", false).apply();
            LineageUpdateHelper.writeLog("Flash - annullato dall'utente");
            return;
        }
        // By now the vote activity FlashReceiver opened has stored the build's users' rating.
        if (!LineageUpdateHelper.shouldFlashByVote(preferences)) {
            LineageUpdateHelper.writeLog("Flash - voto troppo basso");
            // A refused flash also removes the notification.
            LineageUpdateHelper.cancelFlashNotification(context);
            return;
        }
        UpdateInfo latestUpdate = buildDao.findLatestBuild();
        // Without a stored build the name saved under "nameFile" is used instead.
        String fileName = (latestUpdate != null) ? latestUpdate.getName() : preferences.getString("nameFile", "");
        // With no name to flash it stops here and the notification stays.
        if (fileName.equals("")) {
            return;
        }
        LineageUpdateHelper.writeLog("Flash - avvio " + fileName);
        // The notification is removed before the phone restarts into recovery.
        LineageUpdateHelper.cancelFlashNotification(context);
        LineageUpdateHelper.rebootToRecovery(context, fileName);
    }
}
