package com.garvanix.cmromdownloader.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import unnamed.VoteDownloadedBuildTask;

/**
 * Started with the extra "nameFile" when a build has been downloaded: fetches the users' rating
 * of that build (VoteDownloadedBuildTask stores it and finishes this activity).
 */
public class ActivityUpdateVotoDownloadedBuild extends AppCompatActivity {

    public String fileName;
    public Context context;

    public static String getFileName(ActivityUpdateVotoDownloadedBuild activity) {
        return activity.fileName;
    }

    public static Context getContext(ActivityUpdateVotoDownloadedBuild activity) {
        return activity.context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is its own context.
        context = this;
        // fileName is null when the intent carries no "nameFile" extra.
        fileName = getIntent().getStringExtra("nameFile");
        // Both fields are assigned before the task is created.
        new VoteDownloadedBuildTask(this, PreferenceManager.getDefaultSharedPreferences(this)).execute();
    }
}
