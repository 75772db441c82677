/*
 * Re-arms the update-check and automatic-flash alarms from saved preferences each time the service
 * runs, then reacts to the build the device booted into. onHandleIntent first goes foreground on
 * API 26 and later, then calls registerComponents so the static class fields of
 * LineageUpdateHelper are set before any scheduling call. Each alarm keeps the date of its last
 * stored run, takes its hour and minute from a saved setting, and moves forward one interval if
 * that moment has passed. On LineageOS the running build date is compared with the stored
 * last-installed JSON, and an older or a newer build each gets its own handling.
 */
package com.garvanix.cmromdownloader.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;
import com.garvanix.cmromdownloader.receiver.FlashReceiver;

import java.sql.Timestamp;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BuildDao;
import unnamed.LineageUpdateHelper;
import unnamed.Utils;
import unnamed.PreviousBuildRunnable;

public class Boot_IntentService extends IntentService {

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public Boot_IntentService() {
        super(Boot_IntentService.class.getName());
    }

    /**
     * Sets the default activity, alarm receiver and flash receiver classes for {@link LineageUpdateHelper}.
     */
    public void registerComponents() {
        LineageUpdateHelper.mainActivityClass = MainActivity.class;
        LineageUpdateHelper.alarmReceiverClass = CheckBuildReceiver.class;
        LineageUpdateHelper.flashReceiverClass = FlashReceiver.class;
    }

    /**
     * Resets update checks alarm for when the device reboots and deletes old backups if necessary.
     *
     * @param intent The intent that launches this method
     */
    @Override
    public void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Notification id from the clock, kept between 1 and 10000: startForeground refuses 0.
        int notificationId = (int) (System.currentTimeMillis() % 10000) + 1;

        boolean isSchedulingEnabled;
        boolean isFlashSchedulingEnabled;
        long updateIntervalMillis;
        Timestamp currentBuildTimestamp;
        Timestamp lastInstalledBuildTimestamp;

        // From API 26 the service must call startForeground soon after being started in the
        // background, so a notification on the app's channel is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(getString(R.string.app_name));
            // The channel helper works on the builder before build() below, so whatever it sets on
            // the builder is carried into the posted notification.
            LineageUpdateHelper.ensureNotificationChannel((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE),
                    builder, NotificationManager.IMPORTANCE_DEFAULT);
            Notification notification = builder.build();
            // Below API 26 this block is skipped, so no notification is posted and the service
            // does not go foreground.
            startForeground(notificationId, notification);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        this.registerComponents();

        // Both switches default to off, so missing preferences schedule nothing.
        isSchedulingEnabled = sharedPreferences.getBoolean("scheduling", false);
        isFlashSchedulingEnabled = sharedPreferences.getBoolean("schedulingAutomaticFlash", false);

        // Update interval in milliseconds, derived from the "updateFreq" string with "5" when
        // unset; the flash branch reads the same key.
        updateIntervalMillis = LineageUpdateHelper.getUpdateIntervalMillis(sharedPreferences.getString("updateFreq", "5"));

        LineageUpdateHelper.writeLog(Utils.newBuilder("Entro Boot receiver. Build Installata: ")
                .append(LineageUpdateHelper.getLineageVersionLower()).toString());

        if (isSchedulingEnabled) {
            long lastCheckMillis;
            long orarioSchedulingMillis;
            long timeToCheckMillis;
            Calendar lastCheckCalendar;
            Calendar orarioSchedulingCalendar;

            lastCheckMillis = sharedPreferences.getLong("lastCheck", -1);
            orarioSchedulingMillis = sharedPreferences.getLong("orarioSchedulingLabel2", -1);

            lastCheckCalendar = Calendar.getInstance();
            lastCheckCalendar.setTimeInMillis(lastCheckMillis);

            // (Used calendar for getting hours and minutes from orarioSchedulingMillis)
            orarioSchedulingCalendar = Calendar.getInstance();
            orarioSchedulingCalendar.setTimeInMillis(orarioSchedulingMillis);
            // Only the hour and minute come from the scheduling setting; the date stays that of
            // the last check. Example: a last check on the 3rd at 14:05 and a setting of 08:30
            // give the 3rd at 08:30.
            lastCheckCalendar.set(Calendar.HOUR_OF_DAY, orarioSchedulingCalendar.get(Calendar.HOUR_OF_DAY));
            lastCheckCalendar.set(Calendar.MINUTE, orarioSchedulingCalendar.get(Calendar.MINUTE));

            timeToCheckMillis = lastCheckCalendar.getTimeInMillis();
            // If that moment has already passed, one update interval is added, once: with a
            // one-day interval the 3rd at 08:30 becomes the 4th at 08:30.
            if (Calendar.getInstance().after(lastCheckCalendar)) {
                timeToCheckMillis += updateIntervalMillis;
            }

            // Only the log line below reads this calendar; the alarm itself is set from
            // timeToCheckMillis.
            lastCheckCalendar.setTimeInMillis(timeToCheckMillis);

            LineageUpdateHelper.writeLog("Scheduling attivo, setto prossimo alarm: "
                    + lastCheckCalendar.getTime().toString());
            LineageUpdateHelper.scheduleUpdateAlarm(context, timeToCheckMillis);
        }

