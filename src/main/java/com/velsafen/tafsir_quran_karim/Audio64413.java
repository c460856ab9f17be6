/*
 * An activity that shows one audio playlist, binds to AudioService for playback and to
 * AudioCacheService for downloads, and keeps its controls in step with both through local
 * broadcasts. At startup the playlist is either built from four resource arrays or requested from
 * Audio64413_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver handles.
 * Button clicks, row clicks, context-menu entries and options-menu items become intents or direct
 * calls to the bound services. Shuffle and repeat choices persist in a named preferences file.
 * Track-info dialogs are filled by background fetch tasks. Ringtone-type requests pass through
 * write-settings and storage-permission steps before reaching SetRingtoneService.
 */
package com.velsafen.tafsir_quran_karim;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio64413 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	private static boolean initialized = true;
	/**
	 * Holds the uri of the last live stream whose metadata fetch failed. isNewHtml compares
	 * against it so that uri is not fetched again, and it survives recreation through the saved
	 * instance state.
	 */
	volatile String lastBadHtml;


	/**
	 * Stays -1 until onCreate finds this class in the activity_000_classes array. It is then used
	 * to look up the activity label that share texts fall back to.
	 */
	int activityIndex = -1;
	/**
	 * Static, so every instance asks the same resolver. isParentReachable passes it the "material"
	 * key.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
	/**
	 * Set only by onToolbarSwatchReady when it receives a colour other than -1. That colour is
	 * then painted on the music controls background.
	 */
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle, whether or not a title view existed. Several branches
	 * compare it with the no_track string to decide whether the title may be overwritten, and it
	 * is saved and restored across recreation.
	 */
	private String statusText;

	/**
	 * onStart registers this receiver with the local broadcast manager for the five player
	 * actions, and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// When the service is unbound or holds a different playlist, every broadcast is
			// dropped, error messages included, so the controls never show another playlist's
			// playback.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.velsafen.tafsir_quran_karim.broadcast.STATE_CHANGED".equals(action))
			{
				String androidStateStr = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.STATE");
				// The extra must carry the exact name of a PlaybackState constant, because valueOf
				// maps it back by name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(androidStateStr);
				switch (playbackState)
				{
					// Preparing resets the clock and seek bar to zero. It passes true to
					// updatePlayPauseButtons so the pause button shows before audio actually
					// starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// A pause makes the current-time label blink, and every other state stops
						// the blinking.
						startBlink();
						break;
					case Stopped:
						// seekBar is nulled in onStop, so it is looked up again before the reset.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is blanked only when it shows something other than the
						// no_track text, so an existing "no track" message stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}
				// Each state change redraws every row so the per-track state marks follow the
				// player. playlistView must already be set by onCreate here.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.velsafen.tafsir_quran_karim.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar maximum, which
					// updatePlayerUi sets from the service's getDuration, so it can be applied
					// directly.
					int position = intent.getIntExtra("com.velsafen.tafsir_quran_karim.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.velsafen.tafsir_quran_karim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.NOW_PLAYING_TEXT");
				// A non-empty text is replaced by an empty one while the service is stopped and
				// the title shows something other than no_track. A null or empty text becomes the
				// no_track string.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.velsafen.tafsir_quran_karim.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.velsafen.tafsir_quran_karim.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.velsafen.tafsir_quran_karim.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// A null error message leaves the title unchanged.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests this activity sends to
	 * Audio64413_PlaylistManager. The new playlist is read from the manager's static current
	 * playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			boolean playing;
			if ("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playing ends up true only when a service is bound and it either has no playlist
				// or holds one matching the old UI playlist. Only then is the service switched to
				// the new playlist.
				playing = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					playing = false;
				}
				// The stored preference modes are read before the playlist is replaced, so the
				// user's shuffle and repeat choices override whatever the loaded file contained.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio64413_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylists hands the new playlist to the service and keeps the service's
					// current track selected. Only afterwards is the list view pointed at it.
					syncPlaylists(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back through the manager here. The expanded
					// branch below skips this because expandPlaylist already asks the manager to
					// save after expanding.
					savePlaylist();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						// Every setPlaylist call in this class is followed by resetting the
						// service's currentIndex field to 0.
						audioService.currentIndex = 0;
					}
					updatePlayerUi();
					// updatePlayerUi stops blinking, so a service that is paused on this playlist
					// needs the blink restarted.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that returns no playlist falls back to expansion, which rebuilds the list
				// from the resource arrays named in expandPlaylist.
				expandPlaylist();
			}
			else if ("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				playing = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					playing = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio64413_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}
				}
				// The refresh spinner stops whether or not the manager supplied a playlist.
				stopRefreshAnimation();
			}
			else if ("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the expanding error has a visible effect, which is stopping the refresh
				// spinner. Saving and loading errors are ignored.
				String stateStr = intent.getStringExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.STATUS");
				if (stateStr != null)
				{
					PlaylistState playlistManagerState = PlaylistState.valueOf(stateStr);
					switch (playlistManagerState)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velsafen.tafsir_quran_karim.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.velsafen.tafsir_quran_karim.SetRingtoneService.ERROR".equals(action))
			{
			}
		}

	}

	@Override
	public void onItemClick(int index)
	{
		// RecyclerView reports -1 for a row with no adapter position, so negative indices are
		// ignored.
		if (index < 0)
		{
			return;
		}
		// playTrack does nothing when no service is bound, so a click made before binding finishes
		// is lost.
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio64413_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// This is the same array that onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This runs when the user returns from the system write-settings screen opened by
		// requestWriteSettingsPermission. If the permission is now granted the stored request
		// resumes, otherwise it is forgotten.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both values are -1 when the user cancelled the dialog, because the cancel
				// listeners reset them.
				if (pendingRequestType != -1 && pendingRequestIndex != -1)
				{
					// handleRingtoneRequest can still stop here to ask for the storage permission.
					handleRingtoneRequest(pendingRequestType, pendingRequestIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		int id = v.getId();

		if (id == R.id.play)
		{
			// The button hands the UI playlist to the service even when the service holds another
			// playlist. If no service is bound the click is ignored.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.currentIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index comes from the UI playlist's own selection. For example, pressing next
				// twice while idle moves the selection to 2, and play then starts track 2. Without
				// a playlist, track 0 is requested.
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.velsafen.tafsir_quran_karim.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.velsafen.tafsir_quran_karim.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				// While the service plays this playlist, the service moves itself. Otherwise only
				// the local selection steps back and the rows redraw, and no playback starts.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.movePrevious();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// MANUAL tells the playlist the move came from the user. The same button while
				// idle only moves the selection.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// SEQUENTIAL turns into SHUFFLE, and any other mode turns into SEQUENTIAL, so the
			// button works as a two-state toggle.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
			// and a toast names the new mode.
			switch (repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onCreateItemMenu(ContextMenu menu, int index)
	{
		// When there is no playlist or the index is invalid, the menu is left empty with no
		// header.
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Menu group IDs encode the action and the item ID carries the track index;
			// onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2
			// notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel the
			// download, 14 play (15 does the same), 16 pause, 17 stop, 18 play from the beginning,
			// 19 delete the downloaded file.
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			// True when this row is the very item the service holds for this playlist.
			boolean serviceTrack = (isPlayingThisPlaylist() && AudioItem.isSameItem(item, audioService.getCurrentItem()));
			menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
			// Pause and stop are offered only for the service's own track, and only while that
			// track is not stopped.
			if (serviceTrack && audioService.getPlaybackState() != AudioService.PlaybackState.Stopped)
			{
				menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
				menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
			}
			// With no cache service bound, an empty CacheItem is used for the restart and download
			// checks below.
			CacheItem cacheItem = (audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty());
			// Restart is offered for the service's track, or for any row whose cache remembers a
			// position past 0.
			if (serviceTrack || cacheItem.position > 0)
			{
				menu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
			}
			// The three download choices exclude each other. Cancel is offered while queued or
			// downloading, delete once a file is saved, and otherwise the download pair for
			// downloadable tracks that are not live.
			if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
			{
				menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			else if (cacheItem.saved)
			{
				menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
			}
			else if (item.isDownloadable() && !item.type.isLive())
			{
				menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
		else
		{
			// A row without an item still gets the ringtone, notification, alarm and share entries
			// below.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony. The feature flags are fixed field initialisers
		// further down.
		if (ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent = null;
		int index = menuItem.getItemId();
		// An item id of -1 carries no track index, so such items go to the default handling.
		if (index == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		// Groups 1 to 3 mark the request type. handleRingtoneRequest maps type 3 to
		// RingtoneManager.TYPE_ALARM.
		switch (menuItem.getGroupId())
		{
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						handleRingtoneRequest(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
					// The event counts as handled whether the sound was set or a permission dialog
					// was shown.
					return true;
				}
				break;

			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						handleRingtoneRequest(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;

			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						handleRingtoneRequest(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;

			case 4:
				if (shareMenuEnabled)
				{
					AudioItem item = null;
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							String shareMessage = buildListeningText(item);
							// The activity label stands in for the track only when the built text
							// comes out empty.
							if (shareMessage.length() == 0)
							{
								shareMessage = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 14:
			// Groups 14 and 15 lead to the same play path.
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isTrackAvailable(index))
				{
					audioService.currentIndex = 0;
					audioService.setPendingStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isTrackAvailable(index))
				{
					audioService.currentIndex = 0;
					audioService.setPendingStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 18:
			{
				// When the service holds this playlist, the service seeks to 0, which acts on its
				// current track, and the cached position is cleared. Otherwise only the cached
				// position for the row's uri is set to 0.
				boolean restart = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isTrackAvailable(index))
					{
						audioService.currentIndex = 0;
						audioService.setPendingStart(false);
						audioService.seekTo(0);
						restart = true;
						if (audioCacheService != null)
						{
							String uri = playlist.getTrackUri(index);
							audioCacheService.setPlaybackPosition(uri, 0);
						}
					}
					else if (audioCacheService != null)
					{
						String uri = playlist.getTrackUri(index);
						audioCacheService.setPlaybackPosition(uri, 0);
						restart = true;
					}
					if (restart)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
			}
			// The break leads to the final return true, so the event counts as handled even when
			// nothing was done.
			break;

			case 11:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLive())
					{
						// Each PendingIntent gets a new request code from IdGenerator, because
						// PendingIntents with equal intents and the same code would otherwise be
						// reused in place of a new one.
						int ticket = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						// This play intent is not sent now. It is wrapped in a PendingIntent and
						// given to the cache service, to be fired after the download finishes.
						Intent playIntent = new Intent("com.velsafen.tafsir_quran_karim.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.PLAYLIST_MANAGER_PREFIX", Audio64413_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.TITLE", title);
						}
						// A second PendingIntent is attached that would send the manager a LOAD
						// request for the same playlist file.
						Intent playlistLoadIntent = Audio64413_PlaylistManager.createLoadIntent(this, "Audio64413_playlist.json");
						PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0);
						playIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, ticket, playIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service takes the call directly. Otherwise a DOWNLOAD
							// intent carrying the same autoplay PendingIntent starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
							}
							else
							{
								Intent getAudioIntent = new Intent("com.velsafen.tafsir_quran_karim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								getAudioIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI", item.uri);
								getAudioIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY", true);
								getAudioIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(getAudioIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLive())
					{
						if (audioCacheService != null)
						{
							// This queues the download without autoplay.
							audioCacheService.queueDownload(item.uri);
						}
						else
						{
							intent = new Intent("com.velsafen.tafsir_quran_karim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI", item.uri);
							intent.putExtra("com.velsafen.tafsir_quran_karim.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item.uri);
						}
						else
						{
							intent = new Intent("com.velsafen.tafsir_quran_karim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI", item.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case 13:
				// Unlike download and delete, cancelling needs a bound cache service, because it
				// reads the download state from that service's current map.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						AudioCacheService cacheService = audioCacheService;
						String itemUri = item.uri;
						if (cacheService.currentMap != null && itemUri != null && itemUri.length() > 0)
						{
							CacheItem.CacheState state = cacheService.currentMap.getState(itemUri);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
							{
								// The cancel is sent to FileDownloader through the cache service's
								// application context, with the uri, the current time and the
								// cache file name.
								intent = new Intent("com.velsafen.tafsir_quran_karim.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.velsafen.tafsir_quran_karim.extra.FROM_URI", itemUri);
								intent.putExtra("com.velsafen.tafsir_quran_karim.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.velsafen.tafsir_quran_karim.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
								cacheService.startService(intent);
								return true;
							}
						}
					}
				}
				break;

			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						// onPrepareDialog for the progress dialog reads this field to choose and
						// start the fetch task.
						pendingTrackInfoItem = item;
						showDialog(AUDIO_TRACK_INFO_PROGRESS);
					}
				}
				// Returns true even when the row has no item.
				return true;

			default:
				return super.onContextItemSelected(menuItem);

		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio64413_activity_title);
		// The music controls layout is inflated into the stub. With NO_ID the inflated view keeps
		// the id from its own layout file.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields. The other buttons are looked up each
		// time.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view, because playlistView is used below without a
		// null check.
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Each array entry is prefixed with the package name and compared with this class's name.
		// For example, a match at entry 2 sets activityIndex to 2.
		if (activityIndex == -1)
		{
			String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
			String thisClassName = getClass().getName();
			String packageName = getPackageName() + ".";
			for (int index = 0, count = classNamesArray.length; index < count; ++index)
			{
				String className = packageName + classNamesArray[index];
				if (thisClassName.equals(className))
				{
					activityIndex = index;
					break;
				}
			}
		}

		boolean skipExpansionCheck = false;
		if (savedInstanceState != null)
		{
			// A pending track-info item sets skipExpansionCheck, so the playlist load below passes
			// a maximum age of 0 instead of 24 hours.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				skipExpansionCheck = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// The restored text is pushed straight into the title view.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// An AutoPlayTrack extra of -1 means no track was requested.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Automatic start is armed only on a fresh launch that did not come from the notification.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is not already loading, a saved playlist file triggers a load request
		// and resource arrays are used otherwise.
		if (!Audio64413_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day and fits in a long. While
				// track info is showing or pending, 0 is passed instead.
				long maxAgeMilliseconds = (showingTrackInfo || skipExpansionCheck ? 0 : 1000 * 60 * 60 * 24);
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// TRACK_ARRAYS mode reads the file, title, description and type arrays in
				// parallel, so entry i of each array describes track i.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio64413/playlist_473863_437239_64413";
				playlistBuilder.builderMode = Playlist.PlaylistBuilder.BuilderMode.TRACK_ARRAYS;
				Resources resources = getResources();
				playlistBuilder.addTracks(resources.getStringArray(R.array.Audio64413_track_files), resources.getStringArray(R.array.Audio64413_track_titles), resources.getStringArray(R.array.Audio64413_track_descriptions), resources.getStringArray(R.array.Audio64413_track_types));
				playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				// If the service is already bound this may autoplay. Otherwise the connection
				// callback does it.
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the flags are recomputed only on a fresh launch, since a
			// restored state already carried them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio64413_PlaylistManager.isExpanding(this))
			{
				// If the options menu does not exist yet, updateRefreshMenu only marks the spinner
				// to start once it does.
				updateRefreshMenu();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Colours the player controls. A swatchColor of -1 means the toolbar theme's colour is used.
	 * If no theme resolves, activeColor keeps its previous value. inactiveColor becomes the
	 * theme's contrast colour for activeColor, or equals activeColor without a theme. Play, pause,
	 * previous, next and the three text views use the active colour, while the shuffle and repeat
	 * indicators use the inactive one until their update methods recolour them.
	 */
	private void applyThemeColors(int swatchColor)
	{
		Context themedContext;
		int themeId;

		if (swatchColor == -1)
		{
			themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				themedContext = ThemeUtils.getThemedContext(this, themeId);
				swatchColor = ThemeUtils.getThemeColor(themedContext);
				activeColor = swatchColor;
			}
		}
		else
		{
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;

		themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			themedContext = ThemeUtils.getThemedContext(this, themeId);
			inactiveColor = ThemeUtils.getContrastColor(themedContext, activeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Both dialogs are managed dialogs. The track-info view is kept in trackInfoView so
	 * onPrepareDialog can fill it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case AUDIO_TRACK_INFO:
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// The OK button and cancelling both clear showingTrackInfo, so a
								// recreated activity does not show the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;

			case AUDIO_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next showDialog builds a new one. With no task running, the
						// dialog is only dismissed.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(AUDIO_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
		}
		if (dialog == null)
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When visible, share is shown as a toolbar action. Otherwise it is removed from the
		// inflated menu.
		if (shareActionVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. If an expansion started before
		// the menu was built, startProgressWhenReady makes its spinner appear now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is loaded again once the superclass reports the delayed ad load.
		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, contentAdLayout);
	}

	@Override
	protected void onDestroy()
	{
		// The fetch task is cancelled here because its listeners point at this activity. Unbinding
		// itself happens in onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = true;

		switch (id)
		{
			case R.id.goto_current_track:
				// The list jumps to the current track only while the service plays this playlist
				// and is not stopped.
				if (isPlayingThisPlaylist() && audioService.getPlaybackState() != AudioService.PlaybackState.Stopped)
				{
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first, because expansion swaps the playlist and
				// refreshPlaylistView restores the saved position.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.share:
			{
				String shareMessage = "";
				// While the service has media, the message is listening_to applied to the
				// now-playing text, followed by the item's uri when the item shows it. Otherwise
				// the playlist's current item is described, and the activity label is the last
				// fallback.
				if (audioService != null && audioService.hasMedia())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareMessage = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri())
					{
						if (shareMessage.length() > 0)
						{
							shareMessage += " ";
						}
						shareMessage += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					shareMessage = buildListeningText(currentItem);
				}
				if (shareMessage.length() == 0)
				{
					shareMessage = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Both shuffle items set handled to false, so the superclass also receives them
				// after the mode has changed.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
		}
		if (handled)
		{
			return handled;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Each pause stores the list position and the playlist state. retainingConfig is set back
		// to false until the next configuration retain.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case AUDIO_TRACK_INFO:
				// The dialog view is filled only while showingTrackInfo is set. The title falls
				// back to the track_has_no_title string.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						textView.setText(title);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream status and description each follow one rule. The
					// heading, line and text are shown together when the value is non-empty and
					// hidden together otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new text is laid out,
								// which restores the offset saved by onSaveInstanceState.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case AUDIO_TRACK_INFO_PROGRESS:
				// Preparing the progress dialog starts the fetch. Live items get a metadata fetch
				// unless their uri last failed, assets are read through a file descriptor, and
				// other items go to ItemInfoTask by uri.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLive())
					{
						if (isNewHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							MetadataFetchTaskListener listener = new MetadataFetchTaskListener(this, item);
							MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
							infoTask = metadataTask;
							metadataTask.execute(new String[] { item.uri });
						}
						else
						{
							// A uri recorded as bad skips the network and shows the dialog at once
							// with empty stream info.
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						ItemInfoTaskListener listener = new ItemInfoTaskListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try
							{
								String itemUri = item.uri;
								AssetManager assetManager = getAssets();
								String folderPrefix = playlist.folder;
								String assetPath;
								// An empty or null folder uses the uri as the asset path. For
								// example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
								if (folderPrefix == null || "".equals(folderPrefix))
								{
									assetPath = itemUri;
								}
								else
								{
									assetPath = folderPrefix + "/" + itemUri;
								}
								AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
							}
							catch (IOException e)
							{
								// A failed openFd clears the task and pending item and posts a
								// toast naming the uri. The task is never started.
								e.printStackTrace();
								infoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											String msg = getString(R.string.bad_mp3_file, item.uri);
											Toast toast = Toast.makeText(Audio64413.this, msg, Toast.LENGTH_SHORT);
											toast.show();
										}
									});
								}
							}
						}
						else
						{
							ItemInfoTask itemTask = new ItemInfoTask(listener);
							infoTask = itemTask;
							itemTask.execute(new String[] { item.uri });
						}
					}
				}
				else if (mainHandler != null)
				{
					// With no pending item there is nothing to fetch, so only an error toast is
					// posted.
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							String msg = getString(R.string.unexpected_error_message);
							Toast toast = Toast.makeText(Audio64413.this, msg, Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// The submenu entry for the current stored mode is checked each time the menu
				// opens.
				int shuffleModeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem listItem = subMenu.findItem(shuffleModeId);
				if (listItem != null)
				{
					listItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The default is repeat_mode_off, which also covers the OFF case.
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem listItem = subMenu.findItem(repeatModeId);
				if (listItem != null)
				{
					listItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// The request code is the menu type (1, 2 or 3); type 3 maps to
			// RingtoneManager.TYPE_ALARM, as in handleRingtoneRequest.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, including codes handed to the
		// superclass, so a later write-settings return cannot replay it.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists re-sync on restart. An EXPANDED status expands again, SAVED
		// reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistState status = Audio64413_PlaylistManager.readStatus(this);
			if (status == PlaylistState.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistState.SAVED)
			{
				long maxAgeMilliseconds = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// This marks that the activity is being recreated for a configuration change. onPause
		// clears the mark again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The item is stored only while a fetch is pending. onCreate uses its presence to pass a
		// load age of 0.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// last stored value is saved again.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read from the podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while one is still pending. serviceBound only becomes
		// true in onServiceConnected.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.velsafen.tafsir_quran_karim.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velsafen.tafsir_quran_karim.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start until its connection reports back. onStop
		// unbinds it.
		if (!cacheBound)
		{
			bindService(new Intent("com.velsafen.tafsir_quran_karim.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are created and registered once per start. onStop unregisters them and
		// sets them back to null, so the null checks pass again on the next start.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velsafen.tafsir_quran_karim.broadcast.STATE_CHANGED");
			filter.addAction("com.velsafen.tafsir_quran_karim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velsafen.tafsir_quran_karim.broadcast.POSITION_CHANGED");
			filter.addAction("com.velsafen.tafsir_quran_karim.broadcast.TRACK_CHANGED");
			filter.addAction("com.velsafen.tafsir_quran_karim.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velsafen.tafsir_quran_karim.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velsafen.tafsir_quran_karim.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}


		// Before the service connects this shows the idle state. onServiceConnected redraws the
		// controls once the binding completes.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio64413_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (playlistCacheTask != null)
		{
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		// Unbinding also clears bindRequested, so the next onStart binds again. audioService
		// itself is kept until onDestroy.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and seek bar are dropped and are looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int contrastColor)
	{
		// A colour of -1 leaves the controls background unchanged, but the contrast colour is
		// still applied to the controls.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contrastColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void expandPlaylist()
	{
		// The manager's static current playlist is set to a skeleton without tracks that carries
		// the id, modes and owner. The intent passes the resource ids of the four track arrays and
		// asks the manager to save after expanding. The reply arrives as a PLAYLIST_EXPANDED
		// broadcast.
		Intent playlistIntent = new Intent("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio64413_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio64413/playlist_473863_437239_64413";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio64413_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio64413_track_files);
		playlistIntent.putExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio64413_track_titles);
		playlistIntent.putExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio64413_track_descriptions);
		playlistIntent.putExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio64413_track_types);
		playlistIntent.putExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.FILENAME", "Audio64413_playlist.json");
		playlistIntent.putExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		updateRefreshMenu();
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver above
		// then either adopts the result or starts an expansion.
		Intent playlistIntent = new Intent("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.action.LOAD", null, this, Audio64413_PlaylistManager.class);
		playlistIntent.putExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.FILENAME", "Audio64413_playlist.json");
		playlistIntent.putExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(playlistIntent);
	}

	private void playTrack(int itemIndex)
	{
		// The selection is set on the UI playlist, but the item is read from the adapter's
		// playlist, and playback starts only if that item exists and a service is bound.
		if (playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (adapter.playlist != null ? adapter.playlist.getItem(itemIndex) : null);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.currentIndex = 0;
			audioService.setPendingStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velsafen.tafsir_quran_karim.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// audioService can still be set after onStop has unbound, so in that case the play
			// intent is also used to bind again.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.velsafen.tafsir_quran_karim.Audio64413.PlaylistManager.action.SAVE", null, this, Audio64413_PlaylistManager.class);
		playlistIntent.putExtra("com.velsafen.tafsir_quran_karim.PlaylistManager.extra.FILENAME", "Audio64413_playlist.json");
		// The manager reads the playlist to write from its static slot, so the slot is filled
		// before the service starts.
		Audio64413_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	// Hands a freshly loaded playlist to the service, keeping the track that is currently playing selected.
	private void syncPlaylists(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				Playlist current = playlist;
				boolean same = true;
				// same stays true when both references point to one object, or when all ten listed
				// fields are equal.
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						if (!ObjectUtils.areEqual(servicePlaylist.title, current.title)
								|| !ObjectUtils.areEqual(servicePlaylist.id, current.id)
								|| !ObjectUtils.areEqual(servicePlaylist.loadMode, current.loadMode)
								|| !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.areEqual(servicePlaylist.currentPosition, current.currentPosition)
								|| !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
								|| !ObjectUtils.areEqual(servicePlaylist.items, current.items)
								|| !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}
				if (!same)
				{
					// A service playlist that differs and does not match the new one is left
					// alone, and the new playlist is not handed over.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's current item is searched in the new playlist first by equals
					// and then by a case-insensitive uri. For example, "Track.MP3" finds
					// "track.mp3" at index 4, so index 4 is selected.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							if (index == -1)
							{
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null)
								{
									for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
									{
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 is not valid, so the new playlist keeps its own selection.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied, so rows drawn from the new playlist show
				// the current state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service that had no playlist still receives the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.currentIndex = 0;
		}
	}

	/**
	 * Checks every playlist entry in the background against the cache and the player, and returns
	 * whether any cache entry changed. The activity field must be set before execute, which
	 * cacheConnection does.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		Audio64413 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				String externalStorageState = Environment.getExternalStorageState();
				// A read-only mount still counts as available, since only file existence is
				// checked.
				boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
				boolean onWifi = NetworkUtil.isWifiConnected();
				if (activity.audioService != null)
				{
					// The player's item is compared only when the service holds this playlist.
					// Otherwise an empty item is used, so no row matches it.
					boolean servicePlaylistSameAsUiPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentPlayerItem;
					if (servicePlaylistSameAsUiPlaylist)
					{
						currentPlayerItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentPlayerItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String itemUri = item.uri;
						boolean matchesCurrentPlayerItem = false;
						if (currentPlayerItem != null && item.uri != null && currentPlayerItem.uri != null)
						{
							// Both uris are normalised and compared without case, so the same file
							// under a different spelling still matches.
							matchesCurrentPlayerItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentPlayerItem.uri));
						}
						if (activity.audioCacheService.isAvailable(itemUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							// A saved entry whose file is gone loses its saved flag. A DOWNLOADED
							// entry becomes saved if its file exists and is reset to NONE if it
							// does not.
							if (cacheItem.saved)
							{
								boolean fileExists = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(itemUri)).exists());
								if (!fileExists)
								{
									activity.audioCacheService.setSavedFlag(itemUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(itemUri)).exists());
								if (fileExists)
								{
									activity.audioCacheService.setSavedFlag(itemUri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads are restarted only on Wi-Fi and only for
							// downloadable tracks that are not live.
							if (onWifi && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!servicePlaylistSameAsUiPlaylist || !matchesCurrentPlayerItem))
							{
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The player's current item takes its mark from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused. In any other state the entry
						// is left as it is.
						if (servicePlaylistSameAsUiPlaylist && matchesCurrentPlayerItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// Without a player service, only the file-existence checks run.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String itemUri = item.uri;
						if (activity.audioCacheService.isAvailable(itemUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							if (cacheItem.saved)
							{
								boolean fileExists = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(itemUri)).exists());
								if (!fileExists)
								{
									changed = true;
									activity.audioCacheService.setSavedFlag(itemUri, false);
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(itemUri)).exists());
								if (fileExists)
								{
									activity.audioCacheService.setSavedFlag(itemUri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object changedVal)
		{
			// This runs on the UI thread. The list is redrawn only when an entry changed and the
			// task was not cancelled.
			boolean changed = (Boolean)changedVal;
			if (isCancelled() || !changed)
			{
				return;
			}
			if (activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows the tags read by ItemInfoTask or AssetInfoTask (String[] title, artist, album, year).
	 */
	static final class ItemInfoTaskListener implements InfoFetchTask.Listener
	{
		private final Audio64413 activity;
		private final AudioItem item;

		ItemInfoTaskListener(Audio64413 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onInfo(Object result)
		{
			String[] tags = (String[]) result;
			// An empty title tag falls back to the playlist title. The description always comes
			// from the item, and the stream-status block is blanked.
			activity.trackInfoTitle = (tags[0] != null && tags[0].length() > 0 ? tags[0] : item.title);
			activity.trackInfoArtist = tags[1];
			activity.trackInfoAlbum = tags[2];
			activity.trackInfoYear = tags[3];
			activity.trackInfoDescription = item.description;
			activity.trackInfoShoutcast = "";
			activity.trackInfoScrollY = 0;
			activity.infoTask = null;
			activity.pendingTrackInfoItem = null;
			// The progress dialog is removed and showingTrackInfo is set before showDialog,
			// because onPrepareDialog fills the view only while that flag is true.
			activity.removeDialog(AUDIO_TRACK_INFO_PROGRESS);
			activity.showingTrackInfo = true;
			activity.showDialog(AUDIO_TRACK_INFO);
		}

		@Override
		public void onFailure()
		{
			activity.infoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.removeDialog(AUDIO_TRACK_INFO_PROGRESS);
			Toast.makeText(activity, activity.getString(R.string.bad_mp3_file, item.uri), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows the StreamInfo read by MetadataFetchTask; a failure marks the address as bad.
	 */
	static final class MetadataFetchTaskListener implements InfoFetchTask.Listener
	{
		private final Audio64413 activity;
		private final AudioItem item;

		MetadataFetchTaskListener(Audio64413 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onInfo(Object result)
		{
			// The result is handed on as StreamInfo, and showTrackInfo does the dialog work on the
			// main handler.
			activity.showTrackInfo(item, (StreamInfo) result);
		}

		@Override
		public void onFailure()
		{
			activity.lastBadHtml = item.uri;
			// The failure still opens the dialog, with the item's title and description only.
			activity.showTrackInfo(item, StreamInfo.empty());
		}
	}

	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}
		// The adapter is created once, and later calls only give it the current playlist.
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The scroll position comes from the activity's private preferences, where
			// savePlaybackState stores it. It defaults to 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay needs both a playlist and a bound service. Otherwise the flags stay set for
		// onServiceConnected to use.
		if (playlist == null || audioService == null)
		{
			return;
		}
		if (autoPlayTrackIndex >= 0)
		{
			boolean isTheSamePlaylist = (playlist.matches(audioService.getPlaylist()));
			// Autoplay is attempted only when the bound service is idle, or is paused on another
			// playlist, so active playback is neither restarted nor taken over.
			if (!audioService.hasActivePlayback() && !(audioService.isPaused() && isTheSamePlaylist))
			{
				playTrack(autoPlayTrackIndex);
			}
			// An explicit index is used at most once, even when playback was skipped because the
			// service was busy.
			autoPlayTrackIndex = -1;
		}
		else if (!autoPlayPending)
		{
			return;
		}
		else
		{
			boolean isTheSamePlaylist = (playlist.matches(audioService.getPlaylist()));
			if (!audioService.hasActivePlayback() && !(audioService.isPaused() && isTheSamePlaylist))
			{
				playTrack(0);
			}
		}
		// Both autoplay paths end by disarming the automatic start.
		autoPlayPending = false;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The stored name wins, and OFF is used when nothing is stored. The playlist or
			// service mode is consulted only when no preferences object is returned.
			String repeatModeStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The mode is pushed to the service and the UI playlist, then the indicator is redrawn, and
	 * commit writes the preference synchronously. A null or empty msg shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String repeatModeStr = repeatMode.name();
				editor.putString(REPEAT_MODE, repeatModeStr);
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		int color = 0;
		// OFF draws the plain icon in the inactive colour, ALL_TRACKS draws it in the active
		// colour, and ONE_TRACK uses the repeat-one icon in the active colour.
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The shuffle mode follows the same rule as getRepeatMode, with SEQUENTIAL as the
			// default.
			String shuffleModeStr = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Switching to SHUFFLE reshuffles the UI playlist each time.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffleOrderApplied = false;
				if (playlist != null)
				{
					if (playlist.shuffleOrder != null)
					{
						// The UI order is copied only when its size equals the service's item
						// count or the service has no items. For example, 10 against 10 is copied,
						// while 10 against 12 makes the service shuffle its own order.
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())
						{
							servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
							shuffleOrderApplied = true;
						}
					}
				}
				if (!shuffleOrderApplied)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String shuffleModeStr = shuffleMode.name();
				editor.putString(PLAYLIST_MODE, shuffleModeStr);
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		int color = 0;
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// SHUFFLE keeps the current drawable and only changes its colour to the active
				// one.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs()
	{
		// The modes live in this named file, separate from the activity-private preferences that
		// hold the scroll position.
		return getSharedPreferences("com.velsafen.tafsir_quran_karim.AudioActivity", MODE_PRIVATE);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony being present. Otherwise any phone type
		// except NONE counts.
		boolean hasTelephony = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	private void updateRefreshMenu()
	{
		// Once the menu item exists, a ProgressBar becomes its action view. Until then,
		// startProgressWhenReady defers the spinner to onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private void setCurrentTime(String time)
	{
		// The view is looked up lazily and kept. A missing view makes the call do nothing.
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when no title view is found.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			// The running flag keeps the blink from being posted twice, and the first toggle
			// happens after delayMillis.
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
				blinker.running = true;
			}
		}
	}

	private void stopBlink()
	{
		// Without a current-time view nothing is reset, including the running flag.
		if (blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playingOrPreparing)
	{
		// The pause button shows only when the caller reports playing and the service holds this
		// playlist. Otherwise the play button shows.
		boolean playing = (playingOrPreparing && isPlayingThisPlaylist());
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service's playlist matches this one, whether it is playing, paused or
		// stopped.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void updatePlayerUi()
	{
		// The seek bar is looked up again on each call, because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasMedia())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced by the now-playing text when the view was never looked
					// up, no status exists, or it shows no_track.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}
					String progressText;
					int position = audioService.getPosition();
					// A position of -1 shows as 0:00. The total time follows the same rule.
					if (position != -1)
					{
						seekBar.setProgress(position);
						progressText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						progressText = "0:00";
					}
					setCurrentTime(progressText);
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1)
					{
						progressText = TimeFormatter.format(totalDuration);
					}
					else
					{
						progressText = "0:00";
					}
					setTotalTime(progressText);
					if (audioService.isPlaying())
					{
						// While playing, progressUpdater runs after 1000 ms and keeps re-posting
						// itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this playlist, but the time label
						// follows the drag in every case.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With no matching service the controls show the idle state, and the rows redraw
				// to drop the playing mark.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved, and -1 becomes 0 when no row is fully visible.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The playlist's state name and current index are stored beside the scroll
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// One Toast is reused, so a new message replaces the text of a toast that is still
			// showing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private static String getEventName()
	{
		// "Audio".toLowerCase() + "_event" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime write-settings grant, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void handleRingtoneRequest(int type, int itemIndex)
	{
		// The type doubles as the permission request code, so onRequestPermissionsResult maps 1, 2
		// and 3 back to the sound type. The pending fields keep the request while dialogs are
		// open.
		pendingRequestType = type;
		pendingRequestIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, a confirm dialog comes first and the
			// permission request happens only after OK. Cancel or dismissal forgets the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType is read at click time, so it still holds the
								// type stored above.
								ActivityCompat.requestPermissions(Audio64413.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// With storage permission already granted the sound is set at once, and the pending
		// request is cleared.
		switch (type)
		{
			case 1:
				setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		pendingRequestType = type;
		pendingRequestIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// OK opens the system write-settings screen for this package, and the
						// answer returns through onActivityResult with
						// REQUEST_CODE_WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velsafen.tafsir_quran_karim"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * ringtoneType takes RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM;
	 * getTypeLabel throws for any other value.
	 */
	private void setAsRingtoneOrSound(int itemIndex, int ringtoneType)
	{
		// Each check in turn ends with a toast and a return: mounted external storage, a playlist,
		// a valid item, an item that is not live, and telephony for ringtones. SetRingtoneService
		// then gets the item, the playlist folder and the type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.velsafen.tafsir_quran_karim.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.velsafen.tafsir_quran_karim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.velsafen.tafsir_quran_karim.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String getTypeLabel(int ringtoneType)
	{
		String label = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	private String buildListeningText(AudioItem item)
	{
		// For example, title "T", artist "A", no album and year "1999" give "T (A, 1999)", and the
		// uri is appended after a space when the item shows it. Without a title the uri alone is
		// used. The result always goes through listening_to.
		String listeningText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				listeningText = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					listeningText += " (";
					if (hasArtist)
					{
						listeningText += artist;
						if (hasAlbum)
						{
							listeningText += ", " + album;
						}
						if (hasYear)
						{
							listeningText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						listeningText += album;
						if (hasYear)
						{
							listeningText += ", " + year;
						}
					}
					else if (hasYear)
					{
						listeningText += year;
					}
					listeningText += ")";
				}
				if (item.showsUri())
				{
					if (listeningText.length() > 0)
					{
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				listeningText = item.uri;
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo playInfo)
	{
		// The task fields are cleared at once, while the dialog work is posted to mainHandler.
		infoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(AUDIO_TRACK_INFO_PROGRESS);
					// StreamInfo.empty() is compared by reference. Real stream info adds its
					// description to the title after two line separators and builds a five-line
					// status block.
					if (playInfo != null && playInfo != StreamInfo.empty())
					{
						String eol = System.getProperty("line.separator");
						String title = item.title;
						String extra = playInfo.getDescription();
						if (extra.length() > 0)
						{
							title += (eol + eol + extra);
						}
						trackInfoTitle = title;
						// Any non-zero online value selects the online string.
						String status = getString(playInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
						String current = getString(R.string.metadata_current_listeners, playInfo.currentListeners, playInfo.totalListeners) + eol;
						String peak = getString(R.string.metadata_peak_listeners, playInfo.peakListeners) + eol;
						String max = getString(R.string.metadata_max_listeners, playInfo.maxListeners) + eol;
						String bitrate = getString(R.string.metadata_bitrate, playInfo.bitrate);
						trackInfoShoutcast = status + current + peak + max + bitrate;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String uri)
	{
		// A null uri, or the uri that last failed, gives false.
		boolean ok = false;
		if (uri != null)
		{
			if (!uri.equals(lastBadHtml))
			{
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * These are the key names in the preferences file from getPrefs.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * This is the request code that onActivityResult checks for the write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * These ids are passed to showDialog and removeDialog and chosen by onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int AUDIO_TRACK_INFO = 2;
	private static final int AUDIO_TRACK_INFO_PROGRESS = 3;


	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is cast to ServiceBinder and the service is taken from its reference, so
			// audioService can be null when that reference is empty.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks receives the UI playlist. A matching service playlist
				// is adopted by the UI and the adapter, so both work on one object. A different
				// service playlist is left as it is.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					audioService.setPendingStart(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.currentIndex = 0;
					audioService.setPendingStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Any autoplay request still pending is played here. Unlike refreshPlaylistView,
				// this path does not check whether the service is already playing.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache service is switched to the shared cache file. A map held under another
			// name is registered and saved first, and a service with no map just switches.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			String sharedCacheFileName = "audio_cache.dat";
			if (sharedCacheFileName.length() > 0)
			{
				if (audioCacheService.currentMap != null)
				{
					if (!sharedCacheFileName.equals(audioCacheService.currentFilename))
					{
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
						{
							audioCacheService.switchCurrentFile(sharedCacheFileName, true);
						}
						else
						{
							AudioCacheService.registerMap(audioCacheService.currentFilename, audioCacheService.currentMap);
							audioCacheService.saveFile(audioCacheService.currentFilename);
							audioCacheService.switchCurrentFile(sharedCacheFileName, false);
						}
					}
				}
				else
				{
					audioCacheService.switchCurrentFile(sharedCacheFileName, false);
				}
			}
			String playlistCacheFileName = "Audio64413_cache.dat";
			// A per-playlist cache file that exists and is not the current one is merged into the
			// shared file and then deleted.
			if (playlistCacheFileName.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, playlistCacheFileName) && !playlistCacheFileName.equals(audioCacheService.currentFilename))
			{
				Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				mergeIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.FILENAME", playlistCacheFileName);
				mergeIntent.putExtra("com.velsafen.tafsir_quran_karim.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(mergeIntent);
			}
			// A new sync task runs on each cache connection. onStop cancels it.
			playlistCacheTask = new PlaylistCacheSyncTask();
			playlistCacheTask.activity = Audio64413.this;
			playlistCacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * This is the track requested by the AutoPlayTrack extra, -1 when none. It is consumed once.
	 */
	private int autoPlayTrackIndex = -1;

	private View trackInfoView;
	/**
	 * At most one info fetch is tracked. Cancelling the dialog or destroying the activity cancels
	 * it.
	 */
	InfoFetchTask infoTask;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when a saved playlist file exists. It controls loading, the refresh action and saving
	 * on stop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item waiting for track info, saved as a Parcelable across recreation.
	 */
	AudioItem pendingTrackInfoItem;

	private PlaylistCacheSyncTask playlistCacheTask;

	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These hold the sound type (1 to 3) and the row index between a menu choice and its
	 * permission result. -1 means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;

	boolean showingTrackInfo;

	private Toast toast = null;
	/**
	 * serviceBound is set by the connection callback, while bindRequested is set as soon as a bind
	 * is issued.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These defaults are used until applyThemeColors first runs.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;

	/**
	 * These are fixed flags that decide which context-menu and toolbar entries appear.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	private Playlist playlist;
	private SeekBar seekBar;
	private AudioService audioService;
	private CacheCallback cacheTask;

	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted work runs on that thread's looper.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Moves the seek bar and clock to the service position and re-posts itself every 1000 ms while
	 * the service is playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, which gives the paused
	 * blink.
	 */
	private DelayedBlinker blinker = new DelayedBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = (!blinkVisible);
			}
		}
	});
}
