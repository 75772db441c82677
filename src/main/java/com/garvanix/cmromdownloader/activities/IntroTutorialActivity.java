package com.garvanix.cmromdownloader.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.garvanix.cmromdownloader.R;

import unnamed.IntroChooseRomFragment;
import unnamed.IntroFinishClickListener;
import unnamed.IntroSettingsClickListener;

/**
 * The intro for a phone whose system the app does not support: asks whether it runs the stock
 * system or a custom one and shows what to do in each case.
 */
public class IntroTutorialActivity extends AppCompatActivity {

    public Context context;

    public static Context getContext(IntroTutorialActivity activity) {
        return activity.context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is its own context, reachable through getContext.
        context = this;
        // The layout must be set before the fragment is added into its frame and before the
        // buttons are looked up.
        setContentView(R.layout.intro_tutorial_activity);

        // On a re-creation the fragment manager restores the fragment shown before.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_layout_intro_activity_no_lineage, new IntroChooseRomFragment())
                    .commit();
        }

        // On a re-creation the views are new, so the listeners are attached again every time.
        Button finishButton = (Button) findViewById(R.id.finish_button_intro_activity);
        Button settingsButton = (Button) findViewById(R.id.settings_button_intro_activity);
        finishButton.setOnClickListener(new IntroFinishClickListener(this));
        settingsButton.setOnClickListener(new IntroSettingsClickListener(this));
    }
}
