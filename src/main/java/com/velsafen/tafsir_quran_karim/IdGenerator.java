package com.velsafen.tafsir_quran_karim;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator
{
	/**
	 * The counter is process-wide and starts at 0, so the first id is 1. It starts again when the
	 * process restarts.
	 */
	private static final AtomicInteger lastId = new AtomicInteger();

	/**
	 * Returns a new int on each call (used as PendingIntent request codes).
	 */
	public static int nextId()
	{
		return lastId.incrementAndGet();
	}
}
