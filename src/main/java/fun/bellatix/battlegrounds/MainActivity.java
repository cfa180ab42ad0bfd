/*
 * Hosts a Capacitor bridge and its Cordova side inside an AppCompat activity: onCreate builds them
 * through initBridge, and every lifecycle callback, intent, activity result and permission result
 * is passed on to them. Launch intents go through resolveLaunchIntent first, which strips
 * test-loop and custom-scheme intents in normal builds and rewrites a test-loop intent into a
 * firebase-game-loop URI in benchmark builds. The window is kept edge to edge, with hidden system
 * bars and a 60 Hz display mode. The resumed, windowFocused and inAudioCall flags, set by the
 * lifecycle callbacks and helper listeners, are combined in updateAppActiveState into the active
 * status the web app sees. Several callbacks reach super only through helpers such as initBridge,
 * pauseBridge and destroyBridge, so those helpers must stay on the call path.
 */
package fun.bellatix.battlegrounds;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.listeners.AudioModeListener;
import app.listeners.FocusLossTask;
import app.listeners.LayoutChangeListener;
import app.listeners.PageLostListener;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.json.JSONException;

import static androidx.core.view.WindowInsetsCompat.Type.systemBars;

/** Thin Capacitor host for the web BattleGrounds client. */
public class MainActivity extends AppCompatActivity {
    /**
     * Extra plugin classes, appended in initBridge after the ones loaded from assets.
     */
    public final ArrayList pluginClasses = new ArrayList<>();
    /**
     * Becomes the Bridge's initial plugin list; initBridge fills it in place.
     */
    public final ArrayList bridgePlugins = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on mainHandler 300 ms after focus is lost, and cancelled on focus regain, resume and
     * destroy.
     */
    public final FocusLossTask focusLossTask = new FocusLossTask(this);
    public Bridge bridge;
    // The Cordova side. Capacitor hands it to the bridge only from its Builder, so the lifecycle
    // reaches it from here.
    public MockCordovaWebViewImpl cordovaWebView;
    public static long reloadRequestedAt = 0;
    /**
     * Raised on each onStart and lowered on onStop, never below 0; when it reaches 0, the app is
     * reported inactive.
     */
    public int startedCount = 0;
    /**
     * Static, so it outlives a recreated activity in the same process; it is cleared as soon as
     * the low-quality reload is queued.
     */
    public static boolean crashedLastRun = false;
    public boolean resumed;
    public boolean windowFocused;
    public boolean inAudioCall;
    public boolean gestureExclusionEnabled;
    /**
     * Holds the elapsedRealtime value from the moment the app last became inactive.
     */
    public long unfocusedSince; // 0 while active
    public AudioModeListener audioModeListener;
    /**
     * Data URI of a benchmark test-loop intent, stored before the intent is replaced.
     */
    public Uri launchUri;

