package com.velsafen.tafsir_quran_karim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the app under Robolectric, for the start and the tests: gives
 * ShadowMediaPlayer the bundled tracks, runs each service the app starts with its intents, hands
 * bindService the real binders and idles the loopers.
 */
final class AppHost
{
	/**
	 * Length that every bundled track reports to ShadowMediaPlayer; 4000 shows as "0:04".
	 */
	static final int TRACK_MILLIS = 4000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new LinkedHashMap<>();
	ActivityController<Audio64413> controller;
	private int startId;

	AppHost() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String track : app.getResources().getStringArray(R.array.Audio64413_track_files))
		{
			try (AssetFileDescriptor afd = app.getAssets().openFd(track))
			{
				// Zero preparation delay, so bundled tracks prepare at once.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
			}
		}
		// Binders are registered before launch so that the screen's bindService calls find them.
		bind("com.velsafen.tafsir_quran_karim.audio.action.START", AudioService.class);
		bind("com.velsafen.tafsir_quran_karim.AudioCache.action.START", AudioCacheService.class);
	}

	/** Hands the real service's binder to bindService for the screen's bind intent. */
	private void bind(String action, Class<? extends Service> serviceClass)
	{
		Intent intent = new Intent(action, null, app, serviceClass);
		// onBind runs once here; every later bind for this intent gets the same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(serviceClass).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		Service service = services.get(serviceClass.getName());
		if (service == null)
		{
			// Created once per class and kept, so starts and binds share one instance.
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass.getName(), service);
		}
		return (T) service;
	}

	/** Launches the screen through the manifest's launcher intent and lets it settle. */
	Audio64413 launch() throws Exception
	{
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws unless the launcher activity is Audio64413 or a subclass of it.
		Class<? extends Audio64413> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Audio64413.class);
		controller = Robolectric.buildActivity((Class<Audio64413>) screen, launch).setup();
		settle();
		return controller.get();
	}

	/** One round: delivers the started services' intents and runs what the loopers hold. */
	private boolean step() throws Exception
	{
		boolean worked = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// Robolectric records a bind as a start too; a bind delivers no intent.
			if (intent.getAction() != null && intent.getAction().endsWith(".action.START"))
			{
				continue;
			}
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			// Each delivered start gets a new, increasing start id.
			service.onStartCommand(intent, 0, ++startId);
			worked = true;
		}
		for (Looper looper : ShadowLooper.getAllLoopers())
		{
			// Only live background loopers with pending work are idled.
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle())
			{
				shadowOf(looper).idle();
				worked = true;
			}
		}
		if (!shadowOf(Looper.getMainLooper()).isIdle())
		{
			shadowOf(Looper.getMainLooper()).idle();
			worked = true;
		}
		return worked;
	}

	/** Runs until nothing has happened for a while, so background threads have finished. */
	void settle() throws Exception
	{
		// Needs five work-free rounds in a row, 20 ms apart, so at least 100 ms of quiet.
		for (int quiet = 0; quiet < 5; )
		{
			quiet = (step() ? 0 : quiet + 1);
			Thread.sleep(20);
		}
	}

	/** Runs until the condition holds; fails after ten seconds. */
	void runUntil(BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			// The deadline is checked only in rounds that did nothing, so a round that keeps
			// finding work never times out.
			if (!step())
			{
				if (System.currentTimeMillis() > end)
				{
					throw new AssertionError("timed out");
				}
				Thread.sleep(20);
			}
		}
	}

	/** Lets playback time pass on the main looper. */
	void play(long millis) throws Exception
	{
		// Moves the main looper's clock forward so callbacks scheduled within millis run, then
		// settles.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	/** Ends the services and clears the static state the app keeps, so the next test starts afresh. */
	void shutdown()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		for (Service service : services.values())
		{
			service.onDestroy();
		}
		// Otherwise the static cache map would carry over into the next test.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
		Audio64413_PlaylistManager.setCurrentPlaylist(null);
	}
}
