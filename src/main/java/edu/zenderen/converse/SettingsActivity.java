package edu.zenderen.converse;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows res/xml/preferences.xml. Each preference is stored under its pref_key_* in the default
 * shared preferences, where the other screens read it.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
