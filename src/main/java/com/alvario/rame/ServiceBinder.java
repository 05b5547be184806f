package com.alvario.rame;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder that hands a local service to the clients that bind it.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
