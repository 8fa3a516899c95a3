/*
 * Draws three stroked lines that blend linearly into an arrow as setOffset moves from 0 to 1.
 * Colour, alpha, colour filter and stroke width are all set on one shared paint. Every setter
 * invalidates the drawable so the host redraws it.
 */
package com.valvono.luzplus.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The home button icon in a 24dp square: three lines at offset 0 that turn into a back arrow at
 * offset 1, following the drawer as it opens.
 */
public class ColorSwatchDrawable extends Drawable {

    // Line ends in dp as {x1, y1, x2, y2} for each of the three lines, at offset 0 and at offset 1.
    private static final float[][] LINES = {{3, 6, 21, 6}, {3, 12, 21, 12}, {3, 18, 21, 18}};
    /**
     * Each ARROW row is the end position of the LINES row with the same index, so both tables must
     * keep the same shape.
     */
    private static final float[][] ARROW = {{4, 12, 12, 4}, {4, 12, 20, 12}, {4, 12, 12, 20}};

    private final Paint paint;

    private final Rect bounds;

    private final float density;

    private float offset;

    public ColorSwatchDrawable(Resources resources, boolean rounded) {

        density = resources.getDisplayMetrics().density;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(0xff000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(rounded ? Paint.Cap.ROUND : Paint.Cap.BUTT);

        paint.setStrokeWidth(2 * density);

        final int size = (int)(24 * density);
        // These bounds only report the intrinsic 24dp size; drawing uses the bounds the host sets,
        // starting at their top-left corner.
        bounds = new Rect(0, 0, size, size);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect area = getBounds();
        for (int i = 0; i < LINES.length; i++) {
            float[] p = new float[4];
            for (int j = 0; j < 4; j++) {
                // Each coordinate moves from its line value toward its arrow value; at offset 0.5
                // the top line runs from (3.5, 9) to (16.5, 5) dp before the density scaling.
                p[j] = (LINES[i][j] + (ARROW[i][j] - LINES[i][j]) * offset) * density;
            }
            canvas.drawLine(area.left + p[0], area.top + p[1], area.left + p[2], area.top + p[3], paint);
        }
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
        // The strokes leave most of the square transparent, so the drawable reports itself as
        // translucent.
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

    /**
     * 0 shows the three lines, 1 the arrow.
     */
    public void setOffset(float offset) {
        this.offset = offset;
        invalidateSelf();
    }

    /**
     * Width in dp.
     */
    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width * density);
        invalidateSelf();
    }
}
