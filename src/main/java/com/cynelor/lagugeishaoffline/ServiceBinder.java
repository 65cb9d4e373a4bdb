package com.cynelor.lagugeishaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients, which read the service instance from it. The reference is weak,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * get() gives null once the service has been collected, so clients must check before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        this.serviceReference = new WeakReference<>(service);
    }
}
