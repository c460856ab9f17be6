package com.velsafen.tafsir_quran_karim;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track-info tasks: fetch() runs on the worker thread, and the listener hears
 * the result (or the failure, when fetch throws or returns null) on the main thread. A cancelled
 * task reports nothing.
 */
public abstract class InfoFetchTask<Params> extends AsyncTask<Params, Void, Object>
{
	public interface Listener
	{
		void onInfo(Object result);

		void onFailure();
	}

	private final Listener listener;

	protected InfoFetchTask(Listener listener)
	{
		this.listener = listener;
	}

	protected abstract Object fetch(Params source) throws Exception;

	@Override
	protected final Object doInBackground(Params... params)
	{
		try
		{
			// Only the first parameter is used.
			return fetch(params[0]);
		}
		catch (Exception e)
		{
			// Any exception becomes null, which onPostExecute reports as onFailure.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// A null returned by fetch also counts as a failure.
		if (result != null)
		{
			listener.onInfo(result);
		}
		else
		{
			listener.onFailure();
		}
	}

	/**
	 * Title, artist, album and year (each may be null) of the retriever's data source; releases the retriever.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) throws Exception
	{
		try
		{
			return new String[] { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
		}
		finally
		{
			// The retriever is released even when extraction throws, and it cannot be used
			// afterwards.
			retriever.release();
		}
	}
}
