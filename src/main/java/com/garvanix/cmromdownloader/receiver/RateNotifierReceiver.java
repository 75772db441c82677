package com.garvanix.cmromdownloader.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.garvanix.cmromdownloader.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import unnamed.CommentApi;
import unnamed.LineageUpdateHelper;
import unnamed.RootUtils;

public class RateNotifierReceiver extends BroadcastReceiver {

    /**
     * Decides, from the charge and usage time of the device, whether to show the rate notification now
     * or to re-schedule this receiver.
     *
     * @param context The applicative context
     * @param intent The intent that launches this method
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // -1 marks "unknown"; it is not above 60, so a failed read falls through to the usage
        // check instead of prompting at once.
        int totalMinutesPlugged = -1;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (RootUtils.isRooted()) {

            try {
                Process su = Runtime.getRuntime().exec("su");
                DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());
                // With --checkin the output is comma separated; the grep keeps the first record
                // whose fourth field is "m", and field 4 of that record is read below as
                // milliseconds.
                outputStream.writeBytes("dumpsys batterystats --charged --checkin | grep -e '9,.,l,m,.*'" + '\n');
                // The shell is told to exit before the read, so a grep that matches nothing ends
                // the output instead of leaving readLine waiting.
                outputStream.write("sync\n".getBytes());
                outputStream.write("exit\n".getBytes());
                outputStream.flush();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(su.getInputStream()));
                String line = bufferedReader.readLine();

                // If the shell prints nothing, line is null and split throws; the catch leaves
                // totalMinutesPlugged at -1.
                String[] lineSplitted = line.split(",");

                outputStream.flush();
                outputStream.close();
                bufferedReader.close();
                su.waitFor();

                // Milliseconds to whole minutes, truncated: 5,400,000 ms / 1000 / 60 = 90 minutes,
                // which passes the 60 minute test.
                totalMinutesPlugged = (int) ((Long.parseLong(lineSplitted[4]) / 1000) / 60);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // More than an hour on charge counts as enough use, so the prompt goes on to the
            // notification-count check.
            if (totalMinutesPlugged > 60) {
                // lancia rate dialog
                checkRateNotification(context, sharedPreferences, intent);

            } else {
                // user carica da - di un'ora

                int totalMinutesInUse = -1;

                // controlla che l uso sia almeno di 420 minuti

                try {
                    Process su = Runtime.getRuntime().exec("su");
                    DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());
                    outputStream.writeBytes(
                            "dumpsys batterystats --charged --checkin | grep -e '9,.,l,bt,.*'" + '\n');
                    outputStream.write("sync\n".getBytes());
                    outputStream.write("exit\n".getBytes());
                    outputStream.flush();

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(su.getInputStream()));
                    String line = bufferedReader.readLine();

                    String[] lineSplitted = line.split(",");

                    outputStream.flush();
                    outputStream.close();
                    bufferedReader.close();
                    su.waitFor();

                    // Here field 5 of the "bt" record is the usage time; 25,200,000 ms gives 420
                    // minutes, exactly the threshold.
                    totalMinutesInUse = (int) ((Long.parseLong(lineSplitted[5]) / 1000) / 60);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (totalMinutesInUse >= 420) {
                    // ha usato lo smartphone abbastanza --> > 7 ore
                    // ora bisogna verificare se ha avuto un basso utlizzo della batteria

                    int diff;
                    // Battery percent saved at the first boot of a newly installed build; -1 means
                    // it was never stored.
                    int charge = sharedPreferences.getInt("percentualeBatteriaBootCurrentBuild", -1);
                    if (charge != -1)
                        diff = charge - LineageUpdateHelper.getBatteryPercent(context);
                    else
                        diff = 100;

                    // Less than 33 points drained since that boot counts as light use, so the
                    // check is retried in an hour instead of prompting. A missing baseline gives
                    // diff 100, which prompts.
                    if (diff < 33) {
                        // non ha usato lo smartphone molto --> <33% di batteria usata
                        if (getHoursSinceBoot(sharedPreferences) < 18) {
                            // non devo schedulare nuovo check se sono passate piu delle 18 ore dal boot
                            LineageUpdateHelper.scheduleAlarmHours(context, LineageUpdateHelper.getZipName(), 1);
                        }
                    } else {
                        // ha utlizzato lo smartphone: diff >= 33
                        checkRateNotification(context, sharedPreferences, intent);
                    }
                } else {
                    // ha usato lo smartphone NON abbastanza

                    if (getHoursSinceBoot(sharedPreferences) < 18) {
                        // non devo scheduaare nuovo check se sono passate piu delle 18 ore dal boot
                        LineageUpdateHelper.scheduleAlarmHours(context, LineageUpdateHelper.getZipName(), 1);
                    }
                }
            }

        } else {
            // se non e rootato lancio la notifica subito
            showRateNotification(context, intent, sharedPreferences);
        }
    }

    /**
     * Shows the rating notification.
     *
     * @param context The applicative context
     * @param intent The intent
     * @param sharedPreferences The shared preferences for the component
     */
    public final void showRateNotification(Context context, Intent intent, SharedPreferences sharedPreferences) {
        // Logs under the same event name as the dismissal receiver, with a different label, so
        // shown and dismissed prompts can be compared.
        CommentApi.logEvent(context, "Ritardo launchNotification-voto", "notificaLanciata", LineageUpdateHelper.getDeviceName());

        // Reset the counter for the number of try of this notification
        sharedPreferences.edit().putInt("numeroRinviiRichiestaVoto", 0).commit();

        // Inserisco in prefs il timestamp della notifica voto
        Calendar calendarTime = Calendar.getInstance();
        // commit() writes synchronously, so the counter and timestamp are stored before the
        // notification is posted.
        sharedPreferences.edit().putLong("timestampNotificaVoto", calendarTime.getTimeInMillis()).commit();

        // Notifica
        Intent rateBuildIntent = new Intent(context, ActivityBootReceiver.class); // o activity a cui fare puntare la notifica

        // passo il nome alla classe ActivityBootReceiver
        rateBuildIntent.putExtra("filename", intent.getStringExtra("filename"));

        rateBuildIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request codes differ from the delete intent's code, and FLAG_UPDATE_CURRENT replaces the
        // extras of an earlier pending intent, so the filename is always the latest one.
        PendingIntent pendingIntentIntent = PendingIntent
                .getActivity(context, 37365, rateBuildIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Fires when the user swipes the notification away; tapping it runs the content intent
        // instead, and setAutoCancel removes it.
        Intent intentCanc = new Intent(context, RateNotificationCanceledIntent.class);
        PendingIntent pendingIntentCanc =
                PendingIntent.getBroadcast(context, 37369, intentCanc, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builderRating =
                new NotificationCompat.Builder(context, "10001").setSmallIcon(R.drawable.notification)
                        .setContentTitle(context.getString(R.string.rateUpdateNotifyTitle))
                        .setContentText(context.getString(R.string.rateUpdateNotifyText))
                        .setContentIntent(pendingIntentIntent).setAutoCancel(true)
                        .setDeleteIntent(pendingIntentCanc);

        Notification notificationRating = builderRating.build();

        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        LineageUpdateHelper.ensureNotificationChannel(notificationManager, new Notification.Builder(context), NotificationManager.IMPORTANCE_DEFAULT);

        // A fixed id means a second prompt replaces the first instead of stacking.
        final int idNotificationRating = 1987316;
        notificationManager.notify(idNotificationRating, notificationRating);
    }

    /**
     * Checks if some screen notifications is currently active. The app listened notification for the rating is counted, too.
     * If the screen notifications are more than 3, the receiver is re-scheduled to be tried in the next hour, otherwise the rate notification is shown immediatly.
     *
     * @param context The applicative context
     * @param sharedPreferences The shared preferences for the component
     * @param intent The intent that launches this receiver
     */
    public final void checkRateNotification(Context context, SharedPreferences sharedPreferences, Intent intent) {
        // -1 is never above 3, so a failed count shows the notification at once.
        int numberOfNotifications = -1;

        try {

            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());
            // Counts lines containing NotificationRecord; this includes the rating notification
            // itself if it is already posted.
            outputStream
                    .writeBytes("dumpsys notification | grep \"NotificationRecord\" |wc -l" + '\n');
            outputStream.flush();

            BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(su.getInputStream()));

            outputStream.write("sync\n".getBytes());
            outputStream.write("exit\n".getBytes());

            String line = bufferedReader.readLine();

            outputStream.flush();
            outputStream.close();
            bufferedReader.close();

            numberOfNotifications = Integer.parseInt(line);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The prompt is postponed at most three times, one hour apart, and only within 18 hours of
        // the build's first boot; after that it is shown regardless.
        if (numberOfNotifications > 3) {
            // numero elevato di notifiche

            int rinvii = sharedPreferences.getInt("numeroRinviiRichiestaVoto", 0);

            if (rinvii >= 3) {
                // ha superato il numero consentito di check, notifico
                showRateNotification(context, intent, sharedPreferences);
            } else {
                // mi stoppo solo se sono passate meno di 18 ore dal boot
                if (getHoursSinceBoot(sharedPreferences) < 18) {
                    LineageUpdateHelper.scheduleAlarmHours(context, LineageUpdateHelper.getZipName(), 1);
                    // salvo in sharedpref il numero di rinvii
                    sharedPreferences.edit().putInt("numeroRinviiRichiestaVoto", (rinvii + 1)).commit();
                } else {
                    // non ho piu check da fare, notifico
                    showRateNotification(context, intent, sharedPreferences);
                }
            }
        } else {
            // il numero e basso, notifico
            showRateNotification(context, intent, sharedPreferences);
        }
    }

    /**
     * Retrieves the hour passed between the moment of the boot after the last update install and now
     *
     * @param sharedPreferences The shared preferences for the component
     * @return The number of hours since boot, or -1 if the boot timestamp is unknown
     */
    public final double getHoursSinceBoot(SharedPreferences sharedPreferences) {
        double hoursSinceBoot;
        long bootTimestamp = sharedPreferences.getLong("timestampBootCurrentBuild", -1);

        if (bootTimestamp != -1) {
            Calendar now = Calendar.getInstance();
            long nowMillis = now.getTimeInMillis();
            // Wall-clock difference in hours as a fraction: 5,400,000 ms gives 1.5 hours.
            hoursSinceBoot = ((double) (nowMillis - bootTimestamp) / 1000) / 60 / 60;
        } else {
            hoursSinceBoot = -1;
        }

        return hoursSinceBoot;
    }
}
