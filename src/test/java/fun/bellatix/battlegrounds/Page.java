/*
 * Starts MainActivity under Robolectric with a fixed WebView package, then stands in for the
 * page's JavaScript. send posts a JSON call to the bridge's "androidBridge" interface, and the
 * bridge's answers are read back from the scripts PageWebView records. Calls are only handled as
 * the main looper is idled, so reply and call go through await, which idles until the callback's
 * first message appears. Callback ids come from a counter in each Page, while the recorded script
 * list is static and is cleared at each start.
 */
package fun.bellatix.battlegrounds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.PageWebView;

/** Plays the page's part: starts MainActivity as Android does and talks to its bridge as the page's JavaScript does. */
public final class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Counts sent calls; send pre-increments it, so the first callback id is "1".
     */
    private int nextId;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** The launcher's intent. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static Page start(Intent intent) {
        return start(intent, null);
    }

    /** Starts as Android does, from a saved Bundle when one is given. */
    public static Page start(Intent intent, android.os.Bundle saved) {
        // Set before the activity is built, so it is in place while MainActivity creates its
        // WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The list is static, so scripts from an earlier Page would stay; messages() could then
        // match an old callback id such as "1".
        PageWebView.scripts.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup() runs create, start, postCreate, resume and visible; the Bundle form also hands
        // saved to onCreate and onRestoreInstanceState.
        Page page = new Page(saved == null ? controller.setup() : controller.setup(saved));
        // Runs whatever setup posted to the main looper, so it has happened before start returns.
        page.idle();
        return page;
    }

    public WebView webView() {
        return activity.bridge.getWebView();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one call as the page does and gives its callback id. */
    public String send(String plugin, String method, String options) {
        String id = String.valueOf(++nextId);
        // options is spliced in as raw JSON, so it must be an object literal such as {}; plugin
        // and method are quoted but not escaped.
        String message = "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message);
        return id;
    }

    /** The messages for one callback id so far, oldest first. */
    public List<JSONObject> messages(String id) {
        List<JSONObject> found = new ArrayList<>();
        // Every recorded script is parsed on each call, so the cost grows with all messages, not
        // just this id's.
        for (String script : PageWebView.scripts) {
            JSONObject message = message(script);
            // optString gives "" when callbackId is missing, which never equals a sent id.
            if (message != null && id.equals(message.optString("callbackId"))) {
                found.add(message);
            }
        }
        return found;
    }

    /** Idles the main looper until the condition holds, for up to five seconds of real time. */
    public void await(BooleanSupplier done) {
        // Real time bounds the wait, since idling the looper alone does not advance it; the 10 ms
        // sleep gives other threads time to post their answers.
        long end = System.currentTimeMillis() + 5_000;
        for (idle(); !done.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not answer in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first message to a callback id, once it has come. */
    public JSONObject reply(String id) {
        // Only the first message is returned; later ones for the same id, such as listener events,
        // stay readable through messages.
        await(() -> !messages(id).isEmpty());
        return messages(id).get(0);
    }

    public JSONObject call(String plugin, String method, String options) {
        return reply(send(plugin, method, options));
    }

    /** Adds a listener as the page does; once the plugin's next call is answered, it is in place. */
    public String listen(String plugin, String event) {
        // The addListener call is not awaited, since its id is kept for the events; the
        // checkPermissions round trip marks the point after which the listener is in place.
        String id = send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        call(plugin, "checkPermissions", "{}");
        return id;
    }

    /** The parsed argument of a window.Capacitor.fromNative(...) script, else null. */
    public static JSONObject message(String script) {
        // The argument runs from just after the first "fromNative(" to the last ")": for
        // window.Capacitor.fromNative({"callbackId":"1"}) the substring from start + 11, the
        // length of "fromNative(", is {"callbackId":"1"}. Other scripts, or an argument that is
        // not a JSON object, give null.
        int start = script.indexOf("fromNative(");
        if (start < 0) {
            return null;
        }
        try {
            return new JSONObject(script.substring(start + 11, script.lastIndexOf(')')));
        } catch (JSONException e) {
            return null;
        }
    }
}
