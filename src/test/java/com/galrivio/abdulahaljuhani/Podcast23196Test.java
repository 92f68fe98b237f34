/*
 * Drives the podcast list screen through Robolectric against the feed that PodcastHost serves on
 * loopback, checking the rows it shows and the episode screen a tap starts. Each test gets a fresh
 * host in setUp, and tearDown closes it, which restores the proxy selector and stops the server.
 * The second test clears the shared current playlist between two starts, so the rows on the second
 * start can only come from what the first start saved.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The podcast screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast23196Test {
    PodcastHost host;

    @Before
    public void setUp() throws Exception {
        host = new PodcastHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Reads the laid-out children in order as "title|description"; only rows the RecyclerView has
     * laid out count, so callers first wait with host.episodes. An episode without a description
     * gives "One|".
     */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.description_text)).getText());
        }
        return rows;
    }

    @Test
    public void listsTheFeedsEpisodesAndATapOpensOne() throws Exception {
        Podcast23196 screen = Robolectric.buildActivity(Podcast23196.class).setup().get();
        RecyclerView list = host.episodes(screen);
        ScreenText.print(screen);
        assertEquals("Podcast", screen.getTitle().toString());
        // Newest first, as the feed lists them; the episode without a description leaves the part
        // after the bar empty.
        assertEquals(List.of("Three|Third episode", "Two|Second episode", "One|"), rows(list));

        // Child 1 is "Two", and the intent the tap starts carries that position as TRACK_INDEX, so
        // the extra read back is 1.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast23196_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void aSecondStartShowsTheSavedListWithoutFetchingTheFeed() throws Exception {
        ActivityController<Podcast23196> first = Robolectric.buildActivity(Podcast23196.class).setup();
        host.episodes(first.get());
        first.pause().stop().destroy();
        // With the in-memory playlist cleared, the second screen cannot reuse the first one's list
        // from memory.
        Podcast23196_PlaylistManager.setCurrentPlaylist(null);

        Podcast23196 again = Robolectric.buildActivity(Podcast23196.class).setup().get();
        assertEquals(List.of("Three|Third episode", "Two|Second episode", "One|"), rows(host.episodes(again)));
        // The single entry is the first screen's request, so the second start made no HTTP request
        // at all.
        assertEquals(List.of("/podcast.xml"), host.requested);
    }
}
