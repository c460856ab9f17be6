package com.velsafen.tafsir_quran_karim;

/**
 * Listener statistics of a Shoutcast stream; empty() is the shared "no statistics" instance.
 */
public class StreamInfo
{
	/**
	 * One shared mutable instance: changing its fields changes every empty() result.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	public int online;
	public int currentListeners;
	public int totalListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String title = "";

	/**
	 * The song title, "" when none.
	 */
	public String getDescription()
	{
		return title;
	}

	public static StreamInfo empty()
	{
		return EMPTY;
	}
}
