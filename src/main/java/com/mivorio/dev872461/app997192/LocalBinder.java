package com.mivorio.dev872461.app997192;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it is bound to. The reference is weak, so a binder kept by a
 * client does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    /**
     * The service may already be collected, so clients must check serviceRef.get() for null.
     */
    public LocalBinder(S service) {
        this.serviceRef = new WeakReference<S>(service);
    }
}
