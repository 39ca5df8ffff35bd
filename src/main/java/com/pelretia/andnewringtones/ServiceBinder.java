package com.pelretia.andnewringtones;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a bound service of this app hands out; the client reaches the service through it. */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
