/*
 * Preference fragment built from the podcast_preferences XML that keeps each list preference's
 * summary showing its chosen entry. It listens for shared-preference changes only while resumed,
 * registering in onResume and unregistering in onPause.
 */
package com.galrivio.abdulahaljuhani;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The key must match the one PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // sync the summary text with the current value:
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // Registration happens after the summary sync, so later edits update summaries through
        // onSharedPreferenceChanged.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);

        // Only list preferences are handled. A key not on this screen gives null from
        // findPreference, which fails instanceof, so nothing changes.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference)preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}
