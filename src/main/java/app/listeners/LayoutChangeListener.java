/*
 * On each layout pass of the watched view, a change in width or height makes the activity update
 * its gesture exclusion, and growth in height also makes it reconfigure the system bars.
 */
package app.listeners;

import android.view.View;

import fun.bellatix.battlegrounds.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public LayoutChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity act = activity;
        int newW = right - left;
        int newH = bottom - top;
        int oldW = oldRight - oldLeft;
        int oldH = oldBottom - oldTop;
        if (newW != oldW || newH != oldH) act.updateGestureExclusion();
        // A shrinking height skips this call.
        if (newH > oldH) act.configureSystemBars();
    }
}
