/*
 * Checks that the play mode defaults to streaming, that picking an entry in the list dialog stores
 * DOWNLOAD in the default shared preferences and updates the summary, that Up finishes the screen,
 * and that a newly started screen shows the stored choice.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The podcast preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeIsChosenSavedAndShown() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing stored yet: streaming is the default.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(context));

        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        // The Up icon is the navigation icon, which the Up click below relies on.
        assertNotNull("Up", toolbar.getNavigationIcon());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());

        // Tap the row, then pick the second entry in the list dialog.
        RecyclerView list = fragment.getListView();
        // Without measure and layout the preference list has no rows to click.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The summary follows the choice at once, without reopening the screen.
        assertEquals("Download, then play", mode.getSummary().toString());
        // The stored value is the entry value "DOWNLOAD", not the summary text.
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(context).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(context));

        // android.R.id.home is the Up button, and handling it finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        // Opened again, the screen shows the saved choice.
        activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        assertEquals("Download, then play", fragment.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());
    }
}
