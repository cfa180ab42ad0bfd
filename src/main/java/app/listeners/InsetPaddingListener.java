/*
 * Pads a LinearLayout so its content clears the system bars and any display cutout, while never
 * dropping below a fixed base padding on any side.
 */
package app.listeners;

import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import static androidx.core.view.WindowInsetsCompat.Type.displayCutout;
import static androidx.core.view.WindowInsetsCompat.Type.systemBars;

public final class InsetPaddingListener implements OnApplyWindowInsetsListener {
    public final LinearLayout container;
    public final int basePadding;

    public InsetPaddingListener(LinearLayout container, int basePadding) {
        this.container = container;
        this.basePadding = basePadding;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Combined mask of the inset types the padding has to clear.
        Insets bars = insets.getInsets(systemBars() | displayCutout());
        int base = basePadding;
        // Each side takes the larger of the base and that side's inset: with base 16, a top inset
        // of 48 and a left inset of 0 give top padding 48 and left padding 16.
        container.setPadding(
                Math.max(base, bars.left),
                Math.max(base, bars.top),
                Math.max(base, bars.right),
                Math.max(base, bars.bottom)
        );
        // The insets go back unchanged rather than consumed.
        return insets;
    }
}
