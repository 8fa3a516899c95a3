/*
 * Drives the colour-scheme settings screen, where three tabs each pick a scheme and three seek
 * bars show that scheme's red, green and blue. Selecting a tab loads its stored colour into the
 * bars. Lifting a finger from a bar stores the new colour for the current scheme only, recolours
 * the toolbar and status bar, and broadcasts the change.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(LuzPlusTestRunner.class)
public class ColorSchemeSettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A finger put down and lifted at x on the bar. */
	private static void touch(View bar, float x) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one down time and one point, so the bar sees a single tap at x. The up
		// event comes 50 ms later.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		// Lets the work posted by the seek bar's listeners run before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void barsShowTheTabsSchemeAndLettingGoStoresTheColour() {
		// Stored before the activity starts so that the good tab has a known colour: 10, 20, 30.
		AppPreferences.setSchemeColor(app, AppPreferences.ColorScheme.GOOD, Color.rgb(10, 20, 30));
		ColorSchemeSettingsActivity activity = Robolectric.buildActivity(ColorSchemeSettingsActivity.class,
				new Intent(app, ColorSchemeSettingsActivity.class)).setup().visible().get();
		TabLayout tabs = activity.findViewById(R.id.action_bar_tab_host);
		DiscreteSeekBar red = activity.findViewById(R.id.color_scheme_1);
		DiscreteSeekBar green = activity.findViewById(R.id.color_scheme_2);
		DiscreteSeekBar blue = activity.findViewById(R.id.color_scheme_3);
		assertEquals(3, tabs.getTabCount());
		int optimal = app.getColor(R.color.scheme_optimal);
		// The first tab shows the optimal scheme, so red starts at the red part of its resource
		// colour.
		assertEquals(Color.red(optimal), red.getProgress());

		// Tab 1 is the good scheme, as the next checks read back the 10, 20 and 30 stored for it.
		tabs.getTabAt(1).select();
		ShadowLooper.idleMainLooper();
		assertEquals(10, red.getProgress());
		assertEquals(20, green.getProgress());
		assertEquals(30, blue.getProgress());

		// Red dragged to its end: stored for the good scheme, announced, and shown on the toolbar.
		touch(red, red.getWidth() - red.getPaddingRight());
		int stored = AppPreferences.getSchemeColor(app, AppPreferences.ColorScheme.GOOD);
		assertEquals(Color.rgb(255, 20, 30), stored);
		// Only the scheme being edited changes, and the optimal one keeps its resource value.
		assertEquals(optimal, AppPreferences.getSchemeColor(app, AppPreferences.ColorScheme.OPTIMAL));
		// The toolbar background must be a plain ColorDrawable for this cast to hold.
		assertEquals(stored, ((ColorDrawable) activity.findViewById(R.id.action_bar).getBackground()).getColor());
		assertEquals(stored, activity.getWindow().getStatusBarColor());
		boolean broadcast = false;
		// The shadow keeps every broadcast sent, so any one with the change action passes.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			broadcast |= "com.valvono.luzplus.action.COLOR_SCHEME_CHANGED".equals(intent.getAction());
		}
		assertTrue(broadcast);
	}
}
