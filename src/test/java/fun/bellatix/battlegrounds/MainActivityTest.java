/*
 * Starts MainActivity through the Page harness on Robolectric and checks several areas of its
 * behaviour. These cover WebView, window and display setup, and intents routed to the plugins.
 * They also cover the low-quality reload after a native crash or lost page, whether the app counts
 * as active, and activity results split between the registry and the Cordova layer. Events emitted
 * to the page are read through listen and events, and events idles the main looper first so posted
 * work has run.
 */
package fun.bellatix.battlegrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

import stubs.PageWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL loaded after a native crash or from the recovery button; tests compare it with the
     * WebView's last loaded URL.
     */
    private static final String LOW_QUALITY = "https://localhost/?quality=low&fps=30&sharp=1&dyn=1";

    /**
     * Runs pending main-looper work before reading the events recorded under a listener id.
     */
    private static List<JSONObject> events(Page page, String id) {
        page.idle();
        return page.messages(id);
    }

    @Test
    public void launchPreparesWebViewWindowAndDisplay() {
        Display display = ShadowDisplay.getDefaultDisplay();
        Display.Mode now = display.getMode();
        // Offers two modes at the current size, 90 Hz and 59.94 Hz; the assertion below pins that
        // the 59.94 Hz mode is preferred.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
                new Display.Mode(now.getModeId(), now.getPhysicalWidth(), now.getPhysicalHeight(), 90f),
                new Display.Mode(now.getModeId() + 1, now.getPhysicalWidth(), now.getPhysicalHeight(), 59.94f));
        Page page = Page.start(Page.launcher());
        assertNotNull(page.activity.bridge.getPlugin("GameDevice"));
        assertNotNull(page.activity.bridge.getPlugin("App"));
        assertEquals(100, page.webView().getSettings().getTextZoom());
        var bars = page.activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // No system bar type is requested visible, so the bars are hidden, and a swipe shows them
        // transiently.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        // Content is laid out edge to edge rather than fitted inside the system bars.
        assertFalse(page.activity.getWindow().decorFitsSystemWindows());
        assertEquals(now.getModeId() + 1, page.activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void gameLoopIntentsBecomeMainInTheNormalBuildAndOthersReachThePlugins() throws Exception {
        Intent loop = new Intent("com.google.intent.action.TEST_LOOP", Uri.parse("content://results/1"));
        Page page = Page.start(loop);
        // In the normal build the game-loop intent becomes MAIN and no launch URI is kept.
        assertEquals(Intent.ACTION_MAIN, page.activity.getIntent().getAction());
        assertEquals(null, page.activity.launchUri);
        String opened = page.listen("App", "appUrlOpen");
        // A VIEW intent with the app's custom scheme produces no appUrlOpen event, while the https
        // one that follows does.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vibevibers://play")));
        assertTrue(events(page, opened).isEmpty());
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/room")));
        List<JSONObject> urls = events(page, opened);
        assertEquals("https://example.com/room", urls.get(0).getJSONObject("data").getString("url"));
    }

    @Test
    public void nativeCrashWhileVisibleReloadsOnceInLowQuality() throws Exception {
        // Clears the plugin's once-per-process exit-read flag so the next start reads exit info
        // again.
        newProcess();
        Page first = Page.start(Page.launcher());
        first.controller.pause().stop().destroy();
        ShadowActivityManager am = shadowOf((ActivityManager) first.activity.getSystemService(Context.ACTIVITY_SERVICE));
        // Records a native-crash exit for the package at foreground importance, timestamped now.
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(first.activity.getPackageName())
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setTimestamp(System.currentTimeMillis()).build());
        newProcess();
        Page page = Page.start(Page.launcher());
        // The next launch loads the low-quality URL, and pageLost reports the loss as native.
        assertEquals(LOW_QUALITY, shadowOf(page.webView()).getLastLoadedUrl());
        assertEquals("native", page.call("GameDevice", "pageLost", "{}").getJSONObject("data").getString("lost"));
        page.controller.recreate();
        page.idle();
        assertEquals("https://localhost", shadowOf(page.controller.get().bridge.getWebView()).getLastLoadedUrl());
    }

    /**
     * Sets the private static exitRead field on GameDevicePlugin to false through reflection;
     * being static, it outlives a single activity, so each simulated process start must reset it.
     */
    private static void newProcess() throws Exception {
        var exitRead = GameDevicePlugin.class.getDeclaredField("exitRead");
        exitRead.setAccessible(true);
        exitRead.setBoolean(null, false);
    }

    @Test
    public void lostPageShowsRecoveryScreenWhoseButtonReloadsInLowQuality() throws Exception {
        Page page = Page.start(Page.launcher());
        // Calls the WebView client's render-process-gone hook directly with a detail that reports
        // a crash.
        boolean handled = shadowOf(page.webView()).getWebViewClient().onRenderProcessGone(page.webView(),
                new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                });
        assertTrue(handled);
        LinearLayout screen = (LinearLayout) ((ViewGroup) page.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page.activity.getString(R.string.page_lost_message), ((TextView) screen.getChildAt(0)).getText().toString());
        // A 90 px status-bar inset makes the top padding 90, while the bottom, with no inset,
        // keeps the 16 dp base.
        ViewCompat.dispatchApplyWindowInsets(screen, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 90, 0, 0)).build());
        int base = Math.round(16 * page.activity.getResources().getDisplayMetrics().density);
        assertEquals(90, screen.getPaddingTop());
        assertEquals(base, screen.getPaddingBottom());
        MainActivity lost = page.activity;
        ((Button) screen.getChildAt(1)).performClick();
        page.idle();
        MainActivity again = page.controller.get();
        assertNotSame(lost, again);
        assertEquals(LOW_QUALITY, shadowOf(again.bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void appIsActiveOnlyWhileResumedFocusedAndOutOfCalls() throws Exception {
        Page page = Page.start(Page.launcher());
        String state = page.listen("App", "appStateChange");
        String budget = page.listen("GameDevice", "budgetChanged");
        // Losing focus takes effect after 300 ms: no event at 299 ms, an inactive event at 300 ms.
        page.activity.onWindowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertTrue(events(page, state).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(events(page, state).get(0).getJSONObject("data").getBoolean("isActive"));
        // With music playing, regaining focus makes the app active again, and the budget event
        // reports otherAudio true.
        shadowOf(page.activity.getSystemService(AudioManager.class)).setIsMusicActive(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        page.activity.onWindowFocusChanged(true);
        assertTrue(events(page, state).get(1).getJSONObject("data").getBoolean("isActive"));
        assertTrue(events(page, budget).get(0).getJSONObject("data").getBoolean("otherAudio"));
        // IN_CALL makes the app inactive. By the last mode, IN_COMMUNICATION, it is active again,
        // and the three changes yield exactly one inactive and one active event.
        page.activity.audioModeListener.onModeChanged(AudioManager.MODE_IN_CALL);
        page.activity.audioModeListener.onModeChanged(AudioManager.MODE_CALL_SCREENING);
        page.activity.audioModeListener.onModeChanged(AudioManager.MODE_IN_COMMUNICATION);
        List<JSONObject> changes = events(page, state);
        assertEquals(4, changes.size());
        assertFalse(changes.get(2).getJSONObject("data").getBoolean("isActive"));
        assertTrue(changes.get(3).getJSONObject("data").getBoolean("isActive"));
        // Pausing, a call starting while paused, and resuming add exactly one event in total.
        page.controller.pause();
        page.activity.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        page.controller.resume();
        assertEquals(5, events(page, state).size());
    }

    @Test
    public void playingExcludesGesturesAtTheWebViewsBottomCorners() {
        Page page = Page.start(Page.launcher());
        var webView = page.webView();
        assertTrue(webView.getSystemGestureExclusionRects().isEmpty());
        // While playing, two strips 48 dp wide and at most 200 dp tall are excluded at the bottom
        // corners. At density 1, a 400 by 300 view gives (0,100,48,300) and (352,100,400,300).
        page.call("GameDevice", "setPlaying", "{\"playing\":true}");
        float density = page.activity.getResources().getDisplayMetrics().density;
        int w = Math.round(400 * density);
        int strip = Math.round(48 * density);
        int h = Math.round(300 * density);
        webView.layout(0, 0, w, h);
        int d = Math.round(200 * density);
        assertEquals(List.of(new Rect(0, h - d, strip, h), new Rect(w - strip, h - d, w, h)),
                webView.getSystemGestureExclusionRects());
        // A view only 100 px tall clamps the strip to its full height, so the top becomes 0.
        webView.layout(0, 0, w, 100);
        assertEquals(new Rect(0, 0, strip, 100), webView.getSystemGestureExclusionRects().get(0));
        // Stopping play removes the exclusions.
        page.call("GameDevice", "setPlaying", "{\"playing\":false}");
        assertTrue(webView.getSystemGestureExclusionRects().isEmpty());
    }

    @Test
    public void lifecycleReachesThePluginsAndTheCordovaSide() throws Exception {
        Page page = Page.start(Page.launcher());
        String paused = page.listen("App", "pause");
        String resumed = page.listen("App", "resume");
        // One pause and resume pair gives one App pause and one resume event. It also runs the
        // document-level triggerEvent scripts that the stub WebView records.
        page.controller.pause().resume();
        assertEquals(1, events(page, paused).size());
        assertEquals(1, events(page, resumed).size());
        assertTrue(PageWebView.scripts.contains("window.Capacitor.triggerEvent('pause', 'document');"));
        assertTrue(PageWebView.scripts.contains("window.Capacitor.triggerEvent('resume', 'document');"));
        var power = shadowOf(page.activity.getSystemService(android.os.PowerManager.class));
        // The activity holds one thermal status listener while alive and removes it on destroy.
        assertEquals(1, power.getThermalStatusListeners().size());
        page.controller.pause().stop().destroy();
        assertTrue(power.getThermalStatusListeners().isEmpty());
    }

    @Test
    public void resultsThatNoPluginOwnsGoToCordovaThenToSuper() {
        Page page = Page.start(Page.launcher());
        AtomicReference<Integer> registry = new AtomicReference<>();
        // With no Cordova callback set, the result reaches the registry's callback, 7.
        var launcher = page.activity.getActivityResultRegistry().register("probe",
                new ActivityResultContracts.StartActivityForResult(), result -> registry.set(result.getResultCode()));
        launcher.launch(new Intent("probe.PICK"));
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, 7, null);
        assertEquals(Integer.valueOf(7), registry.get());
        AtomicReference<Integer> cordovaSide = new AtomicReference<>();
        // Once a Cordova callback is set, the next result, 8, goes to it, and the registry still
        // holds 7.
        page.activity.bridge.cordovaInterface.setActivityResultCallback(new CordovaPlugin() {
            @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                cordovaSide.set(resultCode);
            }
        });
        launcher.launch(new Intent("probe.PICK"));
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, 8, null);
        assertEquals(Integer.valueOf(8), cordovaSide.get());
        assertEquals(Integer.valueOf(7), registry.get());
    }

    @Test
    public void cordovaStateSurvivesRecreationFromASavedBundle() {
        Page page = Page.start(Page.launcher());
        // A plugin that is waiting for a result saves state. That state is kept in the saved
        // bundle across destroy, and after the restart the restore hook receives it.
        CordovaPlugin waiting = new CordovaPlugin() {
            @Override public Bundle onSaveInstanceState() {
                Bundle state = new Bundle();
                state.putString("step", "crop");
                return state;
            }
        };
        page.activity.cordovaWebView.getPluginManager().addService(new PluginEntry("Probe", waiting));
        page.activity.bridge.cordovaInterface.setActivityResultCallback(waiting);
        Bundle saved = new Bundle();
        page.controller.pause().saveInstanceState(saved).stop().destroy();

        // Restarting from the saved bundle gives the new activity the state that the Cordova
        // plugin saved before.
        Page again = Page.start(Page.launcher(), saved);
        AtomicReference<String> restored = new AtomicReference<>();
        again.activity.cordovaWebView.getPluginManager().addService(new PluginEntry("Probe", new CordovaPlugin() {
            @Override public void onRestoreStateForActivityResult(Bundle state, org.apache.cordova.CallbackContext callback) {
                restored.set(state.getString("step"));
            }
        }));
        // Delivering any result to the recreated activity makes the newly registered Probe's
        // restore hook receive the saved step.
        again.activity.onActivityResult(5, 0, null);
        assertEquals("crop", restored.get());
    }
}