    public MainActivity() {
        super();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, which runs inside initBridge.
        SplashScreen.installSplashScreen(this);
        // This must be added before initBridge adds the other plugin classes.
        bridgePlugins.add(GameDevicePlugin.class);
        // Resolved before initBridge, so the Cordova preferences and the initial onNewIntent see
        // the rewritten intent.
        setIntent(resolveLaunchIntent(getIntent()));
        initBridge(savedInstanceState);
        final Window window = getWindow();
        // API 30+ lays content behind the bars through WindowCompat; older releases use the legacy
        // layout flags to the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            final var decorView = window.getDecorView();
            decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility()
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        configureSystemBars();
        applyHighRefreshMode();
        // The bridge is null when initBridge fell back to the no_webview layout.
        if (this.bridge != null) {
            // A zoom of 100 keeps the system font scale from resizing the page text.
            this.bridge.getWebView().getSettings().setTextZoom(100);
            if (GameDevicePlugin.noteNativeCrash(this)) {
                crashedLastRun = true;
            }
            if (crashedLastRun) {
                crashedLastRun = false;
                if (this.bridge.isMinimumWebViewInstalled()) {
                    final var webView = this.bridge.getWebView();
                    final var configUri = Uri.parse(this.bridge.getAppUrl());
                    final var url = configUri.buildUpon().path("/").encodedQuery("quality=low&fps=30&sharp=1&dyn=1").build().toString();
                    // Posted to the web view, so the reload runs after onCreate finishes and not
                    // during it.
                    webView.post(() -> webView.loadUrl(url));
                }
            }

            final PageLostListener lifecycleListener =
                new PageLostListener(this);
            this.bridge.addWebViewListener(lifecycleListener);

            this.bridge.getWebView().addOnLayoutChangeListener(new LayoutChangeListener(this));

            // Track audio mode changes (API 31+).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final var audio = getSystemService(AudioManager.class);
                final var listener = new AudioModeListener(this);
                audio.addOnModeChangedListener(
                    ContextCompat.getMainExecutor(this),
                    listener
                );
                this.audioModeListener = listener;
            }

        }
    }

    public final Intent resolveLaunchIntent(final Intent launchIntent) {
        // A null intent is passed through; dispatchNewIntent then receives null.
        if (launchIntent == null) {
            return null;
        }
        final var benchmarkTestLoop =
            "com.google.intent.action.TEST_LOOP".equals(launchIntent.getAction());
        // In normal builds, a test-loop action or a vibevibers or firebase-game-loop scheme is
        // replaced by a bare ACTION_MAIN intent, which drops the data and extras.
        if (!getResources().getBoolean(R.bool.vv_bench)) {
            final var launchScheme = launchIntent.getData() == null
                ? null
                : launchIntent.getData().getScheme();
            if (
                benchmarkTestLoop
                    || "vibevibers".equals(launchScheme)
                    || "firebase-game-loop".equals(launchScheme)
            ) {
                return new Intent(Intent.ACTION_MAIN);
            }
            return launchIntent;
        }
        // In benchmark builds, only test-loop intents are rewritten; everything else passes
        // through unchanged.
        if (!benchmarkTestLoop) {
            return launchIntent;
        }
        launchUri = launchIntent.getData();
        final var scenario = launchIntent.getIntExtra("scenario", 1);
        return new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("firebase-game-loop://?scenario=" + scenario)
        );
    }

    /**
     * Hides the status and navigation bars; a swipe shows them for a moment. This runs again on
     * resume and on focus regain because the bars can come back.
     */
    public final void configureSystemBars() {
        final var window = getWindow();
        final var insets = new WindowInsetsControllerCompat(window, window.getDecorView());
        insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insets.hide(systemBars());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        dispatchNewIntent(resolveLaunchIntent(intent));
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // super.onConfigurationChanged is called inside this helper.
        notifyConfigurationChanged(configuration);
        // Applied again because a configuration change can change the display mode.
        applyHighRefreshMode();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        final var bridge = this.bridge;
        if (bridge != null) {
            var handled = false;
            final PluginHandle handlingPlugin = bridge.getPluginWithRequestCode(requestCode);
            // Falls back to the Cordova plugins when no Capacitor handle matches or the handle has
            // no plugin. super gets the results that the Cordova side did not handle: a legacy
            // plugin's own result hook is not public in Capacitor.
            if (handlingPlugin == null || handlingPlugin.getInstance() == null) {
                Logger.debug(
                    "Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " +
                        requestCode
                );
                handled = bridge.cordovaInterface.onActivityResult(requestCode, resultCode, data);
            }
            // This is also false whenever a Capacitor plugin with an instance matched, so super
            // receives the result.
            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(
        final int requestCode,
        final String[] permissions,
        final int[] grantResults
    ) {
        final var bridge = this.bridge;
        if (bridge != null) {
            var handled = false;
            final PluginHandle handlingPlugin = bridge.getPluginWithRequestCode(requestCode);
            // Only a missing handle falls back to Cordova here; unlike onActivityResult, a handle
            // without an instance does not.
            if (handlingPlugin == null) {
                Logger.debug(
                    "Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " +
                        requestCode
                );
                try {
                    handled = bridge.cordovaInterface.handlePermissionResult(
                        requestCode,
                        permissions,
                        grantResults
                    );
                } catch (final JSONException ex) {
                    // The exception is only logged; handled stays false, so super still receives
                    // the result.
                    Logger.debug("Error on Cordova plugin permissions request " + ex.getMessage());
                }
            }
            if (!handled) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        if (this.bridge != null) {
            this.bridge.onRestart();
            Logger.debug("App restarted");
        }
    }

    /**
     * Notify all plugins that the Capacitor Bridge Activity has been destroyed.
     */
    @Override
    public final void onDestroy() {
        // Removes a pending focus-loss task so it cannot run against a destroyed activity.
        mainHandler.removeCallbacks(focusLossTask);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audioModeListener != null) {
            getSystemService(AudioManager.class).removeOnModeChangedListener(
                audioModeListener
            );
        }
        // super.onDestroy runs inside destroyBridge.
        this.destroyBridge();
    }

    @Override
    public final void onDetachedFromWindow() {
        // The bridge's web view is torn down here, before onDestroy.
        super.onDetachedFromWindow();
        if (this.bridge != null) {
            final WebView webView = this.bridge.getWebView();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * Notify all plugins that the Capacitor Bridge Activity has been paused.
     */
    @Override
    public final void onPause() {
        // super.onPause runs inside pauseBridge.
        this.pauseBridge();
        resumed = false;
        updateAppActiveState();
    }

    /**
     * Notify all plugins that the Capacitor Bridge Activity has been resumed.
     */
    @Override
    public final void onResume() {
        // super.onResume runs inside resumeBridge.
        this.resumeBridge();
        resumed = true;
        // A resumed window is treated as focused, and any pending focus loss is dropped.
        mainHandler.removeCallbacks(focusLossTask);
        windowFocused = true;
        final var audio = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
        if (audio != null) {
            final int mode = audio.getMode();
            // The call mode is read on every resume because the mode-change listener exists only
            // on API 31+.
            inAudioCall = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_CALL_SCREENING;
        } else {
            inAudioCall = false;
        }
        configureSystemBars();
        applyHighRefreshMode();
        updateAppActiveState();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.bridge != null) {
            // The last plugin call is written only when its plugin returns a bundle;
            // initBridge reads it back through restoreInstanceState.
            this.bridge.saveInstanceState(outState);
            // The Cordova side's pending result callback, which initBridge restores.
            this.bridge.cordovaInterface.onSaveInstanceState(outState);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Counted even when the bridge is null, but onStop lowers the count only when a bridge
        // exists.
        startedCount++;
        if (bridge != null) {
            this.bridge.onStart();
            if (cordovaWebView != null) {
                cordovaWebView.handleStart();
            }
            Logger.debug("App started");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (bridge != null) {
            // With two starts pending, the count goes from 2 to 1 and no status is fired.
            startedCount = Math.max(0, startedCount - 1);
            if (startedCount == 0) {
                final var appState = bridge.getApp();
                appState.fireStatusChange(false);
            }
            this.bridge.onStop();
            if (cordovaWebView != null) {
                cordovaWebView.handleStop();
            }
            Logger.debug("App stopped");
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus change cancels the pending task, so regaining focus within 300 ms skips the
        // loss handling entirely.
        mainHandler.removeCallbacks(focusLossTask);
        if (!hasFocus) {
            // Focus loss is handled only once it has lasted 300 ms.
            mainHandler.postDelayed(focusLossTask, 300L);
            return;
        }

        windowFocused = true;
        configureSystemBars();
        updateAppActiveState();
        if (bridge != null) {
            final PluginHandle handle = bridge.getPlugin("GameDevice");
            if (handle != null && handle.getInstance() instanceof GameDevicePlugin gameDevicePlugin) {
                // Runs only when the plugin registered as "GameDevice" really is a
                // GameDevicePlugin.
                gameDevicePlugin.refreshBudget();
            }
        }
    }

    public final void notifyConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (bridge != null) {
            this.bridge.onConfigurationChanged(config);
        }
    }

    /**
     * Performs super.onCreate, so onCreate must call it before it uses the window or the bridge.
     */
    public final void initBridge(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is an alias, not a copy: GameDevicePlugin stays first, then the asset-loaded
        // plugins, then pluginClasses.
        final ArrayList initialPlugins = bridgePlugins;

        final var context = this;
        getApplication().setTheme(R.style.AppTheme_NoActionBar);
        setTheme(R.style.AppTheme_NoActionBar);

        try {
            // If inflation throws, for example when no web view can be created, the fallback
            // layout is shown and bridge stays null; every callback checks for null before using
            // it.
            setContentView(R.layout.capacitor_bridge_layout_main);
        } catch (final Exception ex) {
            setContentView(R.layout.no_webview);
            return;
        }

        final var loader = new com.getcapacitor.PluginManager(getAssets());
        try {
            for (final Object p : loader.loadPluginClasses()) {
                initialPlugins.add((Class) p);
            }
        } catch (final PluginLoadException ex) {
            // A loading error is only logged, and the bridge starts with whatever classes were
            // added before it.
            Logger.error("Error loading plugins.", ex);
        }

        Logger.debug("Starting BridgeActivity");
        initialPlugins.addAll(pluginClasses);

        final var parser = new ConfigXmlParser();
        parser.parse(context.getApplicationContext());

        final var config = parser.getPreferences();
        final var intentBundle = context.getIntent().getExtras();
        // The extras come from the intent already resolved in onCreate.
        config.setPreferencesBundle(intentBundle);

        final var cordovaInterface = new MockCordovaInterfaceImpl(context);
        if (savedInstanceState != null) {
            // Restores the Cordova side's pending result callback, which onSaveInstanceState
            // wrote.
            cordovaInterface.restoreInstanceState(savedInstanceState);
        }

        final var webView = (WebView) context.findViewById(R.id.webview);
        final var impl = new MockCordovaWebViewImpl(context.getApplicationContext());
        impl.init(cordovaInterface, parser.getPluginEntries(), config, webView);
        final org.apache.cordova.PluginManager cordovaPluginManager = impl.getPluginManager();
        // The Cordova interface needs the plugin manager before the Bridge is built on it.
        cordovaInterface.onCordovaInit(cordovaPluginManager);

        final var b = new Bridge(
            this,
            webView,
            initialPlugins,
            cordovaInterface,
            cordovaPluginManager,
            config,
            null
        );
        // A CapacitorWebView gets a back-reference to the bridge; a plain WebView does not.
        if (webView instanceof CapacitorWebView capacitorWebView) {
            capacitorWebView.setBridge(b);
        }

        cordovaWebView = impl;

        if (savedInstanceState != null) {
            // The last plugin call, with "-1" as its id in place of the original one.
            b.restoreInstanceState(savedInstanceState);
        }
        // Assigned only after the restore, so the null checks elsewhere see either no bridge or a
        // complete one.
        this.bridge = b;

        this.bridge.shouldKeepRunning();
        // Process the initial intent
        onNewIntent(getIntent());
    }

    public final void destroyBridge() {
        // super comes first; the bridge and the Cordova side are destroyed after it.
        super.onDestroy();
        if (this.bridge != null) {
            this.bridge.onDestroy();
            if (this.cordovaWebView != null) {
                this.cordovaWebView.handleDestroy();
            }
            Logger.debug("App destroyed");
        }
    }

    /**
     * The intent may be null when resolveLaunchIntent received null.
     */
    public final void dispatchNewIntent(final Intent censoredIntent) {
        super.onNewIntent(censoredIntent);
        if (bridge != null) {
            this.bridge.onNewIntent(censoredIntent);
            if (cordovaWebView != null) {
                cordovaWebView.onNewIntent(censoredIntent);
            }
        }
    }

    public final void pauseBridge() {
        super.onPause();
        if (bridge != null) {
            this.bridge.onPause();
            if (cordovaWebView != null) {
                // The Cordova side keeps running while the bridge asks for it or while an activity
                // result callback is pending.
                final var keepRunning =
                    this.bridge.shouldKeepRunning() ||
                    this.bridge.cordovaInterface.getActivityResultCallback() != null;
                this.cordovaWebView.handlePause(keepRunning);
            }
            Logger.debug("App paused");
        }
    }

    public final void resumeBridge() {
        super.onResume();
        if (bridge != null) {
            final var appState = bridge.getApp();
            // appState is told active by onResume's updateAppActiveState, once the call state is read.
            this.bridge.onResume();
            if (cordovaWebView != null) {
                cordovaWebView.handleResume(bridge.shouldKeepRunning());
            }
            Logger.debug("App resumed");
        }
    }

    /**
     * Chooses the first supported mode that has the current physical resolution and a rate within
     * 1 Hz of 60; 59.94 Hz matches and 90 Hz does not. If no mode matches, the window is left
     * unchanged.
     */
    public final void applyHighRefreshMode() {
        final var display = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ? getDisplay()
            : getWindowManager().getDefaultDisplay();
        if (display == null) return;
        final var current = display.getMode();
        for (final var mode : display.getSupportedModes()) {
            if (
                mode.getPhysicalWidth() == current.getPhysicalWidth() &&
                mode.getPhysicalHeight() == current.getPhysicalHeight() &&
                Math.abs(mode.getRefreshRate() - 60f) < 1f
            ) {
                final var params = getWindow().getAttributes();
                // Returns early when the mode is already preferred, so the window attributes are
                // not reset again.
                if (params.preferredDisplayModeId == mode.getModeId()) return;
                params.preferredDisplayModeId = mode.getModeId();
                getWindow().setAttributes(params);
                return;
            }
        }
    }

    // The app counts as active only while resumed, focused and not in a call.
    public final void updateAppActiveState() {
        // Without a bridge, there is no status to update and unfocusedSince is not tracked.
        if (bridge == null) return;
        final boolean activeNow = resumed && windowFocused && !inAudioCall;
        final long now = android.os.SystemClock.elapsedRealtime();
        if (!activeNow) {
            // Only the first inactive moment is recorded, so repeated inactive calls keep the
            // earliest time.
            if (unfocusedSince == 0L) unfocusedSince = now;
        } else if (unfocusedSince != 0L) {
            // Active again after at least 1.5 s: re-sample other audio.
            if (now - unfocusedSince >= 1_500L) {
                final var handle = bridge.getPlugin("GameDevice");
                if (
                    handle != null &&
                    handle.getInstance() instanceof GameDevicePlugin gameDevicePlugin
                ) {
                    gameDevicePlugin.sampleOtherAudio();
                }
            }
            unfocusedSince = 0L;
        }
        final var appState = bridge.getApp();
        // Fires only on a real change, which avoids duplicate status events.
        if (appState.isActive() != activeNow) {
            appState.fireStatusChange(activeNow);
        }
    }

    // Excludes 48 dp wide strips, up to 200 dp tall, at the web view's bottom
    // corners from system gestures; clears the exclusion otherwise.
    public final void updateGestureExclusion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || bridge == null) {
            return;
        }
        final var webView = bridge.getWebView();
        // A width of 0 means the view has no layout yet, so the exclusion is cleared.
        if (!gestureExclusionEnabled || webView.getWidth() == 0) {
            webView.setSystemGestureExclusionRects(List.of());
            return;
        }
        final int w = webView.getWidth();
        final int wh = webView.getHeight();
        // Example: at density 2.75 and a 400 px tall view, 200 dp is 550 px, which is capped to
        // 400 px, and the strip width is 132 px.
        final int stripHeight = Math.min(
            wh,
            Math.round(200 * getResources().getDisplayMetrics().density)
        );
        final int stripWidth = Math.round(48 * getResources().getDisplayMetrics().density);
        final var rects = new ArrayList<android.graphics.Rect>();
        rects.add(new android.graphics.Rect(0, wh - stripHeight, stripWidth, wh));
        rects.add(new android.graphics.Rect(w - stripWidth, wh - stripHeight, w, wh));
        webView.setSystemGestureExclusionRects(rects);
    }

}
