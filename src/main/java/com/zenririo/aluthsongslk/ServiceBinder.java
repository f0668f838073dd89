package com.zenririo.aluthsongslk;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by AudioService and AudioCacheService. It only holds a weak reference to the
 * service, so a client must expect serviceRef.get() to return null once the service is gone.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
