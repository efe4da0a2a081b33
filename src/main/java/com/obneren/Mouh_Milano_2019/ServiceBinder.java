/*
 * Lets a bound client reach the service through serviceReference.get() without the binder keeping
 * the service alive.
 */
package com.obneren.Mouh_Milano_2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to its clients. It holds the service weakly, so get() may yield
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
