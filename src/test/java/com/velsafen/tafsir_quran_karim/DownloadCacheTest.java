/*
 * Each test builds an AppHost through launch, which waits until the two-track playlist written by
 * writePlaylist shows two rows. The test then drives the remote track at row 1 through its context
 * menu with select, and waits on AudioCacheService state with runUntil or settle. The constructor
 * fixes the server, the remote URL and the path where the cache is expected to keep that URL; all
 * tests compare against these. cachedFile prepares a downloaded file and, when asked, a cache file
 * before launch. tearDown shuts the host down, clearing the app's static state, and closes the
 * server.
 */
package com.velsafen.tafsir_quran_karim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The download cache through the screen's context menu (groups 11, 12, 13, 19) and
 * AudioCacheService, against a loopback server; the remote track comes from a saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest
{
	private static final String PREFIX = "com.velsafen.tafsir_quran_karim.";
	private final TestServer server;
	private final String url;
	private final String path;
	/**
	 * Byte i holds i mod 256 (index 300 holds 44), so a truncated or shifted copy fails the byte
	 * comparison.
	 */
	private final byte[] body = new byte[200000];
	private AppHost host;
	private Audio64413 screen;
	private AudioCacheService cache;

	public DownloadCacheTest() throws Exception
	{
		server = new TestServer();
		url = server.url("/track.mp3");
		// The temp path the cache map gives url; the downloaded file, its .part file and getPath
		// are all checked against it.
		path = new AudioCacheMap(null).tempPath(url);
		for (int i = 0; i < body.length; i++)
		{
			body[i] = (byte) i;
		}
	}

	@Before
	public void writePlaylist() throws Exception
	{
		// A saved playlist: a bundled track (played on launch) and the remote track at index 1.
		Context app = RuntimeEnvironment.getApplication();
		String asset = app.getResources().getStringArray(R.array.Audio64413_track_files)[0];
		// Index 0 is a bundled asset; index 1 is url, which the menu helpers address as row 1.
		Playlist playlist = new Playlist.PlaylistBuilder("Audio64413/playlist_473863_437239_64413", "Test").addTracks(new String[] { asset, url }, new String[] { "Local", "Remote" }, null, null).build();
		// Written before launch so the screen's playlist load finds it; mode 0 is MODE_PRIVATE.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio64413_playlist.json", 0)))
		{
			new Playlist.PlaylistFile(playlist).write(out);
		}
	}

	@After
	public void tearDown()
	{
		// host stays null when AppHost fails to build, so there is nothing to shut down.
		if (host != null)
		{
			host.shutdown();
		}
		server.close();
	}

	@Test
	public void downloadFetchesTrackWithProgressNotification() throws Exception
	{
		server.serve("/track.mp3", "audio/mpeg", body);
		launch();
		List<Notification> progress = new ArrayList<>();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Records the notification as it stands at each PROGRESS broadcast, so the first entry
		// shows the bar after the first reported chunk.
		receive("FileDownloader.broadcast.PROGRESS", i -> progress.add(shadowOf(nm).getNotification(R.id.audio_download_notification)));
		select(12);
		// saved turning true marks both the end of the download and its record in the map.
		host.runUntil(() -> cache.getItem(url).saved);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
		assertArrayEquals(body, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
		assertTrue(cache.getPath(url).startsWith(cache.currentMap.directory()));
		assertFalse(progress.isEmpty());
		// The bar's maximum is the full body length, 200000.
		assertEquals(body.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		// The service leaves the foreground once no download is running.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// A small download that reports no progress of its own shows no bar.
		String small = server.serve("/small.mp3", "audio/mpeg", new byte[1000]).url("/small.mp3");
		// small.mp3 is not in the playlist, so it is queued on the service directly; the
		// notification is read right after queueing, where a maximum of 0 means no bar.
		assertTrue(cache.queueDownload(small));
		assertEquals(0, shadowOf(cache).getLastForegroundNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// Waits for it to finish so no download is still running when tearDown closes the server.
		host.runUntil(() -> cache.getItem(small).saved);
	}

	@Test
	public void downloadAndPlayPlaysDownloadedFile() throws Exception
	{
		server.serve("/track.mp3", "audio/mpeg", body);
		// The shadow player prepares only data sources it has media info for, so the downloaded
		// path gets the same info as the bundled tracks.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0));
		launch();
		select(11);
		AudioService audio = host.service(AudioService.class);
		// Group 11 downloads and then plays, so playback must reach the remote track.
		host.runUntil(() -> audio.isPlaying() && url.equals(audio.getCurrentItem().uri));
		MediaPlayer player = ReflectionHelpers.getField(audio, "player");
		// The player was handed the local path, not url.
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
	}

	@Test
	public void cancelStopsDownloadAndRemovesPartialFile() throws Exception
	{
		server.serve("/track.mp3", "audio/mpeg", body, 4096, 100);
		launch();
		// Selected without select, because select settles and settling would wait for the whole
		// download; deliver only hands the start intent to the service.
		assertTrue(screen.onContextItemSelected(find(12)));
		deliver();
		File part = new File(path + ".part");
		// Polls for up to ten seconds until the .part file shows the download is under way.
		for (long end = System.currentTimeMillis() + 10000; !part.exists() && System.currentTimeMillis() < end; )
		{
			Thread.sleep(10);
		}
		assertTrue(part.exists());
		// Only the main looper is idled, leaving the download thread running, so posted
		// main-thread work is done before the menu is built again.
		shadowOf(Looper.getMainLooper()).idle();
		select(13);
		host.runUntil(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(path).exists() || part.exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesDownloadedFileEvenOffline() throws Exception
	{
		// The file and audio_cache.dat exist before launch, so the service starts with the track
		// already saved.
		File file = cachedFile("audio_cache.dat");
		launch();
		host.runUntil(() -> cache.getItem(url).saved);
		// Going offline before the delete shows that removing a cached file needs no network.
		offline();
		select(19);
		host.runUntil(() -> !file.exists());
		// Settles after the file is gone so the record update has run too.
		host.settle();
		assertFalse(cache.getItem(url).saved);
	}

	@Test
	public void htmlAnswerIsRefusedWithMessage() throws Exception
	{
		// The server answers with an HTML page instead of audio.
		server.serve("/track.mp3", "text/html", "<html></html>".getBytes());
		launch();
		List<Intent> errors = new ArrayList<>();
		receive("AudioCache.broadcast.ERROR", errors::add);
		select(12);
		// An ERROR must leave nothing on disk, broadcast the failing url with a non-empty message,
		// leave the foreground and bring the running-download count back to 0.
		host.runUntil(() -> cache.getItem(url).state == CacheItem.CacheState.ERROR);
		host.settle();
		assertFalse(new File(path).exists() || new File(path + ".part").exists());
		assertEquals(url, errors.get(0).getStringExtra(PREFIX + "extra.FILE"));
		assertFalse(errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").isEmpty());
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(0, (int) ReflectionHelpers.getField(cache, "activeDownloads"));
	}

	@Test
	public void cacheFileIsSavedAndLoadedOnNextStart() throws Exception
	{
		server.serve("/track.mp3", "audio/mpeg", body);
		launch();
		select(12);
		// Waits for the cache file to be written after the download.
		host.runUntil(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
		host.settle();
		// shutdown clears the static cacheMap, so the second launch can know the download only
		// from audio_cache.dat.
		host.shutdown();
		launch();
		// Back on the screen: it binds again and checks the loaded entries against the disk.
		host.controller.pause().stop().restart().start().resume();
		host.runUntil(() ->
		{
			// playlistCacheTask is the screen's check of the loaded entries; the wait is for it to
			// finish, not merely start.
			AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(screen, "playlistCacheTask");
			return sync != null && sync.getStatus() == AsyncTask.Status.FINISHED;
		});
		assertTrue(cache.getItem(url).saved);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
		assertEquals(path, cache.getPath(url));
		// A downloaded track's menu offers delete (19) but no longer download (12).
		assertNotNull(find(19));
		assertNull(find(12));
	}

	@Test
	public void oldPlaylistCacheFileIsMergedAndRemoved() throws Exception
	{
		// Only the old per-playlist cache file exists at launch.
		cachedFile("Audio64413_cache.dat");
		launch();
		host.runUntil(() -> !host.app.getFileStreamPath("Audio64413_cache.dat").exists());
		// Its entry now lives in audio_cache.dat, and the old name has no map any more.
		assertTrue(AudioCacheService.getMap("audio_cache.dat").getItem(url).saved);
		assertNull(AudioCacheService.getMap("Audio64413_cache.dat"));
	}

	@Test
	public void refusedOrCachedDownloadLeavesNoForegroundAndNoCount() throws Exception
	{
		launch();
		// Offline after launch, so the menu's download is refused and the state stays NONE.
		offline();
		select(12);
		host.settle();
		assertEquals(CacheItem.CacheState.NONE, cache.getItem(url).state);
		// A null or empty url is refused outright.
		assertFalse(cache.downloadFile(null, false, false, null));
		assertFalse(cache.queueDownload(""));
		// The file exists on disk but no cache file records it; the entry is set on the live map
		// instead.
		File file = cachedFile(null);
		cache.currentMap.setPath(url, file.getPath());
		cache.currentMap.setSaved(url, true);
		// A track that is already saved is accepted without downloading: it becomes READY, no
		// foreground notification appears and the count stays 0.
		assertTrue(cache.queueDownload(url));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
		assertNull(shadowOf(cache).getLastForegroundNotification());
		assertEquals(0, (int) ReflectionHelpers.getField(cache, "activeDownloads"));
	}

	private void launch() throws Exception
	{
		host = new AppHost();
		screen = host.launch();
		cache = host.service(AudioCacheService.class);
		// Two rows, the bundled and remote tracks, mean the saved playlist has loaded.
		host.runUntil(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() == 2);
	}

	/** The remote track's context menu as the screen fills it. */
	private ContextMenuBuilder menu()
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Row 1 is the remote track; the menu is built afresh on each call, so it reflects the
		// current cache state.
		screen.onCreateItemMenu(menu, 1);
		return menu;
	}

	private MenuItem find(int group)
	{
		// Returns the first item of the group, or null when the menu does not offer it.
		ContextMenuBuilder menu = menu();
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Selects the item of group from the remote track's context menu, which must offer it. */
	private void select(int group) throws Exception
	{
		MenuItem item = find(group);
		assertNotNull("menu offers group " + group, item);
		assertTrue(screen.onContextItemSelected(item));
		// Settles so the services and loopers process what the choice started.
		host.settle();
	}

	/** A downloaded file for the remote track, recorded in the cache file name (when given) with AudioCacheMap's writer. */
	private File cachedFile(String name) throws Exception
	{
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		// With no name, only the file is written and nothing records it.
		if (name != null)
		{
			AudioCacheMap map = new AudioCacheMap(null);
			map.setPath(url, path);
			map.setSaved(url, true);
			map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
			// Saved under name in the app's files, where the next launch picks it up.
			map.save(RuntimeEnvironment.getApplication(), name);
		}
		return file;
	}

	/** Delivers the started services' intents without waiting on their threads (AppHost.settle waits for the whole download). */
	private void deliver() throws Exception
	{
		Intent intent;
		while ((intent = shadowOf(host.app).getNextStartedService()) != null)
		{
			// Bind intents are recorded as starts and carry the .action.START suffix, so they are
			// skipped here as in AppHost.
			if (intent.getAction() == null || !intent.getAction().endsWith(".action.START"))
			{
				host.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, 1000);
			}
		}
	}

	private void offline()
	{
		// A null active network info reports no connection.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private void receive(String action, Consumer<Intent> sink)
	{
		IntentFilter filter = new IntentFilter(PREFIX + action);
		// The filter lists CATEGORY_DEFAULT so broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				sink.accept(intent);
			}
		}, filter);
	}
}
