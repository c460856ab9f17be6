/*
 * Robolectric tests that start the Audio64413 screen through an AppHost and judge the playlist
 * manager by two outputs: the local broadcasts it sends and the rows the recycler shows. setUp
 * records every manager broadcast into events as a short "ACTION STATUS" string, and tests compare
 * that list exactly. Saved playlist files are written with the app's own PlaylistFile and then
 * backdated, so the fresh and stale paths can be reached. The last two tests drive Playlist
 * directly to check how the current index moves under each repeat mode and under a fixed shuffle
 * order.
 */
package com.velsafen.tafsir_quran_karim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.velsafen.tafsir_quran_karim.Playlist.AdvanceReason;
import com.velsafen.tafsir_quran_karim.Playlist.PlaylistFile;
import com.velsafen.tafsir_quran_karim.Playlist.RepeatMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The playlist manager's load, expand, save and cancel as the screen runs them, and the playlist's play-order rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * The file the manager loads and saves in the app's private files; save, write and the load
	 * checks all use this name.
	 */
	private static final String FILE = "Audio64413_playlist.json";
	/**
	 * The receiver strips this prefix plus the 10 characters of "broadcast.", so
	 * ".../PlaylistManager.broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
	 */
	private static final String PREFIX = "com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000). The tests treat a file half a day old as
	 * fresh and one two days old as stale.
	 */
	private static final long DAY = 86400000L;

	private AppHost host;
	/**
	 * One entry per broadcast in arrival order. Tests clear it partway through so that they check
	 * only the broadcasts that follow.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * The titles expected whenever the list comes from the resource arrays rather than from a
	 * saved file.
	 */
	private List<String> arrayTitles;

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost();
		arrayTitles = Arrays.asList(host.app.getResources().getStringArray(R.array.Audio64413_track_titles));
		IntentFilter filter = new IntentFilter();
		// An intent's categories must all appear in the filter, so broadcasts that carry
		// CATEGORY_DEFAULT still reach this receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(PREFIX + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The status extra is read under its own key, not under PREFIX; when it is absent,
				// only the action is recorded.
				String status = intent.getStringExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.STATUS");
				// For example, a stale file gives "PLAYLIST_NOT_LOADED" plus " STALE", which is
				// recorded as "PLAYLIST_NOT_LOADED STALE".
				events.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		host.shutdown();
	}

	/** Writes a saved playlist (the arrays plus one extra track) with the app's own PlaylistFile, aged by age ms. */
	private long save(long age) throws Exception
	{
		String[] files = host.app.getResources().getStringArray(R.array.Audio64413_track_files);
		// Adds one extra track that reuses files[0] under the title "Saved extra". A list loaded
		// from this file is therefore one row longer than the arrays and ends with that title.
		Playlist playlist = new Playlist.PlaylistBuilder("Audio64413/playlist_473863_437239_64413", "Saved")
			.addTracks(files, arrayTitles.toArray(new String[0]), null, null)
			.addTracks(new String[] { files[0] }, new String[] { "Saved extra" }, null, null).build();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PlaylistFile file = new PlaylistFile(playlist);
		file.write(new DataOutputStream(bytes));
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		// PlaylistFile stamps the current time, so the stamp is pushed back by age. With age 2 *
		// DAY the file appears 172800000 ms old.
		json.put("timestamp", file.timestamp - age);
		write(json.toString());
		// Returns the backdated stamp so that the stale test can check the rewritten file is more
		// than a day newer.
		return file.timestamp - age;
	}

	private void write(String text) throws IOException
	{
		// MODE_PRIVATE replaces any earlier content, so a bad write cannot be mixed with an old
		// file.
		try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes("UTF-8"));
		}
	}

	private List<String> rows(Audio64413 screen) throws Exception
	{
		// Lets the host run before the rows are read, so they reflect whatever load has finished.
		host.play(100);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		// Reads only the rows currently attached to the RecyclerView; the short lists used here
		// fit on screen.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
		}
		return titles;
	}

	private List<String> withExtra()
	{
		// Copies first because Arrays.asList gives a fixed-size list, whose add would throw.
		List<String> titles = new ArrayList<>(arrayTitles);
		titles.add("Saved extra");
		return titles;
	}

	@Test
	public void noSavedFileListComesFromTrackArrays() throws Exception
	{
		Audio64413 screen = host.launch();
		assertEquals(arrayTitles, rows(screen));
		// With no file present, the manager sends no broadcast at all.
		assertEquals(Collections.emptyList(), events);
	}

	@Test
	public void freshSavedFileIsLoadedAndAutoplaysOnlyAnIdleService() throws Exception
	{
		save(DAY / 2);
		Audio64413 screen = host.launch();
		assertEquals("PLAYLIST_LOADED", events.get(0));
		assertEquals(withExtra(), rows(screen));
		AudioService service = host.service(AudioService.class);
		// A fresh load starts the service playing the first track.
		assertTrue(service.isPlaying());
		assertEquals(arrayTitles.get(0), service.getCurrentItem().title);

		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.settle();
		host.controller.pause().stop().destroy();
		rows(host.launch());
		assertTrue(service.isPlaying());
		assertEquals(arrayTitles.get(1), service.getCurrentItem().title);
	}

	@Test
	public void staleSavedFileIsExpandedAndSaved() throws Exception
	{
		long old = save(2 * DAY);
		Audio64413 screen = host.launch();
		// A stale file is refused, rebuilt from the arrays and written back, in this order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(arrayTitles, rows(screen));
		PlaylistFile file = new PlaylistFile();
		file.load(host.app, FILE);
		// The rewritten file carries a new stamp and only the array tracks, without "Saved extra".
		assertTrue(file.timestamp > old + DAY);
		assertEquals(arrayTitles.size(), new Playlist(file, host.app).size());
	}

	@Test
	public void refreshExpandsWithProgress() throws Exception
	{
		save(0);
		Audio64413 screen = host.launch();
		assertEquals(withExtra(), rows(screen));
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Cleared so that only the broadcasts caused by the refresh are compared.
		events.clear();
		assertTrue(screen.onOptionsItemSelected(refresh));
		// The refresh item shows a progress action view while the expansion runs, and settling
		// removes it.
		assertNotNull(refresh.getActionView());
		host.settle();
		assertNull(refresh.getActionView());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(arrayTitles, rows(screen));
	}

	@Test
	public void leavingScreenSaves() throws Exception
	{
		save(0);
		host.launch();
		// Deleting the file means its reappearance below can only come from the save made on pause
		// and stop.
		assertTrue(host.app.deleteFile(FILE));
		events.clear();
		host.controller.pause().stop();
		host.settle();
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), events);
		assertTrue(host.app.getFileStreamPath(FILE).exists());
		host.controller.destroy();
		host.controller = null;
	}

	@Test
	public void cancelBeforeLoadGivesCancelledLoading() throws Exception
	{
		save(0);
		// A cancel that arrives before the launch makes the load fail with CANCELLED_LOADING.
		// readStatus returns that same state, and the list stays empty.
		host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio64413_PlaylistManager.class));
		Audio64413 screen = host.launch();
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);
		assertEquals(PlaylistState.CANCELLED_LOADING, Audio64413_PlaylistManager.readStatus(host.app));
		assertEquals(Collections.emptyList(), rows(screen));
	}

	@Test
	public void loadErrorsAreReported() throws Exception
	{
		try
		{
			// With no file, PlaylistFile.load throws FileNotFoundException, and the manager
			// reports this as NOT_FOUND.
			new PlaylistFile().load(host.app, FILE);
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
		host.app.startService(Audio64413_PlaylistManager.createLoadIntent(host.app, FILE));
		host.settle();
		// A truncated JSON body fails with a plain IOException, which the manager reports as
		// ERROR_LOADING.
		write("{\"timestamp\": 1, \"items\": [");
		try
		{
			new PlaylistFile().load(host.app, FILE);
			fail();
		}
		catch (IOException expected)
		{
			assertFalse(expected instanceof FileNotFoundException);
		}
		host.app.startService(Audio64413_PlaylistManager.createLoadIntent(host.app, FILE));
		host.settle();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING"), events);
	}

	private static Playlist tracks(int n)
	{
		String[] files = new String[n];
		for (int i = 0; i < n; i++)
		{
			// File names t0.mp3, t1.mp3, and so on; no titles, descriptions or types are given.
			files[i] = "t" + i + ".mp3";
		}
		return new Playlist.PlaylistBuilder("id", "title").addTracks(files, null, null, null).build();
	}

	@Test
	public void advanceAndPreviousFollowRepeatMode()
	{
		Playlist p = tracks(3);
		p.repeatMode = RepeatMode.OFF;
		p.setCurrentIndex(2);
		// With repeat OFF, advancing from the last track returns false and keeps the index; the
		// same holds for moving back from the first.
		assertFalse(p.advance(AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.movePrevious());
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.getCurrentIndex());

		// ALL_TRACKS wraps in both directions: from 2 to 0 when a track ends, and from 0 back to
		// 2.
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.movePrevious());
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		// ONE_TRACK repeats only a track that ended. A MANUAL advance still moves on and wraps
		// from the last track to 0.
		assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.advance(AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleOrderIsFollowed()
	{
		Playlist p = tracks(5);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
		Collections.sort(sorted);
		// shuffle() yields a permutation: sorting its order gives back every index exactly once.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

		// With the fixed order 3, 0, 4, 2, 1, index 0 is followed by 4. Moving back twice goes 4,
		// then 0, then 3. Index 1 is last, so advance returns false and the index stays.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(3, 0, 4, 2, 1));
		p.setCurrentIndex(0);
		assertTrue(p.advance(AdvanceReason.MANUAL));
		assertEquals(4, p.getCurrentIndex());
		assertTrue(p.movePrevious());
		assertTrue(p.movePrevious());
		assertEquals(3, p.getCurrentIndex());
		p.setCurrentIndex(1);
		assertFalse(p.advance(AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());
	}
}
