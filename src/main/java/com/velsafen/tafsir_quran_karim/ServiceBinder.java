package com.velsafen.tafsir_quran_karim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client the service itself (local binding only). */
public class ServiceBinder<T> extends Binder
{
	/**
	 * Weak, so the binder by itself does not keep the service reachable; get() may return null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
