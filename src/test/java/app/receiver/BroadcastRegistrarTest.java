/*
 * Runs BroadcastRegistrar through a minimal subclass on Robolectric's application context.
 * Registering twice leaves one receiver, and a matching broadcast reaches handleEvent exactly
 * once. Unregister clears the stored receiver even after the context has dropped it, and an empty
 * filter leads to no registration. A second test checks that wrapMenuItem hands back one cached
 * wrapper per support menu item.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastRegistrarTest {
    /**
     * Counts handleEvent calls and builds its filter from the actions it was given; the Context
     * constructor gives it none.
     */
    static final class Probe extends BroadcastRegistrar {
        final String[] actions;
        int events;

        Probe(ActivityDelegate delegate, String... actions) {
            super(delegate);
            this.actions = actions;
        }

        Probe(Context context) {
            super(context);
            this.actions = new String[0];
        }

        @Override public void handleEvent() { events++; }
        @Override public int getReceiverId() { return 1; }
        @Override public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            return filter;
        }
    }

    @Test
    public void registerKeepsOneReceiverThatHandsOnItsBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        Probe probe = new Probe(new ActivityDelegate(app), "probe.EVENT");
        probe.register();
        // The repeated register must not add a second receiver, hence the count of one.
        probe.register();
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        app.sendBroadcast(new Intent("probe.EVENT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, probe.events);
        // The receiver is removed from the context by hand first, so unregister has to cope with a
        // receiver the context no longer holds and still null the field.
        app.unregisterReceiver((BroadcastReceiver) probe.contextOrReceiver);
        probe.unregister();
        assertNull(probe.contextOrReceiver);
        // A filter with no actions makes register skip registration, leaving zero receivers.
        new Probe(new ActivityDelegate(app)).register();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void wrapMenuItemCachesOneWrapperPerSupportItem() {
        Probe probe = new Probe(RuntimeEnvironment.getApplication());
        ActionMenuItem item = new ActionMenuItem(RuntimeEnvironment.getApplication(), 0, 1, 0, 0, "Play");
        MenuItem wrapper = probe.wrapMenuItem(item);
        assertSame(wrapper, probe.wrapMenuItem(item));
        // Passing the wrapper back returns that same wrapper rather than wrapping it again.
        assertSame(wrapper, probe.wrapMenuItem(wrapper));
        assertEquals("Play", wrapper.getTitle());
    }
}
