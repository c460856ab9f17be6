/*
 * Robolectric tests of the Audio64413 screen as the user sees it. They check its title and
 * controls, the options menu and its checked modes, the shuffle and repeat indicators with their
 * toasts, stored preferences and colour filters, scrolling to the playing row, sharing, and the
 * blinking time while paused. They end with TimeFormatter and ActivityLabels rules. Each test
 * builds its own AppHost and launches the screen through it. The menu is read from the toolbar
 * after a forced rebuild, so it reflects the latest modes.
 */
package com.velsafen.tafsir_quran_karim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

/** The screen's base, helpers and options menu, driven through Audio64413. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	private AppHost host;

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost();
	}

	@After
	public void tearDown()
	{
		host.shutdown();
	}

	@Test
	public void opensWithTitleTracksAndControls() throws Exception
	{
		Audio64413 screen = host.launch();
		ActionBar bar = screen.getSupportActionBar();
		assertEquals("Tafsir Audio", bar.getTitle().toString());
		// The screen shows no up arrow in the action bar.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Without a saved file, the three rows come from the resource arrays.
		assertEquals(3, list.getChildCount());
		assertEquals("Tafsir Surah Al-Ikhlas", text(list.getChildAt(1), R.id.track_row_title));
		// Every playback control is shown and has an image set.
		for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.next, R.id.indicator_repeat })
		{
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
			assertNotNull(((ImageView) screen.findViewById(id)).getDrawable());
		}
		// The fresh launch plays track 0, so pause shows in place of play.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The now-playing title is looked up from the whole decor view, not from the list.
		assertEquals("Tafsir Surah Al-Fatiha", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void optionsMenuHoldsItemsAndCheckedModes() throws Exception
	{
		Audio64413 screen = host.launch();
		Menu menu = optionsMenu(screen);
		assertNotNull(menu.findItem(R.id.share));
		// The refresh item is absent while the list comes from the arrays; the next test shows it
		// appearing after a saved file loads.
		assertNull(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.stop));
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

		// Picking a mode item and rebuilding the menu moves the check to that item and clears the
		// "off" item.
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		menu = optionsMenu(screen);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void savedPlaylistIsLoadedAndAddsRefresh() throws Exception
	{
		// Lenient JSON with unquoted keys and single quotes, which org.json accepts. The current
		// time as the stamp keeps the file fresh.
		String json = "{timestamp:" + System.currentTimeMillis() + ",id:'Audio64413/playlist_473863_437239_64413',loadMode:AUTOMATIC,"
				+ "shuffleMode:SEQUENTIAL,repeatMode:OFF,currentPosition:0,items:[{uri:'an_nas.mp3',title:'Saved'}],shuffleOrder:[]}";
		try (FileOutputStream out = host.app.openFileOutput("Audio64413_playlist.json", Context.MODE_PRIVATE))
		{
			out.write(json.getBytes("UTF-8"));
		}
		Audio64413 screen = host.launch();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(1, list.getChildCount());
		assertEquals("Saved", text(list.getChildAt(0), R.id.track_row_title));
		assertNotNull(optionsMenu(screen).findItem(R.id.refresh));
	}

	@Test
	public void shuffleAndRepeatButtonsChangeMode() throws Exception
	{
		Audio64413 screen = host.launch();
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// Captured before any click, so it is the filter of an indicator whose mode is off.
		ColorFilter inactive = shuffle.getColorFilter();
		// The screen stores the shuffle and repeat modes under these keys in this preferences
		// file.
		SharedPreferences prefs = screen.getSharedPreferences("com.velsafen.tafsir_quran_karim.AudioActivity", Context.MODE_PRIVATE);

		// Each click toggles shuffle, and the indicator's filter changes away from the inactive
		// one and back.
		shuffle.performClick();
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(inactive, shuffle.getColorFilter());
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, shuffle.getColorFilter());

		// Repeat cycles from off to one track to all tracks and back to off. Each step has its own
		// toast, and the one-track step uses the repeat-one icon.
		repeat.performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertNotEquals(inactive, repeat.getColorFilter());
		repeat.performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, repeat.getColorFilter());
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

		// Started again, the indicators show the saved modes (both off, then both on), and the
		// controls keep the toolbar's colour.
		for (int round = 0; round < 2; round++)
		{
			host.shutdown();
			host = new AppHost();
			screen = host.launch();
			shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
			repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
			assertEquals(round == 0, inactive.equals(shuffle.getColorFilter()));
			assertEquals(round == 0, inactive.equals(repeat.getColorFilter()));
			// The music controls bar uses the same background colour as the toolbar.
			int toolbarColor = ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
			assertEquals(toolbarColor, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
			// One shuffle click and two repeat clicks leave shuffle on and repeat on all tracks,
			// which the second round expects to see after relaunch.
			shuffle.performClick();
			repeat.performClick();
			repeat.performClick();
		}
	}

	@Test
	public void gotoCurrentTrackScrollsToPlayingRow() throws Exception
	{
		String[] assets = host.app.getResources().getStringArray(R.array.Audio64413_track_files);
		// Forty rows cycle through the bundled files so the list is longer than the screen and
		// must scroll.
		String[] files = new String[40];
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			files[i] = assets[i % assets.length];
			titles[i] = "Track " + i;
		}
		Playlist playlist = new Playlist.PlaylistBuilder("Audio64413/playlist_473863_437239_64413", "Long").addTracks(files, titles, null, null).build();
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio64413_playlist.json", Context.MODE_PRIVATE)))
		{
			new Playlist.PlaylistFile(playlist).write(out);
		}
		Audio64413 screen = host.launch();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
		// Starting track 30 does not scroll the list by itself; row 0 stays first.
		screen.onItemClick(30);
		host.settle();
		assertEquals(0, layout.findFirstVisibleItemPosition());

		// Going to the current track makes row 30 the first visible row, with its playing-state
		// view shown.
		screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.goto_current_track));
		host.settle();
		assertEquals(30, layout.findFirstVisibleItemPosition());
		assertEquals("Track 30", text(list.getChildAt(0), R.id.track_row_title));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.track_row_state).getVisibility());

		// After stop there is no current track, so the same menu item only shows a toast.
		screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.stop));
		host.settle();
		screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsListeningText() throws Exception
	{
		Audio64413 screen = host.launch();
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
		host.settle();
		screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// The shared text is "Listening to " followed by the title of the track picked above.
		assertEquals("Listening to Tafsir Surah An-Nas", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void timeBlinksWhilePaused() throws Exception
	{
		Audio64413 screen = host.launch();
		View time = screen.findViewById(R.id.time_current);
		// Plays for a while, then pauses, so the time field has a value to blink.
		host.play(1000);
		screen.findViewById(R.id.pause).performClick();
		host.settle();
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 3; i++)
		{
			host.play(500);
			seen.append(time.getVisibility() == View.VISIBLE ? 'V' : 'I');
		}
		// Each 500 ms step flips the field's visibility, starting hidden: hidden, shown, hidden.
		assertEquals("IVI", seen.toString());
		// Play while the time is hidden: it shows again and stays.
		screen.findViewById(R.id.play).performClick();
		host.settle();
		for (int i = 0; i < 3; i++)
		{
			host.play(500);
			assertEquals(View.VISIBLE, time.getVisibility());
		}
	}

	@Test
	public void rules()
	{
		// Times round down to whole seconds: 65999 ms is 65 s, which gives 1:05. Hours appear from
		// 3600000 ms, and 36123000 ms is 10 h 2 m 3 s.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:02:03", TimeFormatter.format(36123000));
		Context context = RuntimeEnvironment.getApplication();
		// Index 0 gives the screen's label; the other indexes tried, -1 and 1, give the app name.
		assertEquals("Tafsir Quran Karim", ActivityLabels.getLabel(context, -1));
		assertEquals("Tafsir Audio", ActivityLabels.getLabel(context, 0));
		assertEquals("Tafsir Quran Karim", ActivityLabels.getLabel(context, 1));
	}

	private Menu optionsMenu(Audio64413 screen) throws Exception
	{
		// Rebuilds the menu and lets it settle, so check states and the refresh item match the
		// current state.
		screen.invalidateOptionsMenu();
		host.settle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
