/*
 * Drives playback end to end. setUp builds an AppHost, which gives every bundled track 4000 ms of
 * shadow media, and reads the track titles. Each test launches the screen, acts through its views,
 * its toolbar menu or intents, and checks both AudioService and the screen. click and menuStop
 * settle after each action so the service's broadcasts have reached the screen before the asserts,
 * and play advances the main looper's clock to move playback on. tearDown ends the services and
 * clears static state so one test's playlist does not leak into the next.
 */
package com.velsafen.tafsir_quran_karim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private static final String EXTRA = "com.velsafen.tafsir_quran_karim.extra.";
	private AppHost host;
	private Audio64413 screen;
	private String[] titles;

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost();
		titles = host.app.getResources().getStringArray(R.array.Audio64413_track_titles);
	}

	@After
	public void tearDown()
	{
		host.shutdown();
	}

	@Test
	public void autoplayThenTappedTrackPlays() throws Exception
	{
		final List<String> states = new ArrayList<>();
		// Registered before launch so it sees every state change from autoplay, in order.
		IntentFilter filter = new IntentFilter("com.velsafen.tafsir_quran_karim.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}, filter);
		screen = host.launch();
		// Exactly these two broadcasts arrive during launch.
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals(titles[0], text(R.id.track_title));
		// TRACK_MILLIS 4000 formats as 0:04.
		assertEquals("0:04", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(screen.getString(R.string.playlist_item_playing), rowState(0));

		// Tapping row 1 switches the service to that track; settle lets the screen catch up.
		list().getChildAt(1).performClick();
		host.settle();
		assertEquals(titles[1], service().getCurrentItem().title);
		assertEquals(titles[1], text(R.id.track_title));
		assertEquals(screen.getString(R.string.playlist_item_playing), rowState(1));
		assertNull(rowState(0));
	}

	@Test
	public void controlsActOnServiceAndScreenFollows() throws Exception
	{
		screen = host.launch();
		AudioService service = service();
		// Advances the shadow clock by 1000 ms of playback, so the pause position is at least
		// 1000.
		host.play(1000);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		int pausedAt = service.getPosition();
		assertTrue(pausedAt >= 1000);
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertTrue(service.getPosition() >= pausedAt);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// next and prev move by one track and keep playing.
		click(R.id.next);
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals(titles[1], text(R.id.track_title));
		click(R.id.prev);
		assertEquals(titles[0], service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

		menuStop();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));

		// A track that takes a while to prepare, paused while it prepares, stays paused; play
		// then starts it from its start.
		String slow = host.app.getResources().getStringArray(R.array.Audio64413_track_files)[2];
		try (AssetFileDescriptor afd = host.app.getAssets().openFd(slow))
		{
			// The second MediaInfo argument is Robolectric's preparation delay, here 1000 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 1000));
		}
		list().getChildAt(2).performClick();
		host.settle();
		// Right after the tap, the track is still preparing.
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// 1500 ms passes the 1000 ms preparation, yet the player must not start.
		host.play(1500);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertFalse(((MediaPlayer) ReflectionHelpers.getField(service, "player")).isPlaying());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(titles[2], service.getCurrentItem().title);
		// A position under 500 ms shows playback began at the start of the track.
		assertTrue(service.getPosition() < 500);
	}

	@Test
	public void seekMovesPositionAndProgressRuns() throws Exception
	{
		screen = host.launch();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 2000 ms, the path the screen's seek bar takes.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.settle();
		assertEquals(2000, service().getPosition());
		assertEquals("0:02", text(R.id.time_current));
		host.play(1000);
		// After 1000 ms more, the bar has moved on from 2000 and the time label matches it.
		assertTrue(bar.getProgress() > 2000);
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
	}

	@Test
	public void trackEndFollowsRepeatRules() throws Exception
	{
		screen = host.launch();
		AudioService service = service();
		// 4100 ms runs past the 4000 ms end of track 0, so the next track is playing.
		host.play(4100);
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

		// One click sets ONE_TRACK, under which the end of track 1 starts it again.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		host.play(4000);
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

		// Two more clicks bring the mode to OFF.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		// With repeat off, the end of track 2 stops playback and keeps it as the current item.
		click(R.id.next);
		host.play(4100);
		assertEquals(titles[2], service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void unpreparableTrackShowsError() throws Exception
	{
		String[] files = host.app.getResources().getStringArray(R.array.Audio64413_track_files);
		try (AssetFileDescriptor afd = host.app.getAssets().openFd(files[1]))
		{
			// setDataSource of track 1 throws, so it cannot be prepared at all.
			ShadowMediaPlayer.addException(DataSource.toDataSource(afd), new IOException("bad file"));
		}
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
		// Track 2 prepares and plays but reports MEDIA_ERROR_UNKNOWN 1000 ms in.
		failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		try (AssetFileDescriptor afd = host.app.getAssets().openFd(files[2]))
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), failing);
		}
		screen = host.launch();
		// The failed tap shows the error title and leaves playback stopped.
		list().getChildAt(1).performClick();
		host.settle();
		assertEquals(screen.getString(R.string.unable_to_play_track, titles[1]), text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		list().getChildAt(2).performClick();
		host.settle();
		// 1500 ms passes the scheduled error.
		host.play(1500);
		assertEquals(screen.getString(R.string.unable_to_play_track, titles[2]), text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		// A playback error also ends the foreground notification.
		assertTrue(shadowOf(service()).isForegroundStopped());
	}

	@Test
	public void notificationWhilePlayingLeadsBackToScreen() throws Exception
	{
		screen = host.launch();
		ShadowService shadow = shadowOf(service());
		// While playing, the service runs in the foreground with a notification on a channel that
		// has been created.
		Notification notification = shadow.getLastForegroundNotification();
		assertNotNull(notification);
		assertFalse(shadow.isForegroundStopped());
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		// The notification's tap intent opens Audio64413 with fromNotification set.
		Intent saved = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio64413.class.getName(), saved.getComponent().getClassName());
		assertTrue(saved.getBooleanExtra("fromNotification", false));

		menuStop();
		// Stop ends the foreground state.
		assertTrue(shadow.isForegroundStopped());
	}

	@Test
	public void playRequestLoadsSavedPlaylistFirst() throws Exception
	{
		host.launch();
		Playlist saved = service().getPlaylist();
		// The service's playlist becomes the manager's current one, so the SAVE intent has a
		// playlist to write under the given file name.
		Audio64413_PlaylistManager.setCurrentPlaylist(saved);
		Intent save = new Intent("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.action.SAVE", null, host.app, Audio64413_PlaylistManager.class);
		host.app.startService(save.putExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.FILENAME", "Audio64413_playlist.json"));
		host.settle();
		// A fresh host after shutdown starts with no current playlist and a new AudioService.
		host.shutdown();
		host = new AppHost();
		Intent load = Audio64413_PlaylistManager.createLoadIntent(host.app, "Audio64413_playlist.json");
		// The play intent names track 2 of the saved playlist's id and carries a PendingIntent for
		// loading the file; the new service has no playlist yet, so it must load before it plays.
		Intent play = new Intent(service().getPlayAction(), null, host.app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", saved.id);
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
		host.app.startService(play);
		host.settle();
		assertEquals(saved.id, service().getPlaylist().id);
		assertEquals(titles[2], service().getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
	}

	private AudioService service()
	{
		return host.service(AudioService.class);
	}

	private void menuStop() throws Exception
	{
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		// The stop item is reached through the toolbar's menu, as a tap on it would be.
		assertTrue(screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.stop)));
		host.settle();
	}

	private void click(int id) throws Exception
	{
		// Each click settles so the service and the screen are up to date before the next assert.
		screen.findViewById(id).performClick();
		host.settle();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private RecyclerView list()
	{
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** The state mark of a row, null when the row is not marked. */
	private String rowState(int row)
	{
		// getChildAt counts attached row views, which match playlist positions only while the rows
		// from the top are shown.
		TextView state = (TextView) list().getChildAt(row).findViewById(R.id.track_row_state);
		return (state.getVisibility() == View.VISIBLE ? state.getText().toString() : null);
	}
}
