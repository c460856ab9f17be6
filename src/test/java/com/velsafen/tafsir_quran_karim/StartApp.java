/*
 * Launches the app once through AppHost and lets it play briefly. It then prints the action bar
 * title, each visible row's text, the now-playing title, the time and whether pause or play is
 * shown. Finally it draws the whole window into a PNG under target.
 */
package com.velsafen.tafsir_quran_karim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): runs the app under Robolectric, prints what the screen shows and writes a
 * screenshot. Named so that the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		AppHost host = new AppHost();
		Audio64413 screen = host.launch();
		// Playing for 1500 ms gives the time field a non-zero current position before it is
		// printed.
		host.play(1500);

		System.out.println("Title:       " + screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			System.out.println("Track " + (i + 1) + ":     " + rowText(list.getChildAt(i)));
		}
		System.out.println("Now playing: " + text(screen, R.id.track_title));
		System.out.println("Time:        " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
		System.out.println("Button:      " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));

		View decor = screen.getWindow().getDecorView();
		// NATIVE graphics mode lets the decor view draw real pixels into a bitmap the size of the
		// window.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The absolute path is printed so the screenshot can be found from any working directory.
		File png = new File("target/screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot:  " + png);
		host.shutdown();
	}

	private static String text(Audio64413 screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * A TextView gives its own text. A ViewGroup joins the trimmed, non-empty texts of its
	 * children with two spaces. Any other view gives "". For example, a row holding a title view
	 * and an empty state view prints just the title.
	 */
	private static String rowText(View row)
	{
		if (row instanceof TextView)
		{
			return ((TextView) row).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (row instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup) row;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				String part = rowText(group.getChildAt(i)).trim();
				if (part.length() > 0)
				{
					text.append(text.length() > 0 ? "  " : "").append(part);
				}
			}
		}
		return text.toString();
	}
}
