/*
 * Runs playlist loading, expansion and saving on the single worker thread of an IntentService, and
 * reports each outcome as a local broadcast. onHandleIntent picks the work by intent action. LOAD
 * reads a PlaylistFile and checks its age. EXPAND builds a new playlist from string-array
 * resources on top of the static current playlist, and can then save it. SAVE writes the current
 * playlist to a private file. Every step records a PlaylistState in shared preferences, so other
 * components can poll it through readStatus. CANCEL is handled in onStartCommand on the main
 * thread by setting volatile flags that the worker checks after each long step.
 */
package com.velsafen.tafsir_quran_karim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velsafen.tafsir_quran_karim.Playlist.PlaylistBuilder;
import com.velsafen.tafsir_quran_karim.Playlist.PlaylistBuilder.BuilderMode;
import com.velsafen.tafsir_quran_karim.Playlist.PlaylistFile;
import com.velsafen.tafsir_quran_karim.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio64413_PlaylistManager extends IntentService
{
	/**
	 * Shared by the request actions and the broadcast actions; getActionPrefix exposes it so
	 * receivers can build matching filters.
	 */
	private static final String INTENT_ACTION_PREFIX = "com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.";
	
	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Each broadcast action is this prefix plus one of the short names below, while broadcast
	 * extras use the EXTRA_PREFIX keys.
	 */
	private static final String BROADCAST_INTENT_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
	
	private static final String ACTION_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "ERROR";
	
	private static final String EXTRA_PREFIX = "com.velsafen.tafsir_quran_karim.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PLAYLISTMANAGER_PREFS_NAME = "com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager";
	private static final String PREFNAME_PLAYLISTMANAGER_STATUS = "STATUS";
	
	/**
	 * These are written by onStartCommand and onDestroy on the main thread and read by the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/** Local Broadcast Manager for intra app communication **/
    private LocalBroadcastManager broadcastManager;
    
	/** Default maximum age of a loaded playlist: one day **/
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L /* 24*60*60*1000 */;

    /**
     * Kept in step with the preferences copy by updateStatus.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    
    /**
     * Static, so it outlives each short-lived service instance; LOAD and EXPAND replace it, and
     * SAVE writes it.
     */
    private static volatile Playlist currentPlaylist;
    
	public Audio64413_PlaylistManager()
	{
		super("Audio64413_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio64413_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or in the FAILED state.
	 * In the last two cases the status is left unchanged, still LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge)
	{
		playlistFile = new PlaylistFile();
		
		if (playlistFile == null)
			return null;
		
		Playlist pl = null;
		
		try
		{
			// The time is taken before the load, so the time spent reading the file is not counted
			// in its age.
			final long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			
			if (!playlistFile.isCancelled() && playlistFile.state != FileState.FAILED)
			{
				final long age = now - playlistFile.timestamp;
				
				// Example: with maxAge 86400000, a file stamped 90000000 ms before now gives age >
				// maxAge and is STALE; a timestamp in the future gives a negative age and is also
				// STALE.
				if ( maxAge > 0 && (age < 0 || age > maxAge) )
				{
					// File too old
					updateStatus(PlaylistState.STALE);
					
					return null;
				}
				
				pl = new Playlist(playlistFile, this);
				
				updateStatus(PlaylistState.FRESH);
				
				// AudioService receives the playlist here, before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(pl);
			}
		}
		catch (FileNotFoundException e)
		{
			updateStatus(PlaylistState.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			updateStatus(PlaylistState.ERROR_LOADING);
		}
		
		return pl;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistState
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistState readStatus(ContextWrapper context)
	{
		PlaylistState status = PlaylistState.UNKNOWN;
		
		// Load status from shared prefs
		SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PREFNAME_PLAYLISTMANAGER_STATUS))
			{
				status = PlaylistState.valueOf(prefs.getString(PREFNAME_PLAYLISTMANAGER_STATUS, PlaylistState.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return INTENT_ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Ends with either a PLAYLIST_SAVED broadcast or an ERROR broadcast whose status is
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistIn, String filename)
	{
		if ( playlistIn == null || filename == null || "".equals(filename) )
		{
			updateStatus(PlaylistState.ERROR_SAVING);
			
			broadcastError(filename, null);
			
			return;
		}

		updateStatus(PlaylistState.SAVING);
		
		// Kept in the field so onStartCommand can mark it cancelled; onDestroy leaves it alone
		// while the status is SAVING.
		playlistFile = new PlaylistFile(playlistIn);
		
		if (playlistFile == null)
			return;
		
		try
		{
			playlistFile.state = FileState.SAVING;
			
			DataOutputStream out = null;
			
			try
			{
				// openFileOutput in MODE_PRIVATE replaces any existing file of that name in the
				// app's internal storage.
				out = new DataOutputStream
				(
					new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)) 
				);
				
				playlistFile.write(out);
				
				playlistFile.state = FileState.SAVED;
			}
			catch (IOException e)
			{
				playlistFile.state = FileState.FAILED;
				
				throw e;
			}
			finally
			{
				if (out != null)
				{
					try
					{
						// Flushing pushes the buffered bytes to the file before closing, and the
						// file is closed even when the flush fails. An IOException here also ends
						// up as ERROR_SAVING, even when write() succeeded.
						try
						{
							out.flush();
						}
						finally
						{
							out.close();
						}
					}
					catch (IOException ex)
					{
						// Rethrown to the outer catch, which reports ERROR_SAVING.
						throw ex;
					}
				}
			}
			
			updateStatus(PlaylistState.SAVED);
			
			// Broadcast the fact the playlist was saved successfully
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_INTENT_ACTION_PREFIX + ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(intent);
			
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		updateStatus(PlaylistState.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new state.
	 */
	private void updateStatus(PlaylistState status)
	{
		this.status = status;
		
		// Save status in shared prefs
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if ( editor != null )
			{
				editor.putString(PREFNAME_PLAYLISTMANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra reads the current field, so each caller sets the failure state with
	 * updateStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Send error notification
		Intent intent = new Intent();

		intent.setAction(BROADCAST_INTENT_ACTION_PREFIX + ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		// Callers test through readStatus, so they see the preferences copy rather than this
		// instance's field.
		return readStatus(context) == PlaylistState.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistState status = readStatus(context);
		
		// EXPANDING counts as loading here.
		return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistState status = readStatus(context);
		
		// EXPANDING counts as saving as well, since an expansion can end in a save.
		return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created before any intent is handled; every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// An unfinished load is marked cancelled. A save in progress is left alone, because the
		// status is SAVING for the whole save.
		if 
		(
			status != PlaylistState.SAVING &&
			playlistFile != null &&
			( playlistFile.state == FileState.LOADING || playlistFile.state == FileState.SAVING )
		)
		{
			playlistFile.state = FileState.CANCELLED;
		}
		
		// Only a builder that is still pending or running is told to stop.
		if 
		(
			playlistExpander != null &&
			( 
				playlistExpander.mode == BuilderMode.PENDING ||
				playlistExpander.mode == BuilderMode.RUNNING 
			)
		)
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		final Resources resources = getResources();
		
		Playlist playlist = null;
		PlaylistBuilder builder = null;
		Intent notifyIntent;
		
		if (ACTION_LOAD.equals(action))
		{
			updateStatus(PlaylistState.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day only when the extra is missing; createLoadIntent always sets
			// 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS); 
			
			if (filename == null || "".equals(filename))
			{
				updateStatus(PlaylistState.ERROR_LOADING);

				broadcastError(filename, null);
				
				return;
			}
				
			playlist = loadPlaylist(filename, maxAge);
			
			// Cancellation is checked only after loadPlaylist returns, so a cancelled load still
			// broadcasts an ERROR with CANCELLED_LOADING.
			if ( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) )
			{
				updateStatus(PlaylistState.CANCELLED_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}
			
			// playlistExpander may be left over from an earlier EXPAND handled by this instance.
			if 
			(
				playlistExpander != null && 
				playlistExpander.isCancelled() 
			)
			{
				updateStatus(PlaylistState.CANCELLED_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}
			
			if (playlist != null)
			{
				// Broadcast the fact the playlist was loaded successfully
				notifyIntent = new Intent();
				
				notifyIntent.setAction(BROADCAST_INTENT_ACTION_PREFIX + ACTION_PLAYLIST_LOADED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				notifyIntent.putExtra(EXTRA_FILENAME, filename);
				notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				broadcastManager.sendBroadcast(notifyIntent);
			}
			else
			{
				// Broadcast that the playlist could not be loaded
				notifyIntent = new Intent();
				
				notifyIntent.setAction(BROADCAST_INTENT_ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
				// the file failed or was cancelled inside the load.
				notifyIntent.putExtra(EXTRA_STATUS, status.name());
				notifyIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(notifyIntent);
			}
			
			// No point in continuing
			return;
		}
		else if (ACTION_EXPAND.equals(action))
		{
			updateStatus(PlaylistState.EXPANDING);
			
			// Taken once, so a concurrent setCurrentPlaylist cannot swap the playlist partway
			// through the expansion.
			final Playlist initialPlaylist = currentPlaylist;
			
			if (initialPlaylist == null)
			{
				updateStatus(PlaylistState.ERROR_EXPANDING);
				
				broadcastError(null, null);
				
				return;
			}
			
			final String playlistId = initialPlaylist.id;
			
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; if the flag is set, savePlaylist then reports
			// ERROR_SAVING.
			final boolean savePlaylistAfterExpanding = 
				! "".equals(saveToFilename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled)
			{
				updateStatus(PlaylistState.CANCELLED_EXPANDING);
				
				broadcastError(null, initialPlaylist.id);
				
				return;
			}
			else if (resources != null)
			{
				// The new playlist keeps the id and title of the current one, so receivers match
				// it by the same id.
				playlistExpander = new PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
				
				if (playlistExpander != null)
				{
					final String[] files = resources.getStringArray(filesId);
					final String[] titles = resources.getStringArray(titlesId);
					final String[] descriptions = resources.getStringArray(descriptionsId);
					final String[] trackTypes = resources.getStringArray(trackTypesId);
					
					// Carry the playlist attributes over to the expanded playlist
					builder = playlistExpander;
					builder.description = initialPlaylist.description;
					builder.author = initialPlaylist.author;
					builder.imageUrl = initialPlaylist.imageUrl;
					builder.language = initialPlaylist.language;
					
					// The four arrays are passed together to addTracks, in files, titles,
					// descriptions, track types order.
					playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			
			if 
			(
				playlistExpander != null && 
				playlistExpander.isCancelled() 
			)
			{
				updateStatus(PlaylistState.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistId);
				
				return;
			}
				
			if (playlist != null)
			{
				updateStatus(PlaylistState.EXPANDED);
				
				// AudioService gets the expanded playlist before the PLAYLIST_EXPANDED broadcast.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null)
				{
					// Broadcast the fact the playlist was expanded successfully
					notifyIntent = new Intent();
					
					notifyIntent.setAction(BROADCAST_INTENT_ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED);
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(notifyIntent);
				}
				
				// Runs in the same worker call, so the status moves from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (savePlaylistAfterExpanding)
				{
					savePlaylist(playlist, saveToFilename);
				}
			}
			else
			{
				updateStatus(PlaylistState.ERROR_EXPANDING);
				
				broadcastError(null, playlistId);
			}
			
			// No point in continuing
			return;
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Set again inside savePlaylist; if no current playlist exists, that call reports
			// ERROR_SAVING.
			updateStatus(PlaylistState.SAVING);
			
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
			// No point in continuing
			return;
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// No op, handled in onStartCommand()
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches work that the
		// worker is already doing. super still queues the intent, which later hits the no-op
		// CANCEL branch.
		if 
		(
			intent != null &&
			ACTION_CANCEL.equals(intent.getAction())
		)
		{
			cancelled = true;
			
			if (playlistFile != null)
				playlistFile.state = FileState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			stopSelf();
		}
		
        return super.onStartCommand(intent, flags, startId);
	}
}
