package com.fennelio.musik1;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it gives them the service itself.
 *
 * @param <T> the class of the service
 */
public class LocalBinder<T> extends Binder {

    /**
     * The bound service, held weakly so that a client does not keep it alive
     */
    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
