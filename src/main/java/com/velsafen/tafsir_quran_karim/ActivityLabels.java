package com.velsafen.tafsir_quran_karim;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityLabels
{
	/**
	 * Returns the manifest label of the activity at index of activity_000_classes, or the
	 * application's label when the index is out of range or the activity is not found.
	 */
	public static String getLabel(Context context, int index)
	{
		PackageManager packageManager = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length)
		{
			try
			{
				ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
				return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Falls back to the application's label.
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
