/*
 * Activity opened with a "filename" extra. It may first report to Google Analytics how long after
 * the stored rating-notification timestamp it was opened. Then, if the "camePreviousBuild"
 * preference is set, it asks the user to confirm the return to an older build; otherwise it opens
 * the ratings screen for that file and closes itself. The same preference decides both whether the
 * delay is reported and which branch runs.
 */
package com.garvanix.cmromdownloader.receiver;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvanix.cmromdownloader.R;

import java.util.Calendar;

import unnamed.LineageUpdateHelper;
import unnamed.OlderBuildConfirmListener;
import unnamed.OlderBuildCancelListener;

/* Activity che gestisce il ritorno a una build precedente;
*  altrimenti apre la valutazione della build indicata
*
*/

public class ActivityBootReceiver extends AppCompatActivity{

    /**
     * Read from preferences in onCreate; when true, the delay event is skipped and the
     * confirmation dialog is shown.
     */
    public boolean cameFromPreviousBuild;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        cameFromPreviousBuild = preferences.getBoolean("camePreviousBuild", false);
        String nameFile = getIntent().getStringExtra("filename");
        long timestamp = preferences.getLong("timestampNotificaVoto", -1);

        if( (timestamp != -1) && (!cameFromPreviousBuild) ){
            Calendar calendario = Calendar.getInstance();
            long currentTimeMillis = calendario.getTimeInMillis();

            // Whole minutes since the stored timestamp. For example, 90,000,000 ms elapsed gives
            // 90,000 s and 1,500 minutes, which is over 1,440 and so falls in the five-day bucket.
            long deltaMinutes =  ((currentTimeMillis - timestamp) / 1000) / 60;

            String label = null;

            // Up to 1,440 minutes is labelled as within a day and up to 7,200 as within five days;
            // a longer delay leaves label null and nothing is sent.
            if(deltaMinutes <= 24*60 ){
                label = "datiRitardi_24h";

            } else{
                if(deltaMinutes <= 24*60*5 ){
                    label = "datiRitardi_5gg";

                }
            }

            if(label != null){
                Tracker t = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Ritardo launchNotification-voto")
                        .setAction("Ritardo launchNotification-voto")
                        .setLabel(label)
                        .setValue(deltaMinutes).build());

            }
        }

        if(cameFromPreviousBuild){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.detectedReturnOlderBuild));
            // This branch does not call finish, so the activity stays open under the dialog.
            builder.setPositiveButton(getString(R.string.ok), new OlderBuildConfirmListener(this, this, nameFile));
            builder.setNegativeButton(getString(R.string.cancel), new OlderBuildCancelListener(this));
            builder.show();


        } else{
            // finish is called right after opening the ratings so this activity does not remain in
            // the back stack.
            LineageUpdateHelper.openRatings(this, nameFile);
            finish();

        }

    }
}
