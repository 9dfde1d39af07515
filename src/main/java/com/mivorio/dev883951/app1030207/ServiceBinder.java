package com.mivorio.dev883951.app1030207;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a service returns from onBind: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Weak, so a client still holding the binder does not keep the service alive; get() may
        // return null.
        serviceReference = new WeakReference<T>(service);
    }
}
