/*
 * Wraps a service of type T, so a client bound in the same process can call it directly.
 */
package com.JalleNia.ahkamnew;

import android.os.Binder;

/**
 * Returned by onBind; a bound client in the same process gets the service from it.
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
