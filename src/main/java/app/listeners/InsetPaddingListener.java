package app.listeners;

import android.view.View;
import android.widget.LinearLayout;

import graphics.EdgeInsets;
import insets.InsetsListener;
import insets.WindowInsetsWrapper;

public final class InsetPaddingListener implements InsetsListener {
    public final LinearLayout container;
    public final int basePadding;

    public InsetPaddingListener(LinearLayout container, int basePadding) {
        this.container = container;
        this.basePadding = basePadding;
    }

    @Override
    public final WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper insets) {
        // Combined mask of the inset types the padding has to clear.
        EdgeInsets bars = insets.impl.getInsets(647);
        int base = basePadding;
        container.setPadding(
                Math.max(base, bars.left),
                Math.max(base, bars.top),
                Math.max(base, bars.right),
                Math.max(base, bars.bottom)
        );
        // The insets are returned unconsumed, so they continue to propagate.
        return insets;
    }
}
