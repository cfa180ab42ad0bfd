/*
 * Each audio mode change sets the activity's inAudioCall flag for the in-call and call-screening
 * modes, then has the activity update its active state from it.
 */
package app.listeners;

import android.media.AudioManager;

import fun.bellatix.battlegrounds.MainActivity;

public final class AudioModeListener implements AudioManager.OnModeChangedListener {
    public final MainActivity activity;

    public AudioModeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onModeChanged(int mode) {
        activity.inAudioCall = mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_CALL_SCREENING;
        activity.updateAppActiveState();
    }
}
