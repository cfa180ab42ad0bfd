/*
 * Abstract base whose two shared fields change meaning with the constructor: built from an
 * ActivityDelegate it registers one lazily made EventReceiver for the subclass's filter, and built
 * from a Context it caches menu item wrappers. register calls unregister first, so repeated calls
 * never stack receivers, and a filter with no actions leaves none registered.
 */
package app.receiver;

import android.content.Context;
import android.content.IntentFilter;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;

import broadcast.EventReceiver;

public abstract class BroadcastRegistrar {

    public abstract void handleEvent();
    public abstract int getReceiverId();
    public abstract IntentFilter createFilter();

    // Holds the Context when wrapping menu items, or the registered receiver otherwise.
    public Object contextOrReceiver;
    // Holds the delegate when registering receivers, or the wrapper cache otherwise.
    public Object delegateOrCache;

    public BroadcastRegistrar(Context context) {
        this.contextOrReceiver = context;
    }

    public BroadcastRegistrar(ActivityDelegate delegate) {
        this.delegateOrCache = delegate;
    }

    /**
     * Needs the ActivityDelegate constructor, since the field is cast to EventReceiver; an
     * IllegalArgumentException for a receiver the system no longer holds is ignored, and the field
     * is cleared either way.
     */
    public void unregister() {
        EventReceiver r = (EventReceiver) contextOrReceiver;
        if (r != null) {
            try {
                ((ActivityDelegate) delegateOrCache).context.unregisterReceiver(r);
            } catch (IllegalArgumentException ignored) {}
            contextOrReceiver = null;
        }
    }

    public void register() {
        unregister();
        IntentFilter filter = createFilter();
        if (filter.countActions() == 0) return;
        // unregister left the field null, so each successful register makes a new EventReceiver.
        if (contextOrReceiver == null) contextOrReceiver = new EventReceiver(this);
        ((ActivityDelegate) delegateOrCache).context.registerReceiver((EventReceiver) contextOrReceiver, filter);
    }

    /**
     * The same SupportMenuItem always gets back the same cached wrapper, created on first
     * request. Other items are returned unchanged.
     */
    public MenuItem wrapMenuItem(MenuItem item) {
        if (item instanceof SupportMenuItem) {
            SupportMenuItem key = (SupportMenuItem) item;
            // The cache starts null under the Context constructor and is created on first use.
            if (delegateOrCache == null) {
                delegateOrCache = new SimpleArrayMap(0);
            }
            MenuItem existing = (MenuItem) ((SimpleArrayMap) delegateOrCache).get(key);
            if (existing != null) {
                return existing;
            }
            MenuItemWrapperICS wrapper = new MenuItemWrapperICS((Context) contextOrReceiver, key);
            ((SimpleArrayMap) delegateOrCache).put(key, wrapper);
            return wrapper;
        }
        return item;
    }
}
