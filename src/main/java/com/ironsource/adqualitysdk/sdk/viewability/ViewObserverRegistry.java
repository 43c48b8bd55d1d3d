/*
 * Keeps a process-wide list of view observers and keeps a shared callback registered with the
 * callback hub while any observer is listed. Adding an observer queues one task that registers the
 * callback and another that notifies the new observer. Removing the last observer queues removal
 * of the callback. The list is guarded by the registry's own lock, and hub work goes through the
 * task runner.
 */
package com.ironsource.adqualitysdk.sdk.viewability;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;

public final class ViewObserverRegistry {

    public static ViewObserverRegistry instance = null;

    public final ArrayList pendingListeners = new ArrayList<>();
    public final ArrayList<ViewObserver> listeners = new ArrayList<>();
    public final RegistryCallback callback = new RegistryCallback(this);

    static {

        StringFog.decrypt("", "");
    }

    /**
     * Lazily creates the single registry; the method is synchronized on the class, so concurrent
     * first calls build only one.
     */
    public static synchronized ViewObserverRegistry getInstance() {

        if (instance == null) {
            instance = new ViewObserverRegistry();
        }

        return instance;
    }

    public final void addListener(final ViewObserver listener) {

        synchronized (this) {

            listeners.add(listener);
        }

        final CallbackHub hub = CallbackHub.getInstance();

        TaskRunner.execute(new AddCallbackTask(hub, callback));

        TaskRunner.execute(new NotifyObserverTask(this, listener));
    }

    public final void removeListener(final ViewObserver listener) {

        synchronized (this) {

            listeners.remove(listener);

            // the callback is only needed while listeners are registered
            if (listeners.size() == 0) {

                final CallbackHub hub = CallbackHub.getInstance();

                TaskRunner.execute(new RemoveCallbackTask(hub, callback));
            }
        }
    }
}
