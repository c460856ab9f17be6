package com.velsafen.tafsir_quran_karim;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (String[] title, artist, album, year) of the file at an address.
 */
public class ItemInfoTask extends InfoFetchTask<String>
{
	public ItemInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected Object fetch(String uri) throws Exception
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// The headers overload also accepts network addresses. No headers are sent.
		retriever.setDataSource(uri, new HashMap<String, String>());
		return readTags(retriever);
	}
}
