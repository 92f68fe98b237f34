package com.galrivio.abdulahaljuhani;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Collects the local broadcasts (category DEFAULT, as the screens register) of the given actions. */
class Broadcasts extends BroadcastReceiver {
    /**
     * Taken from the main thread only, in onReceive and await, so it needs no locking.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent passes a filter only if every category it carries is in the filter, so this
        // lets through broadcasts that carry DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives, and takes it and all before it. */
    Intent await(String action) throws InterruptedException {
        // 400 rounds of at least 10 ms each: about four seconds before the test fails.
        for (int i = 0; i < 400; i++) {
            // Local broadcasts are delivered through the main looper, so nothing lands in received
            // until it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < received.size(); j++) {
                if (received.get(j).getAction().equals(action)) {
                    Intent found = received.get(j);
                    // Removing the match and all earlier intents keeps a later await from
                    // returning the same broadcast again.
                    received.subList(0, j + 1).clear();
                    return found;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + received);
    }
}
