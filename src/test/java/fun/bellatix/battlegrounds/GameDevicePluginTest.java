/*
 * Calls GameDevice plugin methods through a started Page and checks their JSON replies, the
 * budgetChanged events they cause, and their effects on the window, preferences and media store.
 * Device conditions come from Robolectric shadows and from the static headroom value on the
 * DevicePowerManager stub. Time is moved by idling the main looper, which is how delayed polls and
 * cool-off periods are reached.
 */
package fun.bellatix.battlegrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.DevicePowerManager;

@RunWith(RobolectricTestRunner.class)
public class GameDevicePluginTest {
    /**
     * Unwraps a successful reply, failing with the whole reply text as the message when success is
     * false.
     */
    private static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /**
     * The counterpart for failures: asserts success is false and returns the error message.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private static ShadowPowerManager power(Page page) {
        return shadowOf(page.activity.getSystemService(PowerManager.class));
    }

    /**
     * Runs pending main-looper work first so that posted events are recorded before they are read.
     */
    private static List<JSONObject> budgets(Page page, String id) {
        page.idle();
        return page.messages(id);
    }

    /**
     * Moves the main looper's clock forward and runs every delayed task that falls due, such as
     * the headroom poll.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void stateReportsPowerSaverThermalStatusAndMusic() throws Exception {
        Page page = Page.start(Page.launcher());
        // Statuses 0 to 6 map onto four names; every status from 3 up reads as critical.
        String[] names = {"nominal", "fair", "serious", "critical", "critical", "critical", "critical"};
        for (int status = 0; status < names.length; status++) {
            power(page).setCurrentThermalStatus(status);
            assertEquals(names[status], data(page.call("GameDevice", "getState", "{}")).getString("thermal"));
        }
        power(page).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        power(page).setIsPowerSaveMode(true);
        assertTrue(data(page.call("GameDevice", "getState", "{}")).getBoolean("lowPower"));
    }

    @Test
    public void budgetChangesAreSentOncePerNewState() throws Exception {
        Page page = Page.start(Page.launcher());
        String budget = page.listen("GameDevice", "budgetChanged");
        power(page).setIsPowerSaveMode(true);
        // Two identical broadcasts yield one event, since the published state is the same both
        // times.
        page.activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        page.activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        List<JSONObject> sent = budgets(page, budget);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getJSONObject("data").getBoolean("lowPower"));
        // Changing the thermal status alone, with no broadcast, produces the second event.
        power(page).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals("critical", budgets(page, budget).get(1).getJSONObject("data").getString("thermal"));
        power(page).setIsPowerSaveMode(false);
        assertFalse(data(page.call("GameDevice", "getState", "{}")).getBoolean("lowPower"));
        // The count staying at two pins that regaining focus here adds no third budget event.
        page.activity.onWindowFocusChanged(true);
        assertEquals(2, budgets(page, budget).size());
    }

    @Test
    public void headroomPollWhilePlayingRaisesThermalWithHysteresisAndCoolsOff() throws Exception {
        Page page = Page.start(Page.launcher());
        String budget = page.listen("GameDevice", "budgetChanged");
        // The stub's headroom is static and outlives the test, which is why it is set back to NaN
        // at the end.
        DevicePowerManager.headroom = 0.96f;
        page.call("GameDevice", "setPlaying", "{\"playing\":true}");
        assertEquals("serious", budgets(page, budget).get(0).getJSONObject("data").getString("thermal"));
        // Each 10 s advance runs one poll. At 0.90, thermal stays serious: it rose at 0.96 but
        // needs a lower reading to fall, which is the hysteresis.
        DevicePowerManager.headroom = 0.90f;
        advance(10_000);
        // A NaN reading sends nothing either, so one event remains.
        DevicePowerManager.headroom = Float.NaN;
        advance(10_000);
        assertEquals(1, budgets(page, budget).size());
        // 0.80 is low enough to drop back to nominal, the second event.
        DevicePowerManager.headroom = 0.80f;
        advance(10_000);
        assertEquals("nominal", budgets(page, budget).get(1).getJSONObject("data").getString("thermal"));
        // 0.95 raises thermal again, giving the third event.
        DevicePowerManager.headroom = 0.95f;
        advance(10_000);
        assertEquals(3, budgets(page, budget).size());
        // After playing stops, a low reading changes nothing for 29 s; only at 30 s does the state
        // cool off to nominal as the fourth event.
        page.call("GameDevice", "setPlaying", "{\"playing\":false}");
        DevicePowerManager.headroom = 0.80f;
        advance(29_000);
        assertEquals(3, budgets(page, budget).size());
        advance(1_000);
        assertEquals("nominal", budgets(page, budget).get(3).getJSONObject("data").getString("thermal"));
        DevicePowerManager.headroom = Float.NaN;
    }

    @Test
    public void setPlayingKeepsTheScreenOnAndRemembersPlaying() throws Exception {
        Page page = Page.start(Page.launcher());
        page.call("GameDevice", "setPlaying", "{\"playing\":true}");
        int flags = page.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Playing is persisted in the vvb.lastExit preferences, which is where a later pageLost
        // report can find it.
        assertTrue(page.activity.getSharedPreferences("vvb.lastExit", Context.MODE_PRIVATE).getBoolean("playing", false));
        // awake true keeps FLAG_KEEP_SCREEN_ON even though playing is false, while the stored
        // playing flag is cleared.
        page.call("GameDevice", "setPlaying", "{\"playing\":false,\"awake\":true}");
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(page.activity.getSharedPreferences("vvb.lastExit", Context.MODE_PRIVATE).getBoolean("playing", true));
        // Without awake, stopping play clears the flag.
        page.call("GameDevice", "setPlaying", "{\"playing\":false}");
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void keptSaveOutlivesTheActivity() throws Exception {
        Page page = Page.start(Page.launcher());
        // keepSave without data fails with "no data", and keptSave before any save replies without
        // a data key.
        assertEquals("no data", error(page.call("GameDevice", "keepSave", "{}")));
        assertFalse(data(page.call("GameDevice", "keptSave", "{}")).has("data"));
        assertTrue(data(page.call("GameDevice", "keepSave", "{\"data\":\"level 3\"}")).getBoolean("ok"));
        // Destroying the activity and starting a new Page shows the kept text is stored beyond one
        // activity instance.
        page.controller.pause().stop().destroy();
        Page again = Page.start(Page.launcher());
        assertEquals("level 3", data(again.call("GameDevice", "keptSave", "{}")).getString("data"));
    }

    @Test
    public void freeSpaceIsTheFilesVolumesUsableBytes() throws Exception {
        Page page = Page.start(Page.launcher());
        // Usable space can change between the two reads, so a 50,000,000-byte delta is allowed.
        assertEquals(page.activity.getFilesDir().getUsableSpace(),
                data(page.call("GameDevice", "freeSpace", "{}")).getLong("bytes"), 50_000_000);
    }

    @Test
    public void pageLostCountsLossesAndIsGivenOnce() throws Exception {
        Page page = Page.start(Page.launcher());
        assertFalse(data(page.call("GameDevice", "pageLost", "{}")).has("lost"));
        // Records two losses: a crash while resumed and playing, then a kill while in the
        // background and playing. The report follows the latest loss (killed, not front), and n
        // counts both.
        GameDevicePlugin.notePageLost(page.activity, true, true, true);
        GameDevicePlugin.notePageLost(page.activity, false, false, true);
        JSONObject lost = data(page.call("GameDevice", "pageLost", "{}"));
        assertEquals("killed", lost.getString("lost"));
        assertFalse(lost.getBoolean("front"));
        assertTrue(lost.getBoolean("playing"));
        assertEquals(2, lost.getInt("n"));
        // Reading the report clears it, so the second call has no lost key.
        assertFalse(data(page.call("GameDevice", "pageLost", "{}")).has("lost"));
    }

    @Test
    public void saveToGalleryCopiesCachedMediaAndRefusesTheRest() throws Exception {
        Page page = Page.start(Page.launcher());
        File clip = new File(page.activity.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {1, 2, 3});
        // A cache file with a video MIME type is inserted into the media store under a Movies
        // folder, and the reply carries the new content URI.
        String uri = data(page.call("GameDevice", "saveToGallery",
                "{\"path\":\"" + clip + "\",\"mime\":\"video/mp4\",\"name\":\"Round 1.mp4\"}")).getString("uri");
        assertTrue(uri, uri.startsWith("content://media/external_primary/video/"));
        assertEquals("Movies/Sample Studio", shadowOf(page.activity.getContentResolver()).getInsertStatements()
                .get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String cache = page.activity.getCacheDir().getPath();
        // An audio MIME type is refused even for a valid cache file.
        assertEquals("Only a video or an image can be saved to the gallery.", error(page.call("GameDevice",
                "saveToGallery", "{\"path\":\"" + clip + "\",\"mime\":\"audio/mp3\"}")));
        // Each path breaks the cache rule in a different way: outside the cache, escaping it with
        // .., the cache directory itself, and a file that does not exist.
        for (String path : new String[] {page.activity.getFilesDir() + "/x.png", cache + "/../x.png", cache, cache + "/none.png"}) {
            assertEquals("Only a file in the app's cache can be saved to the gallery.", error(page.call("GameDevice",
                    "saveToGallery", "{\"path\":\"" + path + "\",\"mime\":\"image/png\"}")));
        }
    }

    @Test
    public void benchmarkCallsAreUnavailableInTheNormalBuild() throws Exception {
        Page page = Page.start(Page.launcher());
        // In the normal build both benchmark calls fail with the code UNAVAILABLE.
        for (String method : new String[] {"getVitals", "benchDone"}) {
            JSONObject reply = page.call("GameDevice", method, "{}");
            assertEquals("Not in this build.", error(reply));
            assertEquals("UNAVAILABLE", reply.getJSONObject("error").getString("code"));
        }
    }
}
