/*
 * Carries one Context into a BroadcastRegistrar, set once in a final field.
 */
package app.receiver;

import android.content.Context;

/** The context that a BroadcastRegistrar registers its receivers with. */
public final class ActivityDelegate {
    public final Context context;

    public ActivityDelegate(Context context) {
        this.context = context;
    }
}
