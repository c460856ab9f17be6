package com.velsafen.tafsir_quran_karim;

/** How the audio screen plays its tracks. */
public enum PlayerType
{
	STREAM
}
