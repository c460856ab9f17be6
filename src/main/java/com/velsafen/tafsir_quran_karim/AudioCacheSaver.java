package com.velsafen.tafsir_quran_karim;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file and
 * broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.velsafen.tafsir_quran_karim.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.velsafen.tafsir_quran_karim.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** The notification the cache file services show while they are in the foreground. */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_saver_notification, notification(this));
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if (map != null)
		{
			try
			{
				map.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e)
			{
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
