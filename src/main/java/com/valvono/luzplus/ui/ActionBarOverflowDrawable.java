/*
 * Draws a three-dot overflow icon in a square 24 dp across, and setRotation turns the two outer
 * dots around the middle one. The constructor fixes size, stroke and color from the display
 * density, then calls setRotation(0), which fills the center arrays and radius that draw reads.
 * Color, alpha and filter changes all go to the single Paint and trigger a redraw.
 */
package com.valvono.luzplus.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.Keep;

public class ActionBarOverflowDrawable extends Drawable {

    private final Paint paint;

    private final Rect bounds;

    /**
     * Index 0 is the middle dot; indices 1 and 2 are the outer dots, which setRotation keeps on
     * opposite sides of it.
     */
    private final float centersX[] = new float[3];

    private final float centersY[] = new float[3];

    private float radius;

    public ActionBarOverflowDrawable(Resources resources) {

        final float density = resources.getDisplayMetrics().density;

        paint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        paint.setColor(0xff000000);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // With FILL_AND_STROKE the stroke adds half its width to each circle, so at density 2 a 2
        // px radius is drawn 4 px wide in radius.
        paint.setStrokeWidth(2 * density);

        final int size = (int)(24 * density);
        bounds = new Rect(0, 0, size, size);

        setRotation(0);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(centersX[0], centersY[0], radius, paint);
        canvas.drawCircle(centersX[1], centersY[1], radius, paint);
        canvas.drawCircle(centersX[2], centersY[2], radius, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return bounds.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return bounds.width();
    }

    @Override
    public int getOpacity() {
        // Most pixels outside the dots stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Keep
    public void setRotation(float rotation) {
        // One twenty-fourth of the side, so the radius equals the density in pixels, e.g. 3 px for
        // a 72 px icon at density 3.
        this.radius = Math.min(getIntrinsicWidth(), getIntrinsicHeight())/24f;

        final float R = this.radius;

        // getIntrinsicWidth() / 2 is integer division before widening to float, so a 27 px icon
        // centers at 13, not 13.5.
        final float centerX = getIntrinsicWidth() / 2;

        final float centerY = getIntrinsicHeight() / 2;

        // Adds 180 degrees to the rotation, so dot 2 sits opposite dot 1: at rotation 0 it gives
        // 0.5, i.e. π/2, below the center; at 90 it gives 1, i.e. π, to the left.
        final float rotationRadians = 2f * ((rotation + 180f) % 360f)/360f - 0.5f;

        centersX[0] = centerX;
        centersY[0] = centerY;

        // Outer dots sit 6 radii from the center, leaving a gap of 4 radii between dot edges.
        final double R2 = 4 * R + R * 2;
        // At rotation 0 this is -0.5, i.e. -π/2, placing dot 1 above the center to form the
        // vertical overflow icon; at 90 it is 0, placing dot 1 to the right.
        final double radians = 2.0f * (rotation % 360.0f)/360.0f - 0.5f;

        centersX[1] = centerX + (float)(R2 * Math.cos(radians * Math.PI));
        centersY[1] = centerY + (float)(R2 * Math.sin(radians * Math.PI));

        centersX[2] = centerX + (float)(R2 * Math.cos(rotationRadians * Math.PI));
        centersY[2] = centerY + (float)(R2 * Math.sin(rotationRadians * Math.PI));

        invalidateSelf();
    }
}
