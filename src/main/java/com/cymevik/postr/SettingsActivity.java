package com.cymevik.postr;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, over the default shared preferences that Postr.getSharedPreferences gives.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen lists the items of R.xml.preferences in order; StartTest taps item 0 to bring
        // the tutorial back.
        addPreferencesFromResource(R.xml.preferences);
    }
}
