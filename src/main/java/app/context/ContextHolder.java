/*
 * Holds one shared Android Context and tells registered listeners when a context is attached.
 * attachContext writes the field before it notifies, and addListener registers before it reads the
 * field. clearContext only empties the field and notifies no one.
 */
package app.context;

import android.content.Context;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextHolder {

    /**
     * Volatile so that a context attached or cleared on one thread is seen by getContext and
     * addListener on other threads.
     */
    public volatile Context context;
    /**
     * The copy-on-write set lets listeners be added or removed while a notification loop runs.
     * Adding a listener that is already present has no effect.
     */
    public final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();

    public final Context getContext() {
        return this.context;
    }

    public final void attachContext(Context context) {
        this.context = context;

        // The iterator walks a snapshot, so only listeners registered when the loop starts are
        // called, on the caller's thread. A listener that throws stops the rest from being
        // notified.
        Iterator<ContextListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ContextListener listener = iterator.next();
            listener.onContextAvailable(context);
        }

    }

    /**
     * Listeners are not told about the clear, and later addListener calls get no callback until
     * attachContext runs again.
     */
    public final void clearContext() {
        this.context = null;
    }

    public final void addListener(ContextListener listener) {
        this.listeners.add(listener);
        Context context = this.context;
        // A late listener is told about an existing context right away, after it is registered.
        if (context != null) {
            listener.onContextAvailable(context);
        }
    }

    public final void removeListener(ContextListener listener) {
        this.listeners.remove(listener);
    }
}
