package com.velsafen.tafsir_quran_karim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (String[] title, artist, album, year) of a bundled file, then closes its descriptor.
 */
public class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor>
{
	public AssetInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected Object fetch(AssetFileDescriptor afd) throws Exception
	{
		try
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		finally
		{
			afd.close();
		}
	}
}
