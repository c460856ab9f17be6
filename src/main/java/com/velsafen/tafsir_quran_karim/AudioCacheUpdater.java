/*
 * Records a finished download in a named cache file on the service's worker thread and reports the
 * outcome by local broadcast. The map registered with AudioCacheService is used when there is one,
 * so the copy in memory and the file stay in step. Otherwise the file is read, or a new empty map
 * is started when the file does not exist yet.
 */
package com.velsafen.tafsir_quran_karim;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started only with action SET_DOWNLOADED, as a foreground service: records a finished download
 * in a cache file that is not the current one. Marks KEY saved and DOWNLOADED at PATH in
 * AUDIO_CACHE_FILENAME, writes the file and broadcasts SAVED (with KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) or ERROR (with KEY).
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.velsafen.tafsir_quran_karim.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velsafen.tafsir_quran_karim.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.velsafen.tafsir_quran_karim.extra.KEY";
	private static final String EXTRA_PATH = "com.velsafen.tafsir_quran_karim.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.velsafen.tafsir_quran_karim.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.velsafen.tafsir_quran_karim.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Goes foreground before any file work, reusing the saver's notification; the
		// stopForeground at the end removes it after either outcome.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		Intent broadcast;
		try
		{
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, filename, null);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			// Each setter creates the entry when the key is new. setStatus also tells the map's
			// status listener, if the registered map has one.
			map.setSaved(key, true);
			map.setPath(key, path);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
			broadcast = new Intent(BROADCAST_PREFIX + "SAVED");
			broadcast.putExtra(EXTRA_PATH, path);
			broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			// The autoplay PendingIntent is passed on as received for the receiver to use; it is
			// null when the request carried none.
			broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		catch (IOException e)
		{
			broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
		}
		// KEY is added after the try, so SAVED and ERROR broadcasts both carry it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
