/*
 * Stand-in, not the device: Robolectric's PowerManager lacks the executor form of
 * addThermalStatusListener and any thermal headroom. This shadow adds both: listeners are kept
 * with Robolectric's own, and the headroom is whatever the test or start sets.
 */
package stubs;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class DevicePowerManager extends ShadowPowerManager {
    public static float headroom = Float.NaN;

    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        // Ignores the executor, unlike Android, which notifies the listener through it.
        addThermalStatusListener(listener);
    }

    @Implementation
    protected float getThermalHeadroom(int forecastSeconds) {
        return headroom;
    }
}
