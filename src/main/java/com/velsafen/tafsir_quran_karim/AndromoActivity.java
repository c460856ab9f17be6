package com.velsafen.tafsir_quran_karim;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, makes the toolbar the action bar and
 * reports the toolbar colours once the screen's views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private Toolbar toolbar;
	private boolean delayedAdLoadPosted;

	/**
	 * Tells whether a parent screen named in getParentClassNamesArray() exists.
	 */
	public static class ParentResolver
	{
		public boolean isReachable(AndromoActivity activity, String flavor)
		{
			String ownClassName = activity.getClass().getName();
			for (String name : activity.getParentClassNamesArray())
			{
				String className = activity.getPackageName() + "." + name;
				if (className.equals(ownClassName))
				{
					continue;
				}
				try
				{
					Class.forName(className);
					return true;
				}
				catch (ClassNotFoundException e)
				{
					// Not part of this app; try the next name.
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Reported here, before a bound service connects and lights the controls by their state.
		int color;
		Drawable background = (toolbar != null ? toolbar.getBackground() : null);
		if (background instanceof ColorDrawable)
		{
			color = ((ColorDrawable) background).getColor();
		}
		else
		{
			color = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
		}
		// The toolbar theme's text colour is the one made to be read on the toolbar.
		Context toolbarContext = (toolbar != null ? toolbar.getContext() : this);
		int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			toolbarContext = ThemeUtils.getThemedContext(this, themeId);
		}
		onToolbarSwatchReady(color, ThemeUtils.getThemeColor(toolbarContext));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (!delayedAdLoadPosted)
		{
			delayedAdLoadPosted = true;
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					onDelayedAdLoad();
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends the screen's options menu setup; addBaseItems asks for the base's own items, of
	 * which there are none. Returns true so the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int resId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(resId);
		}
		else
		{
			setTitle(resId);
		}
	}

	/**
	 * Called once after the screen has started.
	 */
	protected void onDelayedAdLoad()
	{
	}

	/**
	 * Sets the screen's layout; called from onCreate before the screen's own onCreate body.
	 */
	protected abstract void setContentView();

	/**
	 * Called from onPostCreate, once the screen's views exist, with the toolbar's background
	 * colour and a colour that reads well on it.
	 */
	protected abstract void onToolbarSwatchReady(int color, int contrastColor);

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
