/*
 * Runs the app's start in Robolectric: builds HomeActivity, takes the intent it started, builds
 * that screen with the same intent, then prints the screen's class, its list rows or empty text,
 * and writes a PNG of the window to target/start.png.
 */
package com.lorririo.fliqnotes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.fliqnotes.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The README's start command: launches the app in its host and shows what it lands on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// setup runs create, start and resume; HomeActivity starts the notes screen and finishes
		// during onCreate.
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
		// The target class depends on whether the device counts as a tablet, so it is loaded by
		// name.
		Class<?> next = Class.forName(intent.getComponent().getClassName());
		// The same intent is passed on so the phone list gets its view action and notes URI.
		Activity shown = Robolectric.buildActivity(next.asSubclass(Activity.class), intent).setup().visible().get();
		// Work posted to the main thread, such as query results, runs here before the list is
		// read.
		ShadowLooper.idleMainLooper();
		System.out.println("Showing: " + shown.getClass().getName());
		// Null when the screen has no android.R.id.list; the checks below then print nothing.
		ListView list = (ListView) shown.findViewById(android.R.id.list);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + rowText(list.getChildAt(i)));
		}
		if (list != null && list.getChildCount() == 0 && list.getEmptyView() instanceof TextView) {
			System.out.println("Empty: " + ((TextView) list.getEmptyView()).getText());
		}
		View root = shown.getWindow().getDecorView();
		// The decor view has a size after visible(), and the native graphics mode draws real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Depth first, joining the non-empty texts of nested views with " | ".
	 */
	private static String rowText(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = rowText(g.getChildAt(i));
				if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		}
		return sb.toString();
	}
}
