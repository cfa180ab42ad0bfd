/*
 * Keeps the app running with a native recovery screen after the WebView's render process dies. It
 * first asks the bridge for the GameDevice plugin to learn whether a game was in progress. It then
 * hands the crash flag, the activity's resumed flag and that answer to notePageLost. Only after
 * that does it build a centred vertical layout of message and reload button and make it the
 * content view.
 */
package app.listeners;

import android.view.Gravity;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import fun.bellatix.battlegrounds.GameDevicePlugin;
import fun.bellatix.battlegrounds.MainActivity;
import fun.bellatix.battlegrounds.R;

/**
 * When the page's render process is gone: records the loss for the page's next pageLost call,
 * shows a plain recovery screen whose button recreates the activity, and keeps the app alive.
 */
public final class PageLostListener extends WebViewListener {
    public final MainActivity activity;

    public PageLostListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        PluginHandle handle = activity.bridge.getPlugin("GameDevice");
        // A missing plugin, or an instance of another class, counts as not playing, so the loss is
        // still recorded.
        boolean playing = handle != null
                && handle.getInstance() instanceof GameDevicePlugin plugin
                && GameDevicePlugin.isPlaying(plugin);
        GameDevicePlugin.notePageLost(activity, detail.didCrash(), activity.resumed, playing);

        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        // The inset listener gets the screen and a 16 dp base converted by density, e.g. 32 px at
        // density 2.0.
        ViewCompat.setOnApplyWindowInsetsListener(screen, new InsetPaddingListener(screen,
                Math.round(16 * activity.getResources().getDisplayMetrics().density)));
        TextView message = new TextView(activity);
        message.setText(R.string.page_lost_message);
        message.setGravity(Gravity.CENTER);
        screen.addView(message);
        Button reload = new Button(activity);
        reload.setText(R.string.page_lost_reload);
        reload.setOnClickListener(new RecreateClickListener(activity));
        screen.addView(reload);
        activity.setContentView(screen);
        // Returning true tells the WebView the loss was handled, so the system does not kill the
        // app's process.
        return true;
    }
}
