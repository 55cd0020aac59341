/*
 * Passes the service instance as a plain reference through the binder, which suits clients in the
 * same process.
 */
package alnovex.app;

import android.os.Binder;

/**
 * Hands a locally bound service to its client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
