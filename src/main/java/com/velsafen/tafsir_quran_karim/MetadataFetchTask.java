package com.velsafen.tafsir_quran_karim;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads the Shoutcast v1 status page (/7.html) of a stream's server into a StreamInfo: "current
 * listeners, status, peak, max, unique listeners, bitrate, song title" (the title may hold commas).
 */
public class MetadataFetchTask extends InfoFetchTask<String>
{
	public MetadataFetchTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected Object fetch(String streamUri) throws Exception
	{
		URL url = new URL(streamUri);
		// This uses the stream's protocol, host and port. A port of -1 (none given) means the
		// protocol's default.
		HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
		// The server gives the page only to browsers.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		String body;
		try (InputStream in = connection.getInputStream())
		{
			// \A matches only at the start of input, so next() returns the whole body. An empty
			// body throws, which counts as a failure.
			body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		finally
		{
			connection.disconnect();
		}
		// Tags are stripped first. The limit of 7 keeps commas in the title: "3,1,5,100,2,128,A,
		// B" gives the title "A, B".
		String[] fields = body.replaceAll("<[^>]*>", "").split(",", 7);
		if (fields.length < 7)
		{
			// Too few fields fails here. A non-number in the first six throws and fails as well.
			return null;
		}
		StreamInfo info = new StreamInfo();
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.online = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.totalListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		info.title = fields[6].trim();
		return info;
	}
}
