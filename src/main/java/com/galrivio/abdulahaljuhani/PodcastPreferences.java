/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with Up navigation. It
 * also offers a static reader for the default play mode that the screen stores.
 */
package com.galrivio.abdulahaljuhani;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    public static PlayMode getDefaultPlayMode(Context context) {

        PlayMode defaultPlayMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            // Reads DEFAULT_PLAY_MODE from the default shared preferences, the store the fragment
            // writes to, and falls back to STREAM when the key is absent. valueOf throws
            // IllegalArgumentException if the stored string is not a PlayMode name.
            defaultPlayMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return defaultPlayMode;
    }

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace swaps out any fragment the fragment manager restored into the container, so a
        // recreated activity does not stack two copies.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar)findViewById(R.id.toolbar);

        if (toolbar != null) {
            // The toolbar must be installed as the support action bar before getSupportActionBar
            // below returns it.
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The Up arrow closes this screen instead of starting a parent activity. The event still
        // passes to super for the return value.
        if (itemId == android.R.id.home) {
            // respond to menu item Up navigation
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // AdHelper is notified only after the superclass has finished its own stop handling.
        AdHelper.onActivityStopped(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
