/*
 * Checks that ForegroundLinearLayout paints its foreground on top of its children: a green
 * foreground over a red 40 by 40 child must leave the centre pixel green. Robolectric's native
 * graphics mode renders into a real bitmap, so the sampled pixel reflects actual drawing.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.valvono.luzplus.LuzPlusTestRunner;
import com.valvono.luzplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(LuzPlusTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForegroundLinearLayoutTest {

    @Test
    public void foregroundIsDrawnOverTheChild() {
        // The theme wrapper supplies the app theme that the layout's attributes resolve against,
        // and the attribute set supplies the foreground colour.
        ForegroundLinearLayout layout = new ForegroundLinearLayout(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_LuzPlus),
                Robolectric.buildAttributeSet()
                        .addAttribute(android.R.attr.foreground, "#ff00ff00")
                        .build());
        View child = new View(layout.getContext());
        child.setBackgroundColor(Color.RED);
        layout.addView(child, 40, 40);
        layout.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        // Measuring and laying out at exactly 40 pixels gives the layout, and so its foreground,
        // bounds that cover the sampled pixel.
        layout.layout(0, 0, 40, 40);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.GREEN, bitmap.getPixel(20, 20));
    }
}
