package com.galrivio.abdulahaljuhani;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps list preference summaries in step with their stored values while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void a() {

        if (a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        final PreferenceScreen nextScreen = a.a(d_3, b());

        // swap in the inflated preference screen, detaching the previous one:
        PreferenceManager manager = a;
        boolean screenChanged;

        if (nextScreen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = nextScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }

        if (screenChanged && nextScreen != null) {
            b = true;
            // The hasMessages check keeps message 1 from being queued a second time while one is
            // pending.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Uses the same key that PodcastPreferences.getDefaultPlayMode reads. The cast fails if
        // that preference is not a ListPreference.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (p != null) {
            p.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // sync the summary text with the current value:
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (p != null) {
            // Registered only between onResume and onPause. Changes made while paused are picked
            // up by the resync in onResume.
            p.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen or not belonging to a ListPreference fail the instanceof test
        // and are ignored.
        Preference preference = a(key);

        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference)preference;
            preference.a(listPref.f());
        }
    }
}
