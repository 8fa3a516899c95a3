/*
 * Builds ClingActivity with a two-step script passed as the "cling_script" extra and steps through
 * the overlay. Its views are read by child position: 0 is the button and 1 is the title. The first
 * step must label the button next and the last step done, the highlighted rectangle must be drawn
 * differently from the rest, the title must move to the step's rectangle, and the final tap must
 * finish with RESULT_OK.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** The tutorial overlay steps through its script, highlighting each part, and ends with OK. */
@RunWith(LuzPlusTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {

	@Test
	public void stepsOneByOneAndEndsWithOk() {
		ArrayList<ClingActivity.ClingStep> script = new ArrayList<>();
		// The first rectangle spans 100..300 x 100..200, so the pixel (200, 150) checked below
		// lies inside it and (10, 10) lies outside.
		script.add(new ClingActivity.ClingStep("Tarifa", "Elige", new Rect(100, 100, 300, 200), false));
		script.add(new ClingActivity.ClingStep("Precio", "Mira", new Rect(50, 400, 250, 500), true));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClingActivity.class)
				.putParcelableArrayListExtra("cling_script", script);
		ClingActivity activity = Robolectric.buildActivity(ClingActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup cling = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Button next = (Button) cling.getChildAt(0);
		TextView title = (TextView) cling.getChildAt(1);
		assertEquals("Tarifa", title.getText().toString());
		assertEquals(activity.getString(R.string.next), next.getText().toString());
		// The step's part of the screen is drawn apart from the rest of the overlay
		Bitmap bitmap = Bitmap.createBitmap(cling.getWidth(), cling.getHeight(), Bitmap.Config.ARGB_8888);
		cling.draw(new Canvas(bitmap));
		// The two pixels must differ, one inside the step's rectangle and one outside it.
		assertNotEquals(bitmap.getPixel(10, 10), bitmap.getPixel(200, 150));

		next.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Precio", title.getText().toString());
		assertEquals(activity.getString(R.string.done), next.getText().toString());
		// The title's x of 50 equals the left edge of the second step's rectangle.
		assertEquals(50f, title.getX(), 0f);

		next.performClick();
		assertTrue(activity.isFinishing());
		// The result is read after the final tap, which also finishes the activity.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
