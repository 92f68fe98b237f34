/*
 * Application subclass that installs MultiDex, keeps the application context and resources in
 * static fields, and reports when the app as a whole becomes visible or hidden. A lifecycle
 * callback counts started activities, and only the changes from zero to one and from one to zero
 * reach the static listener, which forwards them to VisibilityHandler. onCreate then runs
 * AppInitializer and AdHelper and configures the rating prompt.
 */
package com.galrivio.abdulahaljuhani;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    /**
     * Null until onCreate assigns it, so getAppContext() returns null if it is called earlier.
     */
    private static Context appContext;
    private static Resources resources;
    public static VisibilityListener visibilityListener;

    public static Context getAppContext() {
        return appContext;
    }

    static void dispatchVisibility(boolean visible) {
        if (visible) {
            VisibilityHandler.onShown();
        }else {
            VisibilityHandler.onHidden(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so the rest of startup can load classes from secondary
        // dex files.
        MultiDex.install(this);
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Started activities minus stopped activities, changed only by the lifecycle callbacks below.
     */
    public int startedActivityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        visibilityListener = new VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                dispatchVisibility(visible);
            }
        };
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                // Switching activities starts the new one before stopping the old one, so the
                // count goes 1, 2, 1 and never reaches zero; only stopping the last visible
                // activity reports hidden.
                if (startedActivityCount == 0 && visibilityListener != null) visibilityListener.onVisibilityChanged(false);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if (startedActivityCount == 1 && visibilityListener != null) visibilityListener.onVisibilityChanged(true);
            }

            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });

        resources = this.getResources();
        appContext = getApplicationContext();
        AppInitializer.init();
        AdHelper.init(this);

        // Rate
        // store the install date on the first launch, then count this launch
        // Adds one on every process start, not on every activity launch.
        AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(1).setMessage(R.string.rate_popup_text).monitor();
    }
}
