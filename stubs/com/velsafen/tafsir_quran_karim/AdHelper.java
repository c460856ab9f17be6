// Stand-in for the ad network, which is not rebuilt: it shows no ad.
package com.velsafen.tafsir_quran_karim;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper
{
	/**
	 * Shows no ad: the layout is left empty.
	 */
	public static void loadInto(Activity activity, LinearLayout layout)
	{
	}

	/**
	 * Does nothing: there is no ad to refresh.
	 */
	public static void refresh()
	{
	}
}
