package com.velsafen.tafsir_quran_karim;

/**
 * One entry of the download cache: the track's download state, whether its file is saved, the
 * file's path and the playback position in milliseconds (0 = start).
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED
	}

	public CacheState state = CacheState.NONE;
	public boolean saved;
	public String fileName = "";
	public int progress;
	public int position;

	/**
	 * Returns a new item on every call, never a shared one, so callers may change its fields
	 * freely.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
