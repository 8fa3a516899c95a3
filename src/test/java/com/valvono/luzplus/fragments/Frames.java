package com.valvono.luzplus.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valvono.luzplus.StoredPrices;

import java.time.Duration;

/** Pictures of a window whose views animate in: it is drawn a few times with time passing, as on a screen. */
final class Frames {
	private Frames() {
	}

	/** Two seconds of frames. */
	static void run(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 8; i++) {
			decor.draw(new Canvas(frame));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
	}

	static void picture(Activity activity, String name) throws Exception {
		if (System.getProperty("pictures.dir") == null) return;
		run(activity);
		StoredPrices.picture(activity.getWindow().getDecorView(), name);
	}
}
