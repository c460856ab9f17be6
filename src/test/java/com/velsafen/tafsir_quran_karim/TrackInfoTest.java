/*
 * Robolectric tests of the track info dialog and of SetRingtoneService. launchWith saves a
 * playlist of the given URIs and types and launches the screen, which loads it. trackInfo picks
 * the info entry from a track's context menu, waits until the progress dialog is gone and returns
 * the dialog shown next. Tag values come from ShadowMediaMetadataRetriever, keyed by data source.
 * Live-stream statistics come from a loopback TestServer serving a /7.html page on the stream's
 * host. The ringtone test starts the service directly and listens for its local broadcasts.
 */
package com.velsafen.tafsir_quran_karim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info through the screen's context menu, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/** The screen's AUDIO_TRACK_INFO and AUDIO_TRACK_INFO_PROGRESS dialog ids. */
	private static final int INFO = 2;
	private static final int PROGRESS = 3;
	/**
	 * The prefix of the service's intent extras and of its broadcast actions.
	 */
	private static final String RINGTONE = "com.velsafen.tafsir_quran_karim.SetRingtoneService.";

	private AppHost host;
	private TestServer server;
	private Audio64413 screen;

	@Before
	public void setUp() throws Exception
	{
		// The host's part: asset descriptors are keyed by their offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		host = new AppHost();
		server = new TestServer();
	}

	@After
	public void tearDown()
	{
		host.shutdown();
		server.close();
		// Resets the global data-source transform set in setUp, so it does not carry into other
		// tests.
		DataSource.reset();
	}

	@Test
	public void trackInfoShowsTagsOfBundledAndRemoteFiles() throws Exception
	{
		// Tags for these URLs come from the shadow entries below, keyed by the URL string.
		String remote = server.url("/talk.mp3");
		String broken = server.url("/broken.mp3");
		DataSource asset;
		try (AssetFileDescriptor afd = host.app.getAssets().openFd("al_ikhlas.mp3"))
		{
			// Builds the same "asset@offset" key that the transform gives the app's descriptor for
			// this asset.
			asset = DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Ikhlas");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tafsir");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Guest");
		// Reading tags from this URL throws, which exercises the unreadable path.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
		launchWith(new String[] { "al_ikhlas.mp3", remote, broken }, "file", "file", "file");

		Dialog dialog = trackInfo(0);
		// D0 is the description launchWith gave track 0.
		assertEquals("Al-Ikhlas|Reciter|Tafsir|2019|D0", text(dialog, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text));
		// Listener statistics stay hidden for a plain file.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

		// The file has no title: the item's own title, and the tags it has.
		dialog = trackInfo(1);
		assertEquals("T1|Guest|D1", text(dialog, R.id.title_text, R.id.artist_text, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

		// An unreadable file: a toast and no info dialog.
		assertTrue(trackInfo(2) instanceof ProgressDialog);
		assertEquals("Unable to read " + broken, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfLiveStreamShowsListenerStatistics() throws Exception
	{
		// The test expects the first field to be shown as current listeners, the fifth as the
		// maximum and the sixth as the bitrate. Everything after the sixth is expected as the song
		// title, comma included.
		server.serve("/7.html", "text/html", "<html><body>3,1,9,100,12,128,Song, part two</body></html>".getBytes("UTF-8"));
		try (TestServer bad = new TestServer())
		{
			// The bad server's page has no comma-separated fields to parse.
			AtomicInteger hits = countHits(bad, "/7.html", "<html><body>Not found</body></html>");
			// Only the second and third tracks are typed "live". Their statistics page is fetched
			// from the stream's own host, not from the stream path.
			launchWith(new String[] { "al_fatiha.mp3", server.url("/stream"), bad.url("/stream") }, "file", "live", "live");

			Dialog dialog = trackInfo(1);
			String stats = text(dialog, R.id.shoutcast_text);
			assertTrue(stats, stats.contains("Stream is online") && stats.contains("Listeners: 3 of 12") && stats.contains("Bitrate: 128 kbps"));
			assertTrue(text(dialog, R.id.title_text).endsWith("Song, part two"));

			// A page it cannot parse: no statistics, and the next request does not fetch it again.
			for (int request = 0; request < 2; request++)
			{
				dialog = trackInfo(2);
				assertEquals("T2", text(dialog, R.id.title_text));
				assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
				// The unparsable page is requested once; the second info request does not fetch it
				// again.
				assertEquals(1, hits.get());
			}
		}
	}

	@Test
	public void setRingtoneServiceCopiesTrackAndSetsDefaultRingtone() throws Exception
	{
		List<String> heard = new ArrayList<>();
		// The listener waits for either outcome, so runUntil ends on success and on failure alike.
		IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
		filter.addAction(RINGTONE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent.getAction());
			}
		}, filter);
		String title = host.app.getResources().getStringArray(R.array.Audio64413_track_titles)[0];
		setAsRingtone(new AudioItem("al_fatiha.mp3", title, "", AudioItem.Type.FILE), heard);
		assertEquals(RINGTONE + "RINGTONE_SET", heard.get(0));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
		File copy;
		// Queries the DATA column of the default ringtone URI to find the path of the copied file.
		try (Cursor cursor = host.app.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.DATA }, null, null, null))
		{
			assertTrue(cursor.moveToFirst());
			copy = new File(cursor.getString(0));
		}
		// The copy is placed in a Ringtones directory and matches the bundled asset byte for byte.
		assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
		try (InputStream in = host.app.getAssets().open("al_fatiha.mp3"))
		{
			assertArrayEquals(readAll(in), Files.readAllBytes(copy.toPath()));
		}

		// A track that cannot be read: ERROR, and the default stays.
		heard.clear();
		setAsRingtone(new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.FILE), heard);
		assertEquals(RINGTONE + "ERROR", heard.get(0));
		// A failed copy leaves the earlier default ringtone URI in place.
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	/** Saves a playlist file of these tracks (titles Tn, descriptions Dn) and launches the screen, which loads it. */
	private void launchWith(String[] uris, String... types) throws Exception
	{
		String[] titles = new String[uris.length];
		String[] descriptions = new String[uris.length];
		for (int i = 0; i < uris.length; i++)
		{
			titles[i] = "T" + i;
			descriptions[i] = "D" + i;
		}
		// A null title, with the playlist owned by Audio64413 so that the screen accepts it as its
		// own.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio64413/playlist_473863_437239_64413", null);
		builder.ownerClassName = Audio64413.class.getName();
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file.
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio64413_playlist.json", 0)))
		{
			new Playlist.PlaylistFile(builder.addTracks(uris, titles, descriptions, types).build()).write(out);
		}
		screen = host.launch();
	}

	/** Picks "track info" in the track's context menu; returns the dialog shown after the progress dialog. */
	private Dialog trackInfo(int index) throws Exception
	{
		// Robolectric's showDialog prepares only a dialog it creates: drop the last info dialog.
		screen.removeDialog(INFO);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateItemMenu(menu, index);
		// The first item of group 6 is taken as the track info entry, and selecting it must be
		// handled.
		assertTrue(screen.onContextItemSelected(menu.getItem(menu.findGroupIndex(6))));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Robolectric's removeDialog drops the managed dialog without closing it.
		host.runUntil(() -> shadowOf(screen).getDialogById(PROGRESS) == null);
		// Settles after the progress dialog is removed, so the info dialog or toast that follows
		// is in place.
		host.settle();
		return ShadowDialog.getLatestDialog();
	}

	/** Starts SetRingtoneService with the intent setAsRingtoneOrSound builds and waits for its broadcast. */
	private void setAsRingtone(AudioItem item, List<String> heard) throws Exception
	{
		// The extras are the ones setAsRingtoneOrSound builds; a null folder is passed as such.
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
		intent.putExtra(RINGTONE + "AUDIO_FOLDER", (String) null);
		intent.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		host.app.startService(intent);
		// Waits until the receiver has recorded the service's first broadcast.
		host.runUntil(() -> !heard.isEmpty());
	}

	/** Serves body at path on the test server and counts the requests (TestServer has no counter). */
	private static AtomicInteger countHits(TestServer server, String path, String body)
	{
		AtomicInteger hits = new AtomicInteger();
		// Reads TestServer's private HttpServer so that a counting handler can be added to it.
		HttpServer http = ReflectionHelpers.getField(server, "server");
		http.createContext(path, exchange ->
		{
			// Counts before replying, so every request is counted even if the reply fails.
			hits.incrementAndGet();
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		return hits;
	}

	private static String text(Dialog dialog, int... ids)
	{
		StringBuilder text = new StringBuilder();
		for (int id : ids)
		{
			TextView view = (TextView) dialog.findViewById(id);
			// Every text view read must be visible; the values are joined with "|", for example
			// "T1|Guest|D1".
			assertEquals(View.VISIBLE, view.getVisibility());
			text.append(text.length() > 0 ? "|" : "").append(view.getText());
		}
		return text.toString();
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies until read returns -1 at the end of the stream; a full 8 KB buffer is written
		// each turn.
		for (int count; (count = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
