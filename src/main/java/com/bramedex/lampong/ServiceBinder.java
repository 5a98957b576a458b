/*
 * Hands bound clients their service through a weak reference, so the binder alone does not keep
 * the service reachable.
 */
package com.bramedex.lampong;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
