package com.velsafen.tafsir_quran_karim;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable again and again on the main thread, delayMillis apart, while running is set.
 * The owner starts it by posting runnable and setting running, and stops it by removing
 * runnable and clearing running.
 */
public class DelayedBlinker
{
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable runnable;
	long delayMillis = 500;
	boolean running;

	public DelayedBlinker(final Runnable action)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				action.run();
				// This is checked after the action runs, so the action itself can stop the loop.
				// Once running is cleared, nothing is posted again.
				if (running)
				{
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
