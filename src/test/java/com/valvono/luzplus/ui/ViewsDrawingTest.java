/*
 * Renders the app's custom views and drawables into ARGB bitmaps under Robolectric's native
 * graphics mode and checks chosen pixels. draw measures the view with exact specs, lays it out at
 * the origin and draws it onto a fresh transparent bitmap, so any untouched pixel reads 0.
 * assertColor lets each channel differ by at most 3. Animations and transitions advance only when
 * the test idles the main looper, which runs the animators the views posted.
 */
package com.valvono.luzplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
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
        // EXACTLY specs force the requested size whatever the view would ask for; layout has to
        // follow measure before draw can place anything.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertColor(int expected, int actual) {
        // Takes the largest per-channel difference over red, green, blue and alpha; for example,
        // 0xFFFF0000 against 0xFFFC0201 differs by at most 3 and passes.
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
        // With two bars on a 200 px wide view, the left half holds the cheap bar and the right
        // half the dear one, so x = 50 and x = 150 sample each bar.
        data.values = new float[]{0.05f, 0.25f};
        data.target = 20;
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        data.timestamp = noon.getTimeInMillis();
        // Passing true asks for the growth transition, so the bars start at zero height.
        graph.setGraphData(data, true);
        // At progress 0 every bar is at the bottom; the transition grows the high bar to the top.
        assertEquals(0, draw(graph, 200, 120).getPixel(150, 20));
        // Idling one second of looper time lets the transition run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap bitmap = draw(graph, 200, 120);
        // The cheap hour is OPTIMAL, the dear one BAD (no reference price, band 20 %).
        assertColor(AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.OPTIMAL, true),
                bitmap.getPixel(50, 95));
        assertColor(AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.BAD, true),
                bitmap.getPixel(150, 20));
    }

    private static boolean drawsSomething(Bitmap bitmap) {
        // Scans every pixel for any non-zero value, which means anything at all was drawn on the
        // transparent bitmap.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) != 0) return true;
        return false;
    }

    @Test
    public void graphKeepsDrawingWhileNewDataIsBuiltAndShowsForecastWithoutPrices() throws Exception {
        MarketDataGraphView graph = new MarketDataGraphView(context, null);
        BarChartView.ChartData day = new BarChartView.ChartData();
        day.values = new float[24];
        for (int i = 0; i < 24; i++) day.values[i] = 0.1f + i / 100f;
        graph.setGraphData(day, false);
        draw(graph, 200, 120);
        // The history's list sets its graph's data from a worker thread, here while a draw is under way.
        BarChartView.ChartData hour = new BarChartView.ChartData();
        hour.values = new float[]{0.1f, 0.2f};
        hour.target = 20;
        // The worker swaps the data while the main thread is inside draw, and that draw must still
        // complete and leave a picture.
        Thread worker = new Thread(() -> graph.setGraphData(hour, false));
        Bitmap bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap) {
            @Override
            public void drawPath(Path path, Paint paint) {
                // Starts the worker only on the first drawPath call and waits at most one second,
                // so the swap happens mid-draw but a blocked worker cannot hang the test.
                if (worker.getState() == Thread.State.NEW) {
                    worker.start();
                    try {
                        worker.join(1000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                super.drawPath(path, paint);
            }
        });
        // Makes sure the worker has finished before the next draw checks that the new data took
        // effect.
        worker.join();
        assertTrue(drawsSomething(bitmap));
        // The new data is drawn next time: the dear hour fills the right half to the top.
        assertColor(AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.BAD, true),
                draw(graph, 200, 120).getPixel(150, 20));

        // Forecast only, no stored prices yet
        graph.setShowForecast(true);
        BarChartView.ChartData forecast = new BarChartView.ChartData();
        // Only secondaryValues is set and values is left unset, which is the case of a forecast
        // with no stored prices.
        forecast.secondaryValues = new float[]{0.1f, 0.2f, 0.15f};
        graph.setGraphData(forecast, false);
        assertTrue(drawsSomething(draw(graph, 200, 120)));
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
        // (50, 6) is 44 px from the centre, between radius 42 and 46, so it falls in the white
        // border.
        assertColor(Color.WHITE, bitmap.getPixel(50, 6));
        // (3, 3) is about 66 px from the centre, outside the border, so it stays transparent.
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
        // (54, 36) is off the vertical column of dots, so it is empty before the rotation.
        assertEquals(0, bitmap.getPixel(54, 36));

        // A zero-duration animator to 90 degrees, run by idling the looper, turns the dots a
        // quarter turn about the centre, so the column becomes a row through (18, 36), (36, 36)
        // and (54, 36).
        ObjectAnimator.ofFloat(dots, "rotation", 0, 90).setDuration(0).start();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the bitmap so that dots from the first draw cannot satisfy the checks after the
        // rotation.
        bitmap.eraseColor(0);
        dots.draw(new Canvas(bitmap));
        assertColor(Color.BLACK, bitmap.getPixel(54, 36));
        assertColor(Color.BLACK, bitmap.getPixel(18, 36));
        assertEquals(0, bitmap.getPixel(36, 18));
    }
}
