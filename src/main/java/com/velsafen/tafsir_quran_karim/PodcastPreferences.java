package com.velsafen.tafsir_quran_karim;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
	/** The player type kept under "player_type" in the default preferences, STREAM when none is kept. */
	public static PlayerType getPlayerType(Context context)
	{
		String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
		// valueOf needs the stored string to be exactly a PlayerType constant name.
		return (stored != null ? PlayerType.valueOf(stored) : PlayerType.STREAM);
	}
}
