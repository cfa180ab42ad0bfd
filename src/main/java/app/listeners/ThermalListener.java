/*
 * Passes each platform thermal status change straight to the plugin's publishThermalStatus,
 * keeping no state of its own.
 */
package app.listeners;

import android.os.PowerManager;

import fun.bellatix.battlegrounds.GameDevicePlugin;

public final class ThermalListener implements PowerManager.OnThermalStatusChangedListener {
    public final GameDevicePlugin plugin;

    public ThermalListener(GameDevicePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onThermalStatusChanged(int status) {
        plugin.publishThermalStatus(status);
    }
}
