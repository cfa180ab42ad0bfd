package fun.bellatix.battlegrounds;

import a.a_2;

import a0.b_2;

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

import androidx.activity.k_2;
import androidx.activity.m_2;
import androidx.emoji2.text.d;
import androidx.lifecycle.a0_2;

import app.listeners.AudioModeListener;
import app.listeners.LayoutChangeListener;
import app.receiver.AppCompatStateProvider;
import app.receiver.BaseActivity;
import app.receiver.ContextAvailableListener;

import com.capacitorjs.plugins.app.AppPlugin;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.getcapacitor.f_2;
import com.getcapacitor.g0_2;
import com.getcapacitor.g_2;
import com.getcapacitor.i0_2;
import com.getcapacitor.j0_2;
import com.getcapacitor.q0_2;
import com.getcapacitor.y_2;

import f0.m1_2;
import f0.n1_2;
import f0.o1_2;
import f0.t0_2;

import java.util.ArrayList;
import java.util.Collection;

import k.t_2;

import o2.p_2;

import org.json.JSONException;

/** Thin Capacitor host for the web BattleGrounds client. */
public class MainActivity extends BaseActivity {
    public final ArrayList pluginClasses = new ArrayList<>();
    public final f_2 bridgeBuilder = new f_2(this);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final m_2 focusLossTask = new m_2(7, this);
    public g_2 bridge;
    public static long startupCount = 0;
    public int startedCount = 0;
    public static boolean crashedLastRun = false;
    public boolean resumed;
    public boolean windowFocused;
    public boolean inAudioCall;
    public boolean gestureExclusionEnabled;
    public long unfocusedSince; // 0 while active
    public AudioModeListener audioModeListener;
    public Uri launchUri;

