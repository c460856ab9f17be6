/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras and passes them to setSound. setSound derives a file name, title and MIME
 * type, opens the track through openSource and writes it with copy, either through the media store
 * (API 29 and up) or as a file in the public folder, then makes the resulting URI the default for
 * the type. An exception thrown by setSound is caught, so the result broadcast still goes out.
 */
package com.velsafen.tafsir_quran_karim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type (RINGTONE_TYPE: RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM). Broadcasts RINGTONE_SET, or ERROR when it fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.velsafen.tafsir_quran_karim.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// Starts as ERROR, so both a missing item and a failing setSound broadcast ERROR;
		// RINGTONE_SET is set only when setSound returns normally.
		String result = "ERROR";
		if (item != null)
		{
			try
			{
				// A missing type extra means TYPE_RINGTONE; the folder extra may be absent and so
				// null.
				setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
				result = "RINGTONE_SET";
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// The intent carries CATEGORY_DEFAULT, so a local receiver gets it only if its filter also
		// lists that category.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException
	{
		// Any type other than notification or alarm goes to the Ringtones folder.
		String dirName = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES));
		String segment = Uri.parse(item.uri).getLastPathSegment();
		int dot = segment.lastIndexOf('.');
		// Worked example: segment "Surah 1.MP3" gives dot 7, extension "MP3" and default title
		// "Surah 1". A segment such as ".mp3" has dot 0, so it counts as having no extension and
		// the whole segment becomes the title.
		String extension = (dot > 0 ? segment.substring(dot + 1) : "");
		String title = (item.title != null && item.title.trim().length() > 0 ? item.title.trim() : (dot > 0 ? segment.substring(0, dot) : segment));
		// Characters not allowed in file names become underscores, so title "A/B: x" gives "A_B_
		// x.MP3". The extension keeps its case here.
		String name = title.replaceAll("[\\\\/:*?\"<>|]", "_") + (dot > 0 ? "." + extension : "");

		// The lookup uses the lowercased extension; when it finds nothing, the MIME type falls
		// back to audio/mpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri;
		// The source stays open only for the copy and is closed before the default is set; copy
		// closes the output side itself.
		try (InputStream in = openSource(item, folder))
		{
			if (Build.VERSION.SDK_INT >= 29)
			{
				// Since Android 10 the media store refuses DATA: it places the file and hands out its stream.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				// When the media store gives back no row, the plain file URI is used, so a default
				// is still set.
				uri = (uri != null ? uri : Uri.fromFile(file));
			}
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// Takes ownership of out and closes it even when a read or write throws; in is left for
		// the caller to close.
		try (OutputStream target = out)
		{
			byte[] buffer = new byte[8192];
			int count;
			// Stops when read returns -1 at the end of the stream.
			while ((count = in.read(buffer)) > 0)
			{
				target.write(buffer, 0, count);
			}
		}
	}

	/**
	 * The bundled asset (under folder when set), else the downloaded file, else the remote address.
	 */
	private InputStream openSource(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// A null or empty folder opens item.uri at the asset root; folder "audio" with uri
			// "a.mp3" opens "audio/a.mp3".
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		}
		String downloaded = AudioCacheMap.downloadedPath(item.uri);
		if (downloaded != null)
		{
			return new FileInputStream(downloaded);
		}
		// When the item is neither an asset nor downloaded, it is read straight from its address.
		return new URL(item.uri).openStream();
	}
}
