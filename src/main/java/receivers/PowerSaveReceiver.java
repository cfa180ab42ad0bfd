/*
 * Asks the plugin to publish its state on every broadcast received. The intent's contents are
 * ignored, so the filter it is registered under alone decides when publishing happens.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fun.bellatix.battlegrounds.GameDevicePlugin;

/** Battery saver turned on or off: the plugin publishes its state. */
public final class PowerSaveReceiver extends BroadcastReceiver {
    public final GameDevicePlugin plugin;

    public PowerSaveReceiver(GameDevicePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        GameDevicePlugin.publishState(plugin);
    }
}
