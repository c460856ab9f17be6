/*
 * Declares a listener told when a cache entry's state changes.
 */
package com.velsafen.tafsir_quran_karim;

public interface CacheCallback
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
