/*
 * Plays one playlist's tracks with a single MediaPlayer, driven by start intents whose actions
 * onStartCommand dispatches. A play request for a playlist the service does not hold is parked in
 * the pending fields while a PendingIntent asks the playlist manager to load it. The manager's
 * static callbacks hand the playlist to adopt, which picks the current item under the
 * Playlist.class lock and posts play to the main thread. playCurrent chooses an asset, a
 * downloaded file or the address itself and prepares it asynchronously. onPrepared restores the
 * position saved in audio_cache.dat before starting, and setState copies each state into the
 * playlist and broadcasts it.
 */
package com.velsafen.tafsir_quran_karim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and reports every change by local broadcast.
 * It is a foreground service with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing lasts from setDataSource until onPrepared. A pause during it switches to Paused,
	 * so onPrepared loads the track but does not start it.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.velsafen.tafsir_quran_karim.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.velsafen.tafsir_quran_karim.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.velsafen.tafsir_quran_karim.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.velsafen.tafsir_quran_karim.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.velsafen.tafsir_quran_karim.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.velsafen.tafsir_quran_karim.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.velsafen.tafsir_quran_karim.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.velsafen.tafsir_quran_karim.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.velsafen.tafsir_quran_karim.extra.PLAYLIST_LOAD_INTENT";

	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running instance, for the playlist manager's static calls. */
	private static AudioService instance;

	/** Number of tracks this service has started from the playlist it was last handed. */
	public int currentIndex;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private AudioItem currentItem;
	private String title;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * volatile because the main thread writes it and adopt reads it on the manager's worker
	 * thread.
	 */
	private volatile boolean pendingStart;
	private String pendingPlaylistId;
	/**
	 * -1 means no track was chosen, so play falls back to resuming the paused track or playing the
	 * current one.
	 */
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first so that adopt can reach the service as soon as it exists; onDestroy clears it
		// again.
		instance = this;
		// Notification channels exist only from API 26, and the channel must exist before
		// startForeground posts on it.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action))
		{
			handlePlay(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stopPlayback(true);
		}
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			title = null;
			// When advance returns false, the playlist has no next track; stopPlayback(true) then
			// keeps the current position.
			if (playlist.advance(Playlist.AdvanceReason.MANUAL))
			{
				playCurrent();
			}
			else
			{
				stopPlayback(true);
			}
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			title = null;
			playlist.movePrevious();
			playCurrent();
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	private void handlePlay(Intent intent)
	{
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		title = intent.getStringExtra(EXTRA_TITLE);
		// Example: a request for playlist "A" while "B" is held, with a load intent, waits for
		// adopt. A request for the held playlist, or one without a load intent, plays at once.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			// The manager loads the saved playlist and hands it over through onPlaylistLoaded.
			pendingPlaylistId = playlistId;
			pendingTrackIndex = trackIndex;
			pendingStart = true;
			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				// If the load intent was cancelled, nothing will call adopt for this request, so
				// the pending start is dropped.
				pendingStart = false;
			}
			return;
		}
		play(trackIndex);
	}

	/** Plays the track at trackIndex, or (index -1) resumes a paused track or plays the current one. */
	private void play(int trackIndex)
	{
		// The index is set before the resume check, so a paused track resumes only if the chosen
		// index points at that same item.
		if (playlist != null && trackIndex >= 0)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// Example: while paused on track 2, play(2) resumes it and play(5) falls through and
		// prepares track 5. play(-1) always resumes the paused track.
		if (state == PlaybackState.Paused && player != null && (trackIndex < 0 || playlist != null && AudioItem.isSameItem(playlist.getCurrentItem(), currentItem)))
		{
			if (!prepared)
			{
				// Paused while preparing: onPrepared starts it.
				setState(PlaybackState.Preparing);
				return;
			}
			player.start();
			setState(PlaybackState.Playing);
			startForeground(NOTIFICATION_ID, buildNotification());
			return;
		}
		if (playlist != null)
		{
			playCurrent();
		}
	}

	private void playCurrent()
	{
		AudioItem item = playlist.getCurrentItem();
		if (item == null)
		{
			return;
		}
		// Releasing the previous player also clears prepared and streaming.
		releasePlayer();
		currentItem = item;
		// Counts starts, not the position in the playlist; adopt resets it to 0 when it takes a
		// different playlist.
		currentIndex++;
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Looked up for every item. Assets ignore it, and the other items use it only when the
		// file is marked saved and still exists.
		String downloaded = AudioCacheMap.downloadedPath(item.uri);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				// An asset address is relative to the playlist's folder when one is set: folder
				// "audio" with address "001.mp3" opens "audio/001.mp3".
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				// setDataSource(AssetFileDescriptor) needs API 24. Older versions pass the
				// descriptor with its offset and length, because an asset can be a region of a
				// larger file.
				if (Build.VERSION.SDK_INT >= 24)
				{
					player.setDataSource(afd);
				}
				else
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				// MediaPlayer keeps its own reference once setDataSource returns, so the
				// descriptor can be closed here.
				afd.close();
			}
			else if (downloaded != null)
			{
				player.setDataSource(downloaded);
			}
			else
			{
				// Only this branch can set streaming to true; releasePlayer has just reset it to
				// false.
				streaming = item.isRemote();
				player.setDataSource(item.uri);
			}
			// Prepares asynchronously, so remote addresses do not block the main thread;
			// onPrepared or onError follows.
			player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException e)
		{
			// setDataSource throws IllegalArgumentException for an address it cannot use, so both
			// failures are handled the same way.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
		// A saved position above 0 resumes the track where a pause or stop left it; completion
		// resets the position to 0.
		if (map != null && map.getItem(currentItem.uri).position > 0)
		{
			mp.seekTo(map.getItem(currentItem.uri).position);
		}
		// A pause during preparation leaves the track loaded at its saved position, and a later
		// play then resumes it.
		if (state == PlaybackState.Paused)
		{
			return;
		}
		mp.start();
		setState(PlaybackState.Playing);
		// The service goes foreground only once sound actually starts.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
		if (map != null)
		{
			map.setPosition(currentItem.uri, 0);
		}
		title = null;
		// advance with TRACK_ENDED lets the playlist apply its own rules. When it returns false,
		// playback stops without saving a position, so the finished track starts again from 0.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
		{
			playCurrent();
		}
		else
		{
			stopPlayback(false);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** The current track cannot be played: stops and reports the error. */
	private void fail()
	{
		String message = getString(R.string.unable_to_play_track, getNowPlayingText());
		stopPlayback(false);
		Intent intent = new Intent("com.velsafen.tafsir_quran_karim.broadcast.ERROR");
		intent.putExtra("com.velsafen.tafsir_quran_karim.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void pause()
	{
		// In Stopped or Paused, pause does nothing.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			savePosition();
			setState(PlaybackState.Paused);
		}
		else if (state == PlaybackState.Preparing)
		{
			// Kept paused once prepared.
			setState(PlaybackState.Paused);
		}
	}

	private void stopPlayback(boolean keepPosition)
	{
		if (keepPosition)
		{
			savePosition();
		}
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Passing true also removes the playback notification.
		stopForeground(true);
	}

	/** Keeps the position of the current track in the download cache, for the next start. */
	private void savePosition()
	{
		AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
		// hasMedia guards getCurrentPosition, which needs a prepared player.
		if (map != null && hasMedia())
		{
			map.setPosition(currentItem.uri, player.getCurrentPosition());
		}
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// The flags are reset even when there is no player, so they never outlive it.
		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			// Copied into the playlist so that whoever holds the playlist sees the service's
			// state.
			playlist.playbackState = newState;
		}
		Intent intent = new Intent("com.velsafen.tafsir_quran_karim.broadcast.STATE_CHANGED");
		intent.putExtra("com.velsafen.tafsir_quran_karim.extra.STATE", newState.name());
		intent.putExtra("com.velsafen.tafsir_quran_karim.extra.PLAYER_TYPE", 0);
		broadcast(intent);
		// Preparing marks a new track, so listeners also receive the new now-playing text and a
		// track-change broadcast.
		if (newState == PlaybackState.Preparing)
		{
			intent = new Intent("com.velsafen.tafsir_quran_karim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intent.putExtra("com.velsafen.tafsir_quran_karim.extra.NOW_PLAYING_TEXT", getNowPlayingText());
			broadcast(intent);
			broadcast(new Intent("com.velsafen.tafsir_quran_karim.broadcast.TRACK_CHANGED"));
		}
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** The notification shown while playing; its tap reopens the playlist's owner screen. */
	private Notification buildNotification()
	{
		Intent intent;
		if (playlist != null && playlist.ownerClassName != null)
		{
			// Opens the owner screen by class name within this package.
			intent = new Intent().setClassName(this, playlist.ownerClassName);
		}
		else
		{
			intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		intent.putExtra("fromNotification", true);
		// SINGLE_TOP with CLEAR_TOP brings back an existing instance of the screen instead of
		// stacking a new one on top of it.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
	}

	/**
	 * Both manager callbacks go through adopt with the same rules.
	 */
	public static void onPlaylistLoaded(Playlist loaded)
	{
		adopt(loaded);
	}

	public static void onPlaylistExpanded(Playlist expanded)
	{
		adopt(expanded);
	}

	/**
	 * Called on the playlist manager's worker thread: the running service takes a playlist that
	 * matches its own (keeping its current item) or the one a pending start waits for.
	 */
	private static void adopt(Playlist newPlaylist)
	{
		final AudioService service = instance;
		if (service == null || newPlaylist == null)
		{
			return;
		}
		final boolean start;
		synchronized (Playlist.class)
		{
			// start is true only for the playlist a pending play request asked for; any other
			// playlist is taken only when it matches the one held.
			start = service.pendingStart && newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId);
			if (!start && !newPlaylist.matches(service.playlist))
			{
				return;
			}
			AudioItem current = service.currentItem;
			if (current == null && service.playlist != null)
			{
				current = service.playlist.getCurrentItem();
			}
			if (current != null)
			{
				// Finds the current item in the new list by trimmed address. When it is absent,
				// the new list keeps its own current index.
				for (int i = 0; i < newPlaylist.size(); i++)
				{
					if (AudioItem.normalizeUri(current.uri).equals(AudioItem.normalizeUri(newPlaylist.getTrackUri(i))))
					{
						newPlaylist.setCurrentIndex(i);
						break;
					}
				}
			}
			// Compares against the playlist still held, before the swap below.
			if (!newPlaylist.matches(service.playlist))
			{
				service.currentIndex = 0;
			}
			// The new playlist receives the service's state before it becomes visible.
			newPlaylist.playbackState = service.state;
			service.playlist = newPlaylist;
			if (start)
			{
				service.pendingStart = false;
			}
		}
		if (start)
		{
			// The play itself is posted to the main thread, where the player and its callbacks
			// run, and outside the lock.
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.play(service.pendingTrackIndex);
				}
			});
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		// Uses the same lock as adopt, so a direct set and an adopt never interleave.
		synchronized (Playlist.class)
		{
			this.playlist = playlist;
			if (playlist != null)
			{
				playlist.playbackState = state;
			}
		}
	}

	public void setPendingStart(boolean pendingStart)
	{
		this.pendingStart = pendingStart;
	}

	public void seekTo(int position)
	{
		// Seeking needs a prepared player; without one nothing changes and nothing is broadcast.
		if (hasMedia())
		{
			player.seekTo(position);
			Intent intent = new Intent("com.velsafen.tafsir_quran_karim.broadcast.POSITION_CHANGED");
			intent.putExtra("com.velsafen.tafsir_quran_karim.extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	/** Whether a track is prepared in the player. */
	public boolean hasMedia()
	{
		return (player != null && prepared);
	}

	/** The track last started, null before the first. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The TITLE of the play request, else the current track's title, else its address ("" for none). */
	public String getNowPlayingText()
	{
		if (title != null && !title.isEmpty())
		{
			return title;
		}
		if (currentItem == null)
		{
			return "";
		}
		if (currentItem.title != null && !currentItem.title.isEmpty())
		{
			return currentItem.title;
		}
		return (currentItem.uri != null ? currentItem.uri : "");
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public boolean isPlaying()
	{
		return (state == PlaybackState.Playing);
	}

	public boolean isPaused()
	{
		return (state == PlaybackState.Paused);
	}

	/** Whether the player plays a remote address rather than an asset or a downloaded file. */
	public boolean isStreaming()
	{
		return (player != null && streaming);
	}

	/** Preparing or playing. */
	public boolean hasActivePlayback()
	{
		return (state == PlaybackState.Preparing || state == PlaybackState.Playing);
	}

	public int getDuration()
	{
		// Returns -1 before preparation. MediaPlayer may also report -1 itself when a stream has
		// no duration.
		return (hasMedia() ? player.getDuration() : -1);
	}

	/** Position in ms, -1 when no track is prepared. */
	public int getPosition()
	{
		return (hasMedia() ? player.getCurrentPosition() : -1);
	}

	/**
	 * These getters expose the private action strings so that bound clients can build start
	 * intents.
	 */
	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
