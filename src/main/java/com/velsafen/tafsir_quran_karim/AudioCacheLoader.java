package com.velsafen.tafsir_quran_karim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Every result
 * echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.velsafen.tafsir_quran_karim.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.velsafen.tafsir_quran_karim.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.velsafen.tafsir_quran_karim.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try
		{
			AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename, null));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
