package com.velsafen.tafsir_quran_karim;

public class ObjectUtils
{
	/**
	 * Null-safe equality: true when both are null or a.equals(b).
	 */
	public static boolean areEqual(Object a, Object b)
	{
		// areEqual(null, null) is true. For a non-null a, a.equals(b) decides, even when b is
		// null.
		return (a == null ? b == null : a.equals(b));
	}
}
