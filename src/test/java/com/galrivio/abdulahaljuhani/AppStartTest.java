package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

/** The manifest's application class runs at start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * AppRate keeps the first application it was given in a static singleton, which would outlive
     * the application of an earlier test in this JVM; drop it so this test's start sets it anew.
     */
    @BeforeClass
    public static void forgetEarlierApp() {
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
    }

    @Test
    public void startRecordsLaunchAndReportsVisibility() {
        // The application Robolectric builds from the manifest; getAppContext must return this
        // same object.
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AndromoApplication.getAppContext());

        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = rate.getLong("android_rate_install_date", 0);
        // The first start records the install time, so it lies between zero and now.
        assertTrue(installDate > 0 && installDate <= System.currentTimeMillis());
        // Exactly one launch is counted, which holds because the singleton was dropped before the
        // start.
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        // The app's own listener hands the shown and hidden changes to the push service's hooks.
        assertNotNull(AndromoApplication.visibilityListener);
        ActivityController<PodcastPreferences> first = Robolectric.buildActivity(PodcastPreferences.class).setup();
        // The next screen starts before the first one stops, so the app stays shown.
        ActivityController<PodcastPreferences> second = Robolectric.buildActivity(PodcastPreferences.class).setup();
        // Stopping the first screen leaves the second one started, so the count drops only to 1.
        first.pause().stop();
        assertEquals(1, app.startedActivityCount);
        second.pause().stop();
        assertEquals(0, app.startedActivityCount);
        // Starting a screen after all were stopped brings the count back to 1, as when the user
        // returns to the app.
        second.start();
        assertEquals(1, app.startedActivityCount);
    }
}
