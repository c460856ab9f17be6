/*
 * Runs download requests as an IntentService. onStartCommand updates the shared cancelled set on
 * the calling thread as each intent arrives, and only then does the base class queue the intent
 * for onHandleIntent on its single worker thread. Because the set is touched before queueing, a
 * CANCEL reaches a transfer that is already running, and the copy loop notices it at its next
 * read. Each outcome of a download request is reported by building a local broadcast with
 * broadcast() and handing it to send().
 */
package com.velsafen.tafsir_quran_karim;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Each broadcast carries FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT as received. The body goes to TO_PATH + ".part" first and is renamed
 * when complete, so a file at TO_PATH is always whole; without OVERWRITE such a file is kept and
 * reported as DOWNLOADED.
 */
public class FileDownloader extends IntentService
{
	/**
	 * An intent with this action and FROM_URI asks to stop the download of that address; its work
	 * is done in onStartCommand, not onHandleIntent.
	 */
	private static final String ACTION_CANCEL = "com.velsafen.tafsir_quran_karim.FileDownloader.action.CANCEL";
	/**
	 * Broadcast actions are this prefix followed by DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
	 * or ERROR.
	 */
	private static final String BROADCAST_PREFIX = "com.velsafen.tafsir_quran_karim.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.velsafen.tafsir_quran_karim.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.velsafen.tafsir_quran_karim.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.velsafen.tafsir_quran_karim.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "com.velsafen.tafsir_quran_karim.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.velsafen.tafsir_quran_karim.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velsafen.tafsir_quran_karim.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_OVERWRITE = "com.velsafen.tafsir_quran_karim.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velsafen.tafsir_quran_karim.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * PROGRESS_BYTES and TOTAL_BYTES are longs carried only by PROGRESS broadcasts; ERROR_MESSAGE
	 * is the exception message carried by ERROR broadcasts.
	 */
	private static final String EXTRA_PROGRESS_BYTES = "com.velsafen.tafsir_quran_karim.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.velsafen.tafsir_quran_karim.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.velsafen.tafsir_quran_karim.extra.ERROR_MESSAGE";

	/** Bytes between two PROGRESS broadcasts. */
	private static final int PROGRESS_STEP = 64 * 1024;

	/**
	 * Addresses cancelled on arrival of a CANCEL intent. The copy loop and a queued download take
	 * their address out when they stop; a new download request for an address clears it too.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent leaves the set untouched and goes straight to the base class.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// The mark is set before the intent is queued, so a download already in progress
				// sees it at its next read rather than after it ends.
				cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
			}
			else
			{
				// A fresh request clears an earlier mark for the same address, so a cancel aimed
				// at an older request does not stop this one.
				cancelled.remove(intent.getStringExtra(EXTRA_FROM_URI));
			}
		}
		// Cancel intents are queued too; onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		File part = new File(file.getPath() + ".part");
		// A request cancelled while it waited in the queue ends here without opening a connection.
		if (cancelled.remove(uri))
		{
			send(broadcast(intent, "CANCELLED"));
			return;
		}
		// The body is renamed into place only when complete, so an existing file counts as
		// finished.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false))
		{
			send(broadcast(intent, "DOWNLOADED"));
			return;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
			int code = connection.getResponseCode();
			// Codes of 400 and above reach the catch below and become an ERROR broadcast.
			if (code >= 400)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Unacceptable content type " + type);
			}
			// getContentLength gives -1 when the length is unknown; clamping makes TOTAL_BYTES 0
			// in that case.
			long total = Math.max(0, connection.getContentLength());
			send(broadcast(intent, "DOWNLOADING"));
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				long reported = 0;
				int count;
				// The cancel check follows a read, so once cancelled, one more buffer is read but
				// not written.
				while ((count = in.read(buffer)) != -1)
				{
					if (cancelled.remove(uri))
					{
						stopped = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// With a step of 65536 and reads of up to 8192 bytes, a PROGRESS broadcast
					// goes out at least every eight reads; a body shorter than one step produces
					// none.
					if (done - reported >= PROGRESS_STEP)
					{
						reported = done;
						Intent progress = broadcast(intent, "PROGRESS");
						progress.putExtra(EXTRA_PROGRESS_BYTES, done);
						progress.putExtra(EXTRA_TOTAL_BYTES, total);
						send(progress);
					}
				}
			}
			// Both streams are closed by this point, so the partial file can be deleted.
			if (stopped)
			{
				part.delete();
				send(broadcast(intent, "CANCELLED"));
				return;
			}
			// renameTo reports failure by returning false, so that is turned into an IOException
			// to share the ERROR path.
			if (!part.renameTo(file))
			{
				throw new IOException("Unable to write " + file);
			}
			send(broadcast(intent, "DOWNLOADED"));
		}
		catch (IOException e)
		{
			// Removes any partial body so a later request starts from nothing.
			part.delete();
			Intent error = broadcast(intent, "ERROR");
			error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
			send(error);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/** A broadcast named name that echoes the request's extras. */
	private static Intent broadcast(Intent request, String name)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Echoing the request's extras lets a receiver tell which request each broadcast belongs
		// to.
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		return intent;
	}

	private void send(Intent intent)
	{
		// Broadcasts stay inside the app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
