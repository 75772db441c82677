package com.garvanix.cmromdownloader.activities;

import android.preference.PreferenceActivity;

/**
 * Base of the settings screen. The screen only uses what PreferenceActivity already gives
 * (addPreferencesFromResource, findPreference, its list layout); its toolbar is a view it adds
 * itself, so no action-bar delegate is needed here.
 */
@SuppressWarnings("deprecation")
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
}
