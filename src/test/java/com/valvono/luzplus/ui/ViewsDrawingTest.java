package com.valvono.luzplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.LuzPlusTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

@RunWith(LuzPlusTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsDrawingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap draw(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertColor(int expected, int actual) {
        int diff = Math.max(Math.max(Math.abs(Color.red(expected) - Color.red(actual)),
                Math.abs(Color.green(expected) - Color.green(actual))),
                Math.max(Math.abs(Color.blue(expected) - Color.blue(actual)),
                        Math.abs(Color.alpha(expected) - Color.alpha(actual))));
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), diff <= 3);
    }

    @Test
    public void graphGrowsItsBarsInTheSchemeColours() {
        MarketDataGraphView graph = new MarketDataGraphView(context, null);
        BarChartView.ChartData data = new BarChartView.ChartData();
        data.values = new float[]{0.05f, 0.25f};
        data.target = 20;
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        data.timestamp = noon.getTimeInMillis();
        graph.setGraphData(data, true);
        // At progress 0 every bar is at the bottom; the transition grows the high bar to the top.
        assertEquals(0, draw(graph, 200, 120).getPixel(150, 20));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap bitmap = draw(graph, 200, 120);
        // The cheap hour is OPTIMAL, the dear one BAD (no reference price, band 20 %).
        assertColor(AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.OPTIMAL, true),
                bitmap.getPixel(50, 95));
        assertColor(AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.BAD, true),
                bitmap.getPixel(150, 20));
    }

    @Test
    public void circleImageViewDrawsRoundImageWithBorder() {
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        CircleImageView view = new CircleImageView(context, null);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), red));
        Bitmap bitmap = draw(view, 100, 100);
        // Density 1: border 4 px, image radius 42, border radius 46 around (50, 50).
        assertColor(Color.RED, bitmap.getPixel(50, 50));
        assertColor(Color.WHITE, bitmap.getPixel(50, 6));
        assertEquals(0, bitmap.getPixel(3, 3));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void overflowDotsTurnWithTheRotationAnimator() {
        ActionBarOverflowDrawable dots = new ActionBarOverflowDrawable(context.getResources());
        Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bitmap));
        // 72 px square, radius 3: the dots stand at (36, 18), (36, 36) and (36, 54).
        assertColor(Color.BLACK, bitmap.getPixel(36, 18));
        assertColor(Color.BLACK, bitmap.getPixel(36, 54));
        assertEquals(0, bitmap.getPixel(54, 36));

        ObjectAnimator.ofFloat(dots, "rotation", 0, 90).setDuration(0).start();
        shadowOf(Looper.getMainLooper()).idle();
        bitmap.eraseColor(0);
        dots.draw(new Canvas(bitmap));
        assertColor(Color.BLACK, bitmap.getPixel(54, 36));
        assertColor(Color.BLACK, bitmap.getPixel(18, 36));
        assertEquals(0, bitmap.getPixel(36, 18));
    }
}
