package com.velsafen.tafsir_quran_karim;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache of one cache file: a CacheItem per track address. The setters create the
 * entry when it is missing. Stored in the app's private files by the loader, saver and updater.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String filename, String path, boolean success);
	}

	/** Shared placeholder; never give it listeners. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public CacheCallback.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/** Whether the map has an entry for key. */
	public boolean isAvailable(String key)
	{
		return items.containsKey(key);
	}

	/** Whether the map has an entry for key with a file path. */
	public boolean contains(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.fileName.length() > 0;
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public String getPath(String key)
	{
		return getItem(key).fileName;
	}

	public void setStatus(String key, CacheItem.CacheState state)
	{
		entry(key).state = state;
		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, state);
		}
	}

	public void setSaved(String key, boolean saved)
	{
		entry(key).saved = saved;
	}

	public void setProgress(String key, int progress)
	{
		entry(key).progress = progress;
	}

	public void setPath(String key, String path)
	{
		entry(key).fileName = path;
	}

	public void setPosition(String key, int positionMs)
	{
		entry(key).position = positionMs;
	}

	private CacheItem entry(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			items.putIfAbsent(key, new CacheItem());
			item = items.get(key);
		}
		return item;
	}

	/** The downloaded file of key in the shared cache file audio_cache.dat; null when there is none. */
	static String downloadedPath(String key)
	{
		AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
		return (map != null && map.getItem(key).saved && new File(map.getPath(key)).exists() ? map.getPath(key) : null);
	}

	/** The folder downloaded tracks are kept in. */
	public String directory()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio_cache";
	}

	/**
	 * The download path for key: the last segment of its address, made safe for a file name and
	 * prefixed with the key's hash so that equal names from different addresses do not clash.
	 */
	public String tempPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null)
		{
			name = "";
		}
		return directory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** Adds the entries of other that this map lacks. */
	public void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			items.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	/** Writes the item count, then per item its key, state name, saved flag, path and position. */
	public void write(DataOutputStream out) throws IOException
	{
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		out.writeInt(snapshot.size());
		for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.saved);
			out.writeUTF(item.fileName);
			out.writeInt(item.position);
		}
	}

	/** Reads a map in the format of write. */
	public static AudioCacheMap read(DataInputStream in, DeleteListener deleteListener) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(deleteListener);
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			CacheItem item = new CacheItem();
			String key = in.readUTF();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.saved = in.readBoolean();
			item.fileName = in.readUTF();
			item.position = in.readInt();
			map.items.put(key, item);
		}
		return map;
	}

	/** Reads the map from the app's private file filename; FileNotFoundException when there is none. */
	static AudioCacheMap load(Context context, String filename, DeleteListener deleteListener) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			return read(in, deleteListener);
		}
	}

	/** Writes the map to the app's private file filename. */
	void save(Context context, String filename) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			write(out);
		}
	}
}
