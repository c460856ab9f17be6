/*
 * Describes one track by its address, text fields and kind, and sorts its address for the player
 * into asset, remote or downloadable. It moves between components as a Parcelable, so the read
 * order in the Parcel constructor must match the write order in writeToParcel. Equality covers
 * every field, so two entries with the same address but different titles are different items.
 */
package com.velsafen.tafsir_quran_karim;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
	/** Track kinds, as in R.array.Audio64413_track_types ("file" or "live"). */
	public enum Type
	{
		FILE,
		LIVE;
		
		public boolean isLive()
		{
			return this == LIVE;
		}
		
		/** "live" (any case) gives LIVE, anything else FILE. */
		public static Type fromString(String s)
		{
			return "live".equalsIgnoreCase(s) ? LIVE : FILE;
		}
	}
	
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/**
	 * FILE is only the default; both constructors overwrite it.
	 */
	public Type type = Type.FILE;
	
	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}
	
	private AudioItem(Parcel in)
	{
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		// valueOf turns the written name() back into the enum. The reads above must keep exactly
		// the order of writeToParcel, or every field shifts into the wrong place.
		type = Type.valueOf(in.readString());
	}
	
	public static AudioItem empty()
	{
		return new AudioItem("", null, null, Type.FILE);
	}
	
	/** A bundled asset: no scheme and no absolute path. */
	public boolean isAsset()
	{
		// A plain name such as "001.mp3" or "sura/001.mp3" counts as an asset; anything containing
		// "://" or starting with "/" does not.
		return !uri.contains("://") && !uri.startsWith("/");
	}
	
	public boolean isRemote()
	{
		// regionMatches with ignoreCase true also accepts upper-case prefixes; 7 and 8 are the
		// lengths of the two prefixes.
		return uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8);
	}
	
	public boolean isDownloadable()
	{
		// A live stream is remote but never counts as downloadable.
		return isRemote() && !type.isLive();
	}
	
	/** Whether shared text shows the item's address. */
	public boolean showsUri()
	{
		return isRemote();
	}
	
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		// Null-safe: two nulls count as the same item, and one null never matches an item.
		return a == null ? b == null : a.equals(b);
	}
	
	public static String normalizeUri(String uri)
	{
		// Used when matching addresses, so surrounding spaces or a null address do not stop a
		// match.
		return uri == null ? "" : uri.trim();
	}
	
	private static boolean same(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem))
			return false;
		
		AudioItem other = (AudioItem) o;
		
		return same(uri, other.uri) && same(title, other.title) && same(description, other.description)
			&& same(artist, other.artist) && same(album, other.album) && same(year, other.year) && type == other.type;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same seven fields that equals compares, so equal items get equal hashes.
		return Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, type });
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}
		
		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
