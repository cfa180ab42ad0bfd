/*
 * Stand-in, not the device: Robolectric's WebView keeps only the last script that the app
 * evaluated, and never takes the size that layout gives it. This shadow keeps each script, so
 * every message the bridge sends to the page can be read, and lets layout size the view.
 */
package stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public static final List<String> scripts = new ArrayList<>();

    @RealObject private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(Frame.class, webView).setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Each script is only recorded, never run, unlike Android's WebView, which evaluates it in
        // the page.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @ForType(android.view.View.class)
    interface Frame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
