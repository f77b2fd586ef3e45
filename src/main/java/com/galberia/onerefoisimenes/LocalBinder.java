package com.galberia.onerefoisimenes;

import android.os.Binder;

/**
 * Binder of a service bound within this process: it hands back the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {

        this.service = service;
    }

    /**
     * Returns the same instance given to the constructor on every call.
     */
    public T getService() {

        return service;
    }
}
