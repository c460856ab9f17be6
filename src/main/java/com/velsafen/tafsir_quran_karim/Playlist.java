/*
 * Holds the tracks of one screen's playlist, the index of the current track, and the modes that
 * steer moving through it. advance and movePrevious turn the current index into a position in play
 * order, step by one, apply the repeat mode at either end, and map the result back to an index. In
 * play order a position is the index itself when sequential, or its place in shuffleOrder when
 * shuffling. PlaylistBuilder creates a playlist from parallel string arrays, PlaylistFile reads
 * and writes one as JSON, and the public constructor takes over what a PlaylistFile loaded.
 */
package com.velsafen.tafsir_quran_karim;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of tracks with a current position, shuffle and repeat modes. */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	
	public enum AdvanceReason { MANUAL, TRACK_ENDED }
	
	public enum LoadMode { AUTOMATIC }
	
	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String language;
	/** Asset sub-folder of the tracks, may be null. */
	public String folder;
	public String ownerClassName;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Index of the current item, -1 when none. */
	public int currentPosition = -1;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of item indexes that gives the play order while shuffling; playPosition
	 * rebuilds it when its size no longer matches items.
	 */
	public List<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	
	/**
	 * Used by the builder and the file loader, which fill the fields themselves.
	 */
	private Playlist()
	{
	}
	
	/** The playlist a PlaylistFile has loaded. */
	public Playlist(PlaylistFile file, Context context)
	{
		// Reads the file's private playlist, which is null unless load completed or the file was
		// built around a playlist.
		Playlist p = file.playlist;
		id = p.id;
		title = p.title;
		description = p.description;
		author = p.author;
		imageUrl = p.imageUrl;
		language = p.language;
		folder = p.folder;
		ownerClassName = p.ownerClassName;
		loadMode = p.loadMode;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		currentPosition = p.currentPosition;
		// items and shuffleOrder are shared with the file's playlist rather than copied, so
		// changes through either show in both.
		items = p.items;
		shuffleOrder = p.shuffleOrder;
	}
	
	/** Whether the context's screen has a saved playlist file. */
	public static boolean hasSavedPlaylist(Context context)
	{
		// A screen class named Foo looks for Foo_playlist.json among the app's private files.
		return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
	}
	
	public static void prepare()
	{
		// Memory barrier: pairs with AudioService adopting playlists under this lock on the manager's worker thread.
		synchronized (Playlist.class) {}
	}
	
	/** The same playlist: same id. */
	public boolean matches(Playlist other)
	{
		// Only ids are compared, so two playlists that both have null ids match.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}
	
	public int size()
	{
		return items.size();
	}
	
	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}
	
	public AudioItem getItem(int index)
	{
		// Out-of-range indexes, including -1, give null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}
	
	public int getCurrentIndex()
	{
		return currentPosition;
	}
	
	public void setCurrentIndex(int index)
	{
		currentPosition = index;
	}
	
	public AudioItem getCurrentItem()
	{
		return getItem(currentPosition);
	}
	
	public String getTrackUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}
	
	public boolean isTrackAvailable(int index)
	{
		String uri = getTrackUri(index);
		// A track with an empty address counts as unavailable, the same as a missing one.
		return uri != null && uri.length() > 0;
	}
	
	/** A fresh random play order of all items. */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		Collections.shuffle(order);
		shuffleOrder = order;
	}
	
	/** Position of the current item in the play order (-1 when none). */
	private int playPosition()
	{
		boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
		// An order of the wrong size, for example after items changed, is replaced with a new
		// random one before use, which can move the current track's place in play order.
		if (shuffling && shuffleOrder.size() != items.size())
			shuffle();
		// indexOf gives -1 when currentPosition is -1 or absent from the order, so the next step
		// starts from play position 0.
		return shuffling ? shuffleOrder.indexOf(currentPosition) : currentPosition;
	}
	
	private int indexAt(int playPosition)
	{
		// playPosition must lie in 0..size-1.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(playPosition) : playPosition;
	}
	
	/** Moves to the next track in play order; false (position unchanged) when there is none. */
	public boolean advance(AdvanceReason reason)
	{
		int n = items.size();
		if (n == 0)
			return false;
		// Repeat-one holds only when a track ends by itself; a manual skip moves on.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED && isValidIndex(currentPosition))
			return true;
		
		// Example: sequential with 3 items and current 2 gives next = 3. With OFF, advance returns
		// false; with ALL_TRACKS it wraps to 0, and so does ONE_TRACK on a MANUAL advance.
		int next = playPosition() + 1;
		if (next >= n)
		{
			if (repeatMode == RepeatMode.OFF)
				return false;
			next = 0;
		}
		currentPosition = indexAt(next);
		return true;
	}
	
	/** Moves to the previous track in play order; wraps to the end only with ALL_TRACKS. */
	public boolean movePrevious()
	{
		int n = items.size();
		if (n == 0)
			return false;
		
		// With current -1 in sequential mode, previous is -2; under ALL_TRACKS that wraps to the
		// last item.
		int previous = playPosition() - 1;
		if (previous < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			previous = n - 1;
		}
		currentPosition = indexAt(previous);
		return true;
	}
	
	/** Builds a playlist from the track resource arrays. */
	public static class PlaylistBuilder
	{
		/**
		 * The values are shared by builderMode, which names the track source, and mode, which
		 * tracks build progress.
		 */
		public enum BuilderMode { TRACK_ARRAYS, PENDING, RUNNING, FINISHED, CANCELLED }
		
		public String id;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String language;
		public String ownerClassName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Source of the tracks. */
		public BuilderMode builderMode = BuilderMode.TRACK_ARRAYS;
		/** Progress of the build. */
		public volatile BuilderMode mode = BuilderMode.PENDING;
		
		/**
		 * cancelled and mode are volatile so a cancel from another thread is seen by a running
		 * addTracks loop.
		 */
		private volatile boolean cancelled;
		private final List<AudioItem> items = new ArrayList<>();
		
		/** Skeleton for the given screen. */
		public PlaylistBuilder(Context context)
		{
			ownerClassName = context.getClass().getName();
		}
		
		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}
		
		/** Adds one item per file; titles, descriptions and types are taken from the same index when present. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A builder that is already cancelled stays CANCELLED and adds nothing.
			if (!cancelled)
				mode = BuilderMode.RUNNING;
			
			// files must not be null; a titles, descriptions or types array that is null or too
			// short gives null for the missing entries, e.g. 3 files with 2 titles leaves the
			// third title null.
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				items.add(new AudioItem
				(
					files[i],
					titles != null && i < titles.length ? titles[i] : null,
					descriptions != null && i < descriptions.length ? descriptions[i] : null,
					AudioItem.Type.fromString(types != null && i < types.length ? types[i] : null)
				));
			}
			return this;
		}
		
		public Playlist build()
		{
			Playlist p = new Playlist();
			p.id = id;
			p.title = title;
			p.description = description;
			p.author = author;
			p.imageUrl = imageUrl;
			p.language = language;
			p.ownerClassName = ownerClassName;
			p.loadMode = loadMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			// Copying the list keeps later addTracks calls from changing a playlist already built.
			p.items = new ArrayList<>(items);
			// The first item becomes current, or -1 when there are no items; folder is left null.
			p.currentPosition = items.isEmpty() ? -1 : 0;
			for (int i = 0; i < items.size(); i++)
				p.shuffleOrder.add(i);
			if (shuffleMode == ShuffleMode.SHUFFLE)
				Collections.shuffle(p.shuffleOrder);
			
			// A cancelled builder still returns a playlist holding whatever was added before the
			// cancel.
			if (!cancelled)
				mode = BuilderMode.FINISHED;
			return p;
		}
		
		public void cancel()
		{
			cancelled = true;
			mode = BuilderMode.CANCELLED;
		}
		
		public boolean isCancelled()
		{
			return cancelled;
		}
	}
	
	/** Reads and writes a playlist as JSON. */
	public static class PlaylistFile
	{
		public enum FileState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }
		
		/**
		 * volatile so another thread can set CANCELLED and stop a load in progress.
		 */
		public volatile FileState state;
		/** When the file was written (ms since the epoch). */
		public long timestamp;
		
		private Playlist playlist;
		
		public PlaylistFile()
		{
			state = FileState.LOADING;
		}
		
		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
			state = FileState.LOADED;
		}
		
		public boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}
		
		/** Loads the app's private file; stops, leaving CANCELLED, when cancelled. */
		public void load(Context context, String filename) throws IOException
		{
			// This overwrites a CANCELLED set before the call, so only a cancel made during the
			// item loop stops the load.
			state = FileState.LOADING;
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A missing file throws FileNotFoundException, which is an IOException.
			InputStream in = context.openFileInput(filename);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					bytes.write(buffer, 0, count);
			}
			finally
			{
				in.close();
			}
			
			try
			{
				// Missing required keys (timestamp, the three modes, currentPosition, items,
				// shuffleOrder) throw JSONException, which becomes an IOException; an unknown mode
				// name throws IllegalArgumentException, which passes through unconverted.
				JSONObject o = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				timestamp = o.getLong("timestamp");
				p.id = string(o, "id");
				p.title = string(o, "title");
				p.description = string(o, "description");
				p.author = string(o, "author");
				p.imageUrl = string(o, "imageUrl");
				p.language = string(o, "language");
				p.folder = string(o, "folder");
				p.ownerClassName = string(o, "ownerClassName");
				p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
				p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
				p.currentPosition = o.getInt("currentPosition");
				
				JSONArray items = o.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
				{
					// Returning here leaves the previous playlist and timestamp value in place
					// with state CANCELLED.
					if (state == FileState.CANCELLED)
						return;
					
					JSONObject item = items.getJSONObject(i);
					AudioItem a = new AudioItem(string(item, "uri"), string(item, "title"), string(item, "description"), AudioItem.Type.fromString(string(item, "type")));
					a.artist = string(item, "artist");
					a.album = string(item, "album");
					a.year = string(item, "year");
					p.items.add(a);
				}
				
				JSONArray order = o.getJSONArray("shuffleOrder");
				for (int i = 0; i < order.length(); i++)
					p.shuffleOrder.add(order.getInt(i));
				
				// The playlist is replaced only after the whole file has parsed.
				playlist = p;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			
			state = FileState.LOADED;
		}
		
		/** Writes the playlist and the current time as JSON (UTF-8); null values are left out. */
		public void write(DataOutputStream out) throws IOException
		{
			// The timestamp changes even when the write then fails.
			timestamp = System.currentTimeMillis();
			
			try
			{
				JSONObject o = new JSONObject();
				o.put("timestamp", timestamp);
				// org.json drops a key whose value is null, and string() reads the absent key back
				// as null.
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("description", playlist.description);
				o.put("author", playlist.author);
				o.put("imageUrl", playlist.imageUrl);
				o.put("language", playlist.language);
				o.put("folder", playlist.folder);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("loadMode", playlist.loadMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentPosition", playlist.currentPosition);
				
				JSONArray items = new JSONArray();
				for (AudioItem a : playlist.items)
				{
					JSONObject item = new JSONObject();
					item.put("uri", a.uri);
					item.put("title", a.title);
					item.put("description", a.description);
					item.put("artist", a.artist);
					item.put("album", a.album);
					item.put("year", a.year);
					item.put("type", a.type.name());
					items.put(item);
				}
				o.put("items", items);
				// The order is written as it stands, even if its size differs from items.
				o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				
				out.write(o.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
		
		/** The string value, or null when absent. */
		private static String string(JSONObject o, String name) throws JSONException
		{
			// isNull is true both for an absent key and for a JSON null.
			return o.isNull(name) ? null : o.getString(name);
		}
	}
}
