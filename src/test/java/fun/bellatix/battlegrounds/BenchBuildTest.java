/*
 * Checks how MainActivity and GameDevicePlugin behave when the benchmark resource flag is on,
 * driving them through the Page harness. A game-loop launch intent is rewritten into a VIEW intent
 * whose URL carries the scenario number, and its results URI is kept on the activity. getVitals
 * adds battery and memory figures to the thermal state. benchDone writes reports either to app
 * storage or to the results URI, and in the latter case finishes the activity.
 */
package fun.bellatix.battlegrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the benchmark build only (mvn -Pbench test), where R.bool.vv_bench is true. */
@RunWith(RobolectricTestRunner.class)
public class BenchBuildTest {
    private static final Uri RESULTS = Uri.parse("content://fun.bellatix.results/run/1");

    /**
     * Builds the launch intent shared by two tests: its data is the results URI, and its scenario
     * extra of 3 is expected to reappear in the rewritten URL.
     */
    private static Intent gameLoop() {
        return new Intent("com.google.intent.action.TEST_LOOP", RESULTS).putExtra("scenario", 3);
    }

    @Test
    public void gameLoopStartHandsThePageItsScenario() throws Exception {
        Page page = Page.start(gameLoop());
        assertEquals(Intent.ACTION_VIEW, page.activity.getIntent().getAction());
        assertEquals("firebase-game-loop://?scenario=3", page.activity.getIntent().getDataString());
        assertEquals(RESULTS, page.activity.launchUri);
        // Listening before the next intent shows the order of delivery: the rewritten launch URL
        // arrives first, then the new intent's URL.
        String opened = page.listen("App", "appUrlOpen");
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vibevibers://play")));
        page.idle();
        var urls = page.messages(opened);
        assertEquals("firebase-game-loop://?scenario=3", urls.get(0).getJSONObject("data").getString("url"));
        assertEquals("vibevibers://play", urls.get(1).getJSONObject("data").getString("url"));
    }

    @Test
    public void vitalsAddMemoryAndBatteryToTheState() throws Exception {
        Page page = Page.start(Page.launcher());
        var battery = shadowOf(page.activity.getSystemService(BatteryManager.class));
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        battery.setIsCharging(true);
        JSONObject vitals = page.call("GameDevice", "getVitals", "{}").getJSONObject("data");
        assertEquals("nominal", vitals.getString("thermal"));
        // Capacity 57 is reported as the fraction 0.57.
        assertEquals(0.57, vitals.getDouble("battery"), 1e-9);
        assertTrue(vitals.getBoolean("charging"));
        double footprint = vitals.getDouble("footprintMB");
        // footprintMB is either -1 or rounded to one decimal place, e.g. 123.4 passes and 123.45
        // fails.
        assertTrue(footprint == -1 || footprint == Math.round(footprint * 10) / 10.0);
        // Capacity 101 is out of range and is reported as -1.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 101);
        assertEquals(-1, page.call("GameDevice", "getVitals", "{}").getJSONObject("data").getDouble("battery"), 0);
    }

    @Test
    public void benchDoneWritesTheReportAndEndsAGameLoopRun() throws Exception {
        Page page = Page.start(gameLoop());
        String path = page.call("GameDevice", "benchDone", "{\"name\":\"a/b.json\",\"json\":\"{\\\"fps\\\":60}\"}")
                .getJSONObject("data").getString("path");
        // The slash in a/b.json is replaced, so the report lands as a_b.json under GameLoopResults
        // in the external files directory.
        assertEquals(new File(page.activity.getExternalFilesDir(null), "GameLoopResults/a_b.json").getPath(), path);
        assertEquals("{\"fps\":60}", Files.readString(new File(path).toPath()));
        ByteArrayOutputStream results = new ByteArrayOutputStream();
        shadowOf(page.activity.getContentResolver()).registerOutputStream(RESULTS, results);
        // With gameLoop true the JSON goes to the launch results URI instead of a file, and the
        // reply's path is that URI.
        JSONObject done = page.call("GameDevice", "benchDone", "{\"json\":\"{}\",\"gameLoop\":true}");
        assertEquals(RESULTS.toString(), done.getJSONObject("data").getString("path"));
        assertEquals("{}", results.toString());
        // Ending a game-loop run finishes the activity; await waits until isFinishing turns true.
        page.await(page.activity::isFinishing);
    }
}