    public MainActivity() {
        super();
        ((t_2) e.c).e("androidx:appcompat", new AppCompatStateProvider(this));
        f(new ContextAvailableListener(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        final var splashScreen =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new c0.d(this)
                : new w0.i_2(3, this);
        // The splash screen is installed before any other setup.
        splashScreen.E();
        // This must be added before initBridge copies the builder's plugin list.
        bridgeBuilder.b.add(GameDevicePlugin.class);
        setIntent(resolveLaunchIntent(getIntent()));
        initBridge(savedInstanceState);
        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            t0_2.c(window);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            t0_2.b(window);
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
        if (this.bridge != null) {
            // A zoom of 100 keeps the web layout independent of the system font-size setting.
            this.bridge.k.getSettings().setTextZoom(100);
            if (GameDevicePlugin.noteNativeCrash(this)) {
                crashedLastRun = true;
            }
            // The flag is static, so it outlives activity recreation within the process. It is
            // cleared before the reload so the low-quality reload happens once per detected crash.
            if (crashedLastRun) {
                crashedLastRun = false;
                if (this.bridge.e()) {
                    final var webView = this.bridge.k;
                    final var configUri = Uri.parse(this.bridge.e);
                    // The configured URL keeps its scheme and host, but its path becomes "/" and
                    // its query is replaced, so the page loads with these low-quality settings.
                    final var url = configUri.buildUpon().path("/").encodedQuery("quality=low&fps=30&sharp=1&dyn=1").build().toString();
                    webView.post(new k_2(4, webView, url));
                }
            }

            final com.getcapacitor.plugin.f_2 lifecycleListener =
                new com.getcapacitor.plugin.f_2(1, this);
            this.bridge.A.add(lifecycleListener);

            this.bridge.k.addOnLayoutChangeListener(new LayoutChangeListener(this));

            // Track audio mode changes (API 31+).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final var audio = getSystemService(android.media.AudioManager.class);
                final var listener = new AudioModeListener(this);
                audio.addOnModeChangedListener(
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        ? f0.h.c(this)
                        : new b_2(
                              new Handler(getMainLooper()),
                              0
                          ),
                    listener
                );
                // Kept so onDestroy can unregister it.
                this.audioModeListener = listener;
            }

        }
    }

    public final Intent resolveLaunchIntent(final Intent launchIntent) {
        if (launchIntent == null) {
            return null;
        }
        final var benchmarkTestLoop =
            "com.google.intent.action.TEST_LOOP".equals(launchIntent.getAction());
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

    public final void configureSystemBars() {
        final var window = getWindow();
        final var controller = new w0.i_2(window.getDecorView());
        final a_2 insets;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            insets = new o1_2(window, controller, 1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets = new m1_2(window, controller, 1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            insets = new n1_2(window, controller, 0);
        } else {
            insets = new m1_2(window, controller, 0);
        }
        insets.F();
        insets.u(519);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        dispatchNewIntent(resolveLaunchIntent(intent));
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        notifyConfigurationChanged(configuration);
        applyHighRefreshMode();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        final var bridge = this.bridge;
        if (bridge != null) {
            var handled = false;
            final i0_2 handlingPlugin = bridge.d(requestCode);
            // Falls back to the Cordova plugins when no Capacitor handle matches or the handle has
            // no plugin. super only gets results that neither side handled.
            if (handlingPlugin == null || handlingPlugin.e == null) {
                d.i(
                    "Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " +
                        requestCode
                );
                handled = bridge.l.onActivityResult(requestCode, resultCode, data);
            } else {
                // Reattaches the call restored in initBridge when the plugin holds none, so the
                // result can still reach it. The call is cleared afterwards so a later result
                // can't reuse it.
                if (handlingPlugin.e.getSavedCall() == null) {
                    final g0_2 lastSavedCall = bridge.y;
                    if (lastSavedCall != null) {
                        handlingPlugin.e.saveCall(lastSavedCall);
                    }
                }

                handlingPlugin.e.handleOnActivityResult(requestCode, resultCode, data);
                bridge.y = null;
                handled = true;
            }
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
            final i0_2 handlingPlugin = bridge.d(requestCode);
            if (handlingPlugin == null) {
                d.i(
                    "Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " +
                        requestCode
                );
                try {
                    handled = bridge.l.handlePermissionResult(
                        requestCode,
                        permissions,
                        grantResults
                    );
                } catch (final JSONException ex) {
                    d.i("Error on Cordova plugin permissions request " + ex.getMessage());
                }
            } else {
                handlingPlugin.e.handleRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                );
                handled = true;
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
            for (final i0_2 pluginHandle : (Collection<i0_2>) this.bridge.v.values()) {
                pluginHandle.e.handleOnRestart();
            }
            d.i("App restarted");
        }
    }

    /**
     * Notify all plugins that the Capacitor Bridge Activity has been destroyed.
     */
    @Override
    public final void onDestroy() {
        // Stops a pending focus-loss task from running after destroy.
        mainHandler.removeCallbacks(focusLossTask);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audioModeListener != null) {
            getSystemService(android.media.AudioManager.class).removeOnModeChangedListener(
                audioModeListener
            );
        }
        this.destroyBridge();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.bridge != null) {
            // The web view is torn down here, once the window is gone.
            final WebView webView = this.bridge.k;
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * Notify all plugins that the Capacitor Bridge Activity has been paused.
     */
    @Override
    public final void onPause() {
        this.pauseBridge();
        resumed = false;
        updateAppActiveState();
    }

    /**
     * Notify all plugins that the Capacitor Bridge Activity has been resumed.
     */
    @Override
    public final void onResume() {
        this.resumeBridge();
        // A resume counts as focused, and any pending focus-loss task is dropped. The call state
        // is read again because mode changes during the pause went unseen.
        resumed = true;
        mainHandler.removeCallbacks(focusLossTask);
        windowFocused = true;
        final var audio = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
        if (audio != null) {
            final int mode = audio.getMode();
            // Only MODE_IN_CALL and MODE_CALL_SCREENING count as a call. Other modes, such as
            // communication mode, leave the app active.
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
            d.i("Saving instance state!");
            final g0_2 lastCall = this.bridge.y;
            if (lastCall != null) {
                final var pluginId = lastCall.b;
                final var methodName = lastCall.d_2;
                final var handle = this.bridge.c(pluginId);

                if (handle == null) {
                    return;
                }

                final var p = handle.e;
                // State is written only when the plugin returns a bundle. The four keys must match
                // the ones initBridge reads back.
                final var pluginSavedState = p.saveInstanceState();
                if (pluginSavedState != null) {
                    outState.putString("capacitorLastActivityPluginId", pluginId);
                    outState.putString("capacitorLastActivityPluginMethod", methodName);
                    outState.putString("capacitorLastPluginCallOptions", lastCall.e.toString());
                    outState.putBundle("capacitorLastPluginCallBundle", pluginSavedState);
                } else {
                    d.n("Couldn't save last " + pluginId + "'s Plugin " + methodName + " call");
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        startedCount++;
        if (bridge != null) {
            for (final i0_2 pluginHandle : (Collection<i0_2>) this.bridge.v.values()) {
                final var p = pluginHandle.e;
                p.handleOnStart();
            }
            if (bridge.m != null) {
                bridge.m.handleStart();
            }
            d.i("App started");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (bridge != null) {
            // Clamped at 0 so extra stops can't drive the count negative. The state listener is
            // told false only when the last start has stopped.
            startedCount = Math.max(0, startedCount - 1);
            if (startedCount == 0) {
                final var appState = bridge.p;
                appState.a = false;
                final var stateListener = (x0.a_2) appState.b;
                if (stateListener != null) {
                    AppPlugin.c(stateListener.a, Boolean.FALSE);
                }
            }
            for (final i0_2 pluginHandle : (Collection<i0_2>) this.bridge.v.values()) {
                final var p = pluginHandle.e;
                p.handleOnStop();
            }
            if (bridge.m != null) {
                bridge.m.handleStop();
            }
            d.i("App stopped");
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Cancelling first keeps at most one focus-loss task pending. Focus that returns within
        // the delay drops the pending one.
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
            final i0_2 handle = bridge.c("GameDevice");
            // The handle is looked up by name and used only if it really is a GameDevicePlugin.
            if (handle != null && handle.e instanceof GameDevicePlugin gameDevicePlugin) {
                gameDevicePlugin.refreshBudget();
            }
        }
    }

    public final void notifyConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (bridge != null) {
            for (final i0_2 pluginHandle : (Collection<i0_2>) this.bridge.v.values()) {
                pluginHandle.e.handleOnConfigurationChanged(config);
            }
        }
    }

    public final void initBridge(Bundle savedInstanceState) {
        // super.onCreate must run before setTheme and setContentView. The theme is set first so
        // the layout inflates with it.
        super.onCreate(savedInstanceState);

        bridgeBuilder.a = savedInstanceState;
        final ArrayList initialPlugins = bridgeBuilder.b;

        final var context = bridgeBuilder.d;
        getApplication().setTheme(R.style.AppTheme_NoActionBar);
        setTheme(R.style.AppTheme_NoActionBar);

        try {
            setContentView(R.layout.capacitor_bridge_layout_main);
        } catch (final Exception ex) {
            setContentView(R.layout.no_webview);
            return;
        }

        final var am = new w0.i_2(4, getAssets());
        try {
            for (final Object p : am.F()) {
                initialPlugins.add((Class) p);
            }
        } catch (final j0_2 ex) {
            d.p("Error loading plugins.", ex);
        }

        d.i("Starting BridgeActivity");
        // Plugin order: GameDevicePlugin, added in onCreate, then the classes listed in assets,
        // then pluginClasses.
        initialPlugins.addAll(pluginClasses);

        final var setup = new q0_2();
        setup.f(context.getApplicationContext());

        final var config = (p_2) setup.e;
        final var intentBundle = context.getIntent().getExtras();

        final var cordovaInterface = new MockCordovaInterfaceImpl(context);
        // Cordova state is restored before the web view is initialised with this interface.
        if (bridgeBuilder.a != null) {
            cordovaInterface.restoreInstanceState(bridgeBuilder.a);
        }

        final var webView = (WebView) context.findViewById(R.id.webview);
        final var impl = new MockCordovaWebViewImpl(context.getApplicationContext());
        impl.init(cordovaInterface, setup.b, config, webView);
        final o2.i0_2 cordovaPluginManager = impl.getPluginManager();
        cordovaInterface.onCordovaInit(cordovaPluginManager);

        final var webViewClient = bridgeBuilder.c;
        final var b = new g_2(
            bridgeBuilder.d,
            webView,
            initialPlugins,
            webViewClient,
            cordovaInterface,
            cordovaPluginManager,
            config
        );
        if (webView instanceof CapacitorWebView capacitorWebView) {
            capacitorWebView.setBridge(b);
        }

        b.m = impl;
        b.A = bridgeBuilder.e;

        if (bridgeBuilder.a != null) {
            final var lastPluginId = bridgeBuilder.a.getString("capacitorLastActivityPluginId");
            final var lastPluginMethod = bridgeBuilder.a.getString(
                "capacitorLastActivityPluginMethod"
            );
            final var lastOptionsString = bridgeBuilder.a.getString(
                "capacitorLastPluginCallOptions"
            );
            if (lastPluginId != null) {
                if (lastOptionsString != null) {
                    try {
                        final var callOptions = new y_2(lastOptionsString);
                        // A restored call carries "-1" as its id in place of the original one.
                        b.y = new g0_2(
                            b.q,
                            lastPluginId,
                            "-1",
                            lastPluginMethod,
                            callOptions
                        );
                    } catch (final JSONException ex) {
                        d.p("Unable to restore plugin call, unable to parse persisted JSON object", ex);
                    }
                }

                final var lastPluginCallBundle = bridgeBuilder.a.getBundle(
                    "capacitorLastPluginCallBundle"
                );
                final var lastPluginHandle = b.c(lastPluginId);
                if (lastPluginCallBundle != null && lastPluginHandle != null) {
                    lastPluginHandle.e.restoreState(lastPluginCallBundle);
                } else {
                    d.n("Unable to restore last plugin call");
                }
            }
        }
        // bridge is assigned only after restore, so lifecycle callbacks see either null or a
        // complete bridge.
        this.bridge = b;

        this.bridge.n.a("KeepRunning", true);
        // Process the initial intent
        onNewIntent(getIntent());
    }

    public final void destroyBridge() {
        // super.onDestroy runs before plugins are notified, and the Cordova side is told last.
        super.onDestroy();
        if (this.bridge != null) {
            for (final i0_2 pluginHandle : (Collection<i0_2>) this.bridge.v.values()) {
                pluginHandle.e.handleOnDestroy();
            }
            this.bridge.r.quitSafely();
            if (this.bridge.m != null) {
                this.bridge.m.handleDestroy();
            }
            d.i("App destroyed");
        }
    }

    public final void dispatchNewIntent(final Intent censoredIntent) {
        // The same, possibly rewritten, intent goes to super, every plugin and the Cordova side.
        super.onNewIntent(censoredIntent);
        if (bridge != null) {
            for (final i0_2 pluginHandle : (Collection<i0_2>) this.bridge.v.values()) {
                pluginHandle.e.handleOnNewIntent(censoredIntent);
            }
            if (bridge.m != null) {
                bridge.m.onNewIntent(censoredIntent);
            }
        }
    }

    public final void pauseBridge() {
        super.onPause();
        if (bridge != null) {
            for (final i0_2 pluginHandle : (Collection<i0_2>) this.bridge.v.values()) {
                pluginHandle.e.handleOnPause();
            }
            if (bridge.m != null) {
                final var keepRunning =
                    this.bridge.n.a("KeepRunning", true) ||
                    this.bridge.l.getActivityResultCallback() != null;
                this.bridge.m.handlePause(keepRunning);
            }
            d.i("App paused");
        }
    }

    public final void resumeBridge() {
        super.onResume();
        if (bridge != null) {
            final var appState = bridge.p;
            appState.a = true;
            final var stateListener = (x0.a_2) appState.b;
            if (stateListener != null) {
                AppPlugin.c(stateListener.a, Boolean.TRUE);
            }
            for (final i0_2 pluginHandle : (Collection<i0_2>) this.bridge.v.values()) {
                final var p = pluginHandle.e;
                p.handleOnResume();
            }
            if (bridge.m != null) {
                bridge.m.handleResume(bridge.n.a("KeepRunning", true));
            }
            d.i("App resumed");
        }
    }

    public final void applyHighRefreshMode() {
        final var display = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ? getDisplay()
            : getWindowManager().getDefaultDisplay();
        if (display == null) return;
        final var current = display.getMode();
        // Picks the mode matching the current resolution whose refresh rate is within 1 Hz of 60,
        // so 59.94 also qualifies. Only the first match is used.
        for (final var mode : display.getSupportedModes()) {
            if (
                mode.getPhysicalWidth() == current.getPhysicalWidth() &&
                mode.getPhysicalHeight() == current.getPhysicalHeight() &&
                Math.abs(mode.getRefreshRate() - 60f) < 1f
            ) {
                final var params = getWindow().getAttributes();
                // Returns early when that mode is already preferred, which avoids redundant window
                // attribute updates on every resume and configuration change.
                if (params.preferredDisplayModeId == mode.getModeId()) return;
                params.preferredDisplayModeId = mode.getModeId();
                getWindow().setAttributes(params);
                return;
            }
        }
    }

    // The app counts as active only while resumed, focused and not in a call.
    public final void updateAppActiveState() {
        if (bridge == null) return;
        final boolean activeNow = resumed && windowFocused && !inAudioCall;
        // unfocusedSince holds the first moment of the current inactive stretch and is 0 while
        // active. For example, inactive at 10 000 ms and active again at 11 200 ms gives 1 200 ms,
        // below 1 500, so nothing is re-sampled, but the mark is still reset.
        final long now = android.os.SystemClock.elapsedRealtime();
        if (!activeNow) {
            if (unfocusedSince == 0L) unfocusedSince = now;
        } else if (unfocusedSince != 0L) {
            // Active again after at least 1.5 s: re-sample other audio.
            if (now - unfocusedSince >= 1_500L) {
                final var handle = bridge.c("GameDevice");
                if (
                    handle != null &&
                    handle.e instanceof GameDevicePlugin gameDevicePlugin
                ) {
                    gameDevicePlugin.sampleOtherAudio();
                }
            }
            unfocusedSince = 0L;
        }
        final var appState = bridge.p;
        // The listener hears only real transitions, so repeated calls with unchanged inputs send
        // nothing.
        if (appState.a != activeNow) {
            appState.a = activeNow;
            final var stateListener = (x0.a_2) appState.b;
            if (stateListener != null) {
                AppPlugin.c(stateListener.a, Boolean.valueOf(activeNow));
            }
        }
    }

    // Excludes 48 dp wide strips, up to 200 dp tall, at the web view's bottom
    // corners from system gestures; clears the exclusion otherwise.
    public final void updateGestureExclusion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || bridge == null) {
            return;
        }
        final var webView = bridge.k;
        // A width of 0 means the view hasn't been laid out yet, so there is nothing to measure.
        if (!gestureExclusionEnabled || webView.getWidth() == 0) {
            a0_2.o(webView);
            return;
        }
        final int w = webView.getWidth();
        final int wh = webView.getHeight();
        // At density 2.75 the height is round(550) = 550 px and the strip is round(132) = 132 px.
        // If the view is only 400 px tall, the strips span its full height.
        final int d = Math.min(
            wh,
            Math.round(200 * getResources().getDisplayMetrics().density)
        );
        final int strip = Math.round(48 * getResources().getDisplayMetrics().density);
        final var rects = new java.util.ArrayList<android.graphics.Rect>();
        rects.add(new android.graphics.Rect(0, wh - d, strip, wh));
        rects.add(new android.graphics.Rect(w - strip, wh - d, w, wh));
        webView.setSystemGestureExclusionRects(rects);
    }

}
