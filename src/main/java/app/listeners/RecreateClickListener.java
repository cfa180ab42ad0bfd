/*
 * A click records the reload request time on the elapsed-realtime clock, sets MainActivity's
 * static crashedLastRun flag, then recreates the activity, so both statics are set before it is
 * rebuilt.
 */
package app.listeners;

import android.os.SystemClock;
import android.view.View;

import fun.bellatix.battlegrounds.MainActivity;

public final class RecreateClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public RecreateClickListener(MainActivity activity) { this.activity = activity; }
    @Override public final void onClick(View v) {
        MainActivity.reloadRequestedAt = SystemClock.elapsedRealtime();
        MainActivity.crashedLastRun = true;
        activity.recreate();
    }
}
