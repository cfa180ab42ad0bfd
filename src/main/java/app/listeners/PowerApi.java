/*
 * Static helpers that call platform power and process-exit queries with fixed arguments.
 */
package app.listeners;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.PowerManager;

import java.util.List;

public abstract class PowerApi {

    public static float thermalHeadroom(PowerManager pm) {
        // Forecasts the headroom 10 seconds ahead.
        return pm.getThermalHeadroom(10);
    }

    public static List<ApplicationExitInfo> historicalProcessExitReasons(ActivityManager am, String pkg) {
        // Pid 0 matches any process of the package, and at most 4 records come back.
        return am.getHistoricalProcessExitReasons(pkg, 0, 4);
    }
}
