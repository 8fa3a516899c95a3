/*
 * Opens LuzPlusActivity straight on the comparator screen through its "fragment" extra, lets the
 * main looper run what setup posted, and checks that the fragment in the content frame is a
 * ComparatorFragment whose view is on screen and laid out. A picture of the window is taken only
 * when the pictures.dir property is set.
 */
package com.valvono.luzplus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valvono.luzplus.LuzPlusActivity;
import com.valvono.luzplus.LuzPlusTestRunner;
import com.valvono.luzplus.R;
import com.valvono.luzplus.TestSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The comparator screen as LuzPlusActivity shows it (extra "fragment" = "comparator"). */
@RunWith(LuzPlusTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ComparatorFragmentTest {
	@Test
	public void comparatorShowsItsLayout() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestSetup.runWorkInline(context);
		LuzPlusActivity activity = Robolectric.buildActivity(LuzPlusActivity.class,
				new Intent(context, LuzPlusActivity.class).putExtra("fragment", "comparator")).setup().visible().get();
		// Runs the tasks posted while the activity started, so they have all run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();

		AppFragment shown = (AppFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(shown instanceof ComparatorFragment);
		View content = shown.getView();
		assertEquals(View.VISIBLE, content.getVisibility());
		// A height above zero shows the view has been through layout and has not only been added
		// to the hierarchy.
		assertTrue(content.isShown() && content.getHeight() > 0);
		Frames.picture(activity, "comparator");
	}
}
