/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi, by asking
 * the connectivity service through a context stored once by init.
 */
package com.velsafen.tafsir_quran_karim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state from the connectivity service. Both checks return false until init is called. */
public final class NetworkUtil
{
	private static Context context;

	private NetworkUtil()
	{
	}

	static void init(Context context)
	{
		// Only the application context is kept, so the static field holds no activity.
		NetworkUtil.context = context.getApplicationContext();
	}

	public static boolean isOnline()
	{
		NetworkInfo info = activeNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected()
	{
		NetworkInfo info = activeNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetworkInfo()
	{
		if (context == null)
		{
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
