package com.galrivio.abdulahaljuhani;

import android.os.Handler;

/**
 * Runs a toggle every half second while blinking, on the thread that made the controller.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler();
    private final Runnable toggle;
    private boolean blinking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // Each tick queues the next one, so toggling repeats every 500 ms until stopBlinking
            // removes the queued tick.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Starts toggling at once; a second start while blinking changes nothing. */
    public void startBlinking() {
        if (!blinking) {
            blinking = true;
            handler.post(tick);
        }
    }

    public void stopBlinking() {
        blinking = false;
        // The tick never checks the flag, so removing the queued tick is what ends the cycle.
        handler.removeCallbacks(tick);
    }
}
