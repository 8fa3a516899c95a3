/*
 * Draws an activity's window over and over while the main looper's clock advances, so views that
 * animate in reach their final state before they are checked or pictured. run sets the attach
 * info's drawing time by reflection before each draw. picture runs it and then hands the decor
 * view to StoredPrices.picture, but only when the pictures.dir property is set.
 */
package com.valvono.luzplus.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.valvono.luzplus.StoredPrices;

import java.lang.reflect.Field;
import java.time.Duration;

/** Pictures of a window whose views animate in: it is drawn a few times with time passing, as on a screen. */
final class Frames {
	private Frames() {
	}

	/** Two seconds of frames, each drawn at its own time (a window without a surface keeps an old drawing time). */
	static void run(Activity activity) throws ReflectiveOperationException {
		View decor = activity.getWindow().getDecorView();
		// The decor view must already be attached and laid out: the bitmap below needs a width and
		// height above zero.
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(decor);
		Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Eight frames 250 ms apart make the two seconds.
		for (int i = 0; i < 8; i++) {
			drawingTime.setLong(info, SystemClock.uptimeMillis());
			decor.draw(new Canvas(frame));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		// Set once more so a draw made after this method also sees the current time.
		drawingTime.setLong(info, SystemClock.uptimeMillis());
	}

	static void picture(Activity activity, String name) throws Exception {
		if (System.getProperty("pictures.dir") == null) return;
		run(activity);
		StoredPrices.picture(activity.getWindow().getDecorView(), name);
	}
}
