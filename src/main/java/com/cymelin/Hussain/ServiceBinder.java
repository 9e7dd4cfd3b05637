package com.cymelin.Hussain;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; the bound activity takes the service itself from
 * it. The reference is weak so a binder kept by the system does not hold the service.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * get() returns null once the service has been collected, so takers must check for it.
	 */
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