        if (isFlashSchedulingEnabled) {
            long timeToFlashMillis;
            Calendar lastCheckFlashCalendar;

            timeToFlashMillis = sharedPreferences.getLong("lastCheckFlash", -1);
            lastCheckFlashCalendar = Calendar.getInstance();
            lastCheckFlashCalendar.setTimeInMillis(timeToFlashMillis);

            String orarioStringa = sharedPreferences.getString("orarioSchedulingFlashLabel", "");
            // The flash time is stored as "HH:MM" text, so "07:45" sets hour 7 and minute 45; an
            // empty string keeps the time of day of the last flash check.
            if (!orarioStringa.equals("")) {
                String[] orarioTokenized = orarioStringa.split(":");
                String oraStringa = orarioTokenized[0];
                String minutiStringa = orarioTokenized[1];

                int ora = Integer.parseInt(oraStringa);
                int minuti = Integer.parseInt(minutiStringa);

                lastCheckFlashCalendar.set(Calendar.HOUR_OF_DAY, ora);
                lastCheckFlashCalendar.set(Calendar.MINUTE, minuti);
            }

            timeToFlashMillis = lastCheckFlashCalendar.getTimeInMillis();
            if (Calendar.getInstance().after(lastCheckFlashCalendar)) {
                // The flash repeats on the interval FlashReceiver uses.
                timeToFlashMillis += LineageUpdateHelper.getFlashIntervalMillis(sharedPreferences.getString("updateFreq", "5"));
            }

            // The calendar is refreshed here but is not read again; only timeToFlashMillis reaches
            // the alarm.
            lastCheckFlashCalendar.setTimeInMillis(timeToFlashMillis);

            LineageUpdateHelper.scheduleFlashAlarm(context, timeToFlashMillis, false);
        }

        // The build comparison and everything after it run only on LineageOS; elsewhere the
        // service ends after scheduling.
        if (LineageUpdateHelper.isLineageOs()) {

            if (sharedPreferences.contains("lastBuildInstalledLabel")) {
                try {
                    JSONObject lastBuildInstalledJson = new JSONObject(
                            sharedPreferences.getString("lastBuildInstalledLabel", ""));
                    // The stored datetime is in seconds and goes through secondsToMillis like the
                    // running build's date, so both Timestamps compare on the same scale.
                    int lastBuildInstalledDatetime = lastBuildInstalledJson.getInt("datetime");
                    lastInstalledBuildTimestamp =
                            new Timestamp(LineageUpdateHelper.secondsToMillis(lastBuildInstalledDatetime));
                    currentBuildTimestamp =
                            new Timestamp(LineageUpdateHelper.secondsToMillis(LineageUpdateHelper.getBuildDate()));

                    // Equal dates match neither branch, so rebooting into the same build changes
                    // nothing here.
                    if (currentBuildTimestamp.before(lastInstalledBuildTimestamp)) {
                        // The running build is older than the last installed one: handle it after a 10 seconds delay
                        Runnable previousBuildRunnable = new PreviousBuildRunnable(this, context, lastBuildInstalledJson, sharedPreferences);

                        // Posted on the main looper: this worker thread's looper quits when
                        // onHandleIntent returns.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(previousBuildRunnable, 10000);
                    } else if (currentBuildTimestamp.after(lastInstalledBuildTimestamp)) {
                        // Newer build installed
                        sharedPreferences.edit().putLong("timestampBootCurrentBuild", Calendar.getInstance().getTimeInMillis()).apply();
                        // RateNotifierReceiver subtracts the current battery percent from this
                        // value and treats a drop under 33 points as light use, while the boot
                        // time stored above limits its one-hour retries to the first 18 hours.
                        sharedPreferences.edit().putInt("percentualeBatteriaBootCurrentBuild", LineageUpdateHelper.getBatteryPercent(context)).apply();

                        LineageUpdateHelper.saveInstalledBuildInfo(sharedPreferences);

                        LineageUpdateHelper.showMessageNotification(context,
                                context.getString(R.string.new_build_installed_success));

                        sharedPreferences.edit().putBoolean("camePreviousBuild", false).apply();

                        // Check if auto-delete is enabled
                        int howLongToSaveBuilds = sharedPreferences.getInt("whenExecuteAutoDeleteLabel", 0);

                        // A value of 0, which is also the default when unset, runs the backup
                        // clean-up right after a newer build boots.
                        if (howLongToSaveBuilds == 0) {
                            LineageUpdateHelper.autoDeleteBackups(this, sharedPreferences);
                        }

                        BuildDao buildDatabaseController = new BuildDao(context);
                        // The row is looked up by the running build's zip name; a build that is
                        // not in the database is skipped.
                        UpdateInfo build = buildDatabaseController.findBuild(LineageUpdateHelper.getZipName(), false);

                        if (build != null) {
                            build.setHasBeenFlashed(true);

                            // Update the model on the database
                            buildDatabaseController.save(build);
                        }

                        boolean rateCurrentBuildDialog = sharedPreferences.getBoolean("rateCurrentBuildDialog", false);
                        // Arms the rate check 36 hours ahead with the same helper
                        // RateNotifierReceiver uses for its one-hour retries; off by default.
                        if (rateCurrentBuildDialog)
                            LineageUpdateHelper.scheduleAlarmHours(context, LineageUpdateHelper.getZipName(), 36);
                    }
                } catch (JSONException e) {
                    // A label that is not valid JSON or has no integer "datetime" lands here, so
                    // neither the older-build nor the newer-build handling runs.
                    e.printStackTrace();
                    // At least update the label
                    LineageUpdateHelper.saveInstalledBuildInfo(sharedPreferences);
                }
            } else { // No "lastBuildInstalledLabel" stored yet
                // On the first run with no stored label the current build is only recorded; no
                // install notification, backup deletion or rate alarm happens until a later build
                // change.
                LineageUpdateHelper.saveInstalledBuildInfo(sharedPreferences);
            }
        }
    }
}
