package org.norretro.raspcucco.ui.settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.norretro.raspcucco.MainActivity;
import org.norretro.raspcucco.R;

/**
 * The preferences MainActivity reads. A topic switch (un)subscribes its topic at once and a new
 * language restarts the activity; the bottom bar and the start view are read at the next start.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
        findPreference("switch_preference_processing").setOnPreferenceChangeListener(this);
        findPreference("switch_preference_good").setOnPreferenceChangeListener(this);
        findPreference("switch_preference_new_versione").setOnPreferenceChangeListener(this);
        findPreference("locale").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MainActivity activity = (MainActivity) getActivity();
        switch (preference.getKey()) {
            case "switch_preference_processing":
                activity.subscribeToTopic(getString(R.string.topic_processing), (Boolean) newValue);
                break;
            case "switch_preference_good":
                activity.subscribeToTopic(getString(R.string.topic_good), (Boolean) newValue);
                break;
            case "switch_preference_new_versione":
                activity.subscribeToTopic(getString(R.string.topic_new), (Boolean) newValue);
                break;
            case "locale":
                // Inflated views keep their text, so the activity is built again in the new
                // language once the value is stored.
                activity.restart();
                break;
        }
        return true;
    }
}
