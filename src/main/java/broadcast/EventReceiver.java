/*
 * Forwards every broadcast it receives to its registrar's handleEvent. It ignores both context and
 * intent, so which broadcasts arrive depends only on the registrar's filter.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.receiver.BroadcastRegistrar;

/** Hands each broadcast of its registrar's filter to the registrar. */
public final class EventReceiver extends BroadcastReceiver {
    public final BroadcastRegistrar registrar;

    public EventReceiver(BroadcastRegistrar registrar) {
        this.registrar = registrar;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        registrar.handleEvent();
    }
}
