package com.velsafen.tafsir_quran_karim;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils
{
	/**
	 * Returns the theme resource the attribute names, 0 when it names none.
	 */
	public static int resolveToolbarTheme(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs true follows references to the final resource; resourceId stays 0 when the
		// attribute is not found.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}

	public static Context getThemedContext(Context context, int themeId)
	{
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * Returns the context's primary text colour.
	 */
	public static int getThemeColor(Context context)
	{
		return resolveColorAttr(context, android.R.attr.textColorPrimary);
	}

	/**
	 * Returns a half-transparent version of color, so it looks dimmer than color itself.
	 */
	public static int getContrastColor(Context context, int color)
	{
		// Keeps RGB and sets alpha to 0x80; for example, 0xFF336699 becomes 0x80336699. context is
		// not used.
		return (color & 0x00ffffff) | 0x80000000;
	}

	/**
	 * Returns the colour the attribute names (the default colour of a colour state list), 0 when none.
	 */
	public static int resolveColorAttr(Context context, int attr)
	{
		TypedArray typedArray = context.obtainStyledAttributes(new int[] { attr });
		int color = typedArray.getColor(0, 0);
		// The array is recycled once the colour is read.
		typedArray.recycle();
		return color;
	}
}
