/*
 * A Runnable whose mode picks its job: 0 is a one-shot reset of the hot flag, and any other value
 * is a self-reposting headroom poll that feeds the plugin's headroom-hot flag and published state.
 */
package app.listeners;

import android.os.Build;

import fun.bellatix.battlegrounds.GameDevicePlugin;

public final class ThermalPoller implements Runnable {
    public final int mode;
    public final GameDevicePlugin plugin;

    public ThermalPoller(GameDevicePlugin plugin, int mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Clears the hot flag once the plugin is no longer active.
                GameDevicePlugin p = plugin;
                if (!GameDevicePlugin.isPlaying(p) && GameDevicePlugin.isHeadroomHot(p)) {
                    GameDevicePlugin.setHeadroomHot(p, false);
                    GameDevicePlugin.publishState(p);
                }
                break;
            }
            default: {
                // Polls the thermal headroom every 10 seconds while active.
                GameDevicePlugin p = plugin;
                // If play stops, the plugin is not resumed, or the SDK is below R (which lacks
                // getThermalHeadroom), nothing is reposted and polling ends.
                if (GameDevicePlugin.isPlaying(p) &&
                        GameDevicePlugin.isResumed(p) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    float h = PowerApi.thermalHeadroom(GameDevicePlugin.powerManager(p));
                    // A NaN reading skips the update and the publish, but the poll is still
                    // reposted.
                    if (!Float.isNaN(h)) {
                        // Between 0.85 and 0.95 the flag keeps its last value, so a reading of
                        // 0.90 never flips it.
                        if (h >= 0.95f) {
                            GameDevicePlugin.setHeadroomHot(p, true);
                        } else if (h < 0.85f) {
                            GameDevicePlugin.setHeadroomHot(p, false);
                        }
                        GameDevicePlugin.publishState(p);
                    }
                    GameDevicePlugin.mainHandler(p).postDelayed(this, GameDevicePlugin.HEADROOM_EVERY_MS);
                }
                break;
            }
        }
    }
}
