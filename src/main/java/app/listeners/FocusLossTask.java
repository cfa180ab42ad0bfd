/*
 * Marks the activity as no longer window-focused, then has it recompute whether the app counts as
 * active, from the main looper.
 */
package app.listeners;

import fun.bellatix.battlegrounds.MainActivity;

/** Posted 300 ms after focus goes; a focus that returns sooner removes it. */
public final class FocusLossTask implements Runnable {
    public final MainActivity activity;

    public FocusLossTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.windowFocused = false;
        activity.updateAppActiveState();
    }
}
