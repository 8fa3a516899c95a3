/*
 * Shows its drawable cropped to a circle, optionally inside a colored ring with a drop shadow. The
 * constructor reads the styled attributes for border on or off, width, color and shadow. onDraw
 * converts the drawable to a bitmap, center-crops it to a square the size of the view's shorter
 * side, then draws the ring circle followed by the image circle through a BitmapShader. viewSize,
 * set in onDraw, is also the size measurement falls back to when the parent sets no limit.
 */
package com.valvono.luzplus.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.valvono.luzplus.R;

/**
 * A circular ImageView, which clips it's child drawables into a circle.
 */
public class CircleImageView extends AppCompatImageView {

    /**
     * Given a new shader on every draw, since the cropped bitmap depends on the current view size.
     */
    private final Paint bitmapPaint = new Paint();
    /**
     * When the border attribute is false, borderWidth stays 0, so the ring circle has the same
     * radius as the image circle and the image covers it.
     */
    private final Paint borderPaint;

    private int borderWidth;
    private int viewSize;

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circleImageViewStyle);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bitmapPaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        // The border is on by default, the shadow off.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyleAttr, 0);

        try {
            if (attributes.getBoolean(R.styleable.CircleImageView_border, true)) {
                // 4 dp rounded to the nearest pixel, e.g. density 2.625 gives 10.5 + 0.5,
                // truncated to 11.
                int defBorderWidth = (int) (4 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                setBorderWidth(attributes.getDimensionPixelOffset(R.styleable.CircleImageView_border_width, defBorderWidth));
                setBorderColor(attributes.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
            }

            if (attributes.getBoolean(R.styleable.CircleImageView_shadow, false)) {
                addShadow();
            }
        } finally {
            // In finally so the TypedArray is returned to the pool even if reading an attribute
            // throws.
            attributes.recycle();
        }
    }

    /**
     * Set the width of the border around this view.
     *
     * @param borderWidth Desired width of the border
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        requestLayout();
        invalidate();
    }

    /**
     * Set the color of the border around this view.
     *
     * @param borderColor Desired color of the border
     */
    public void setBorderColor(int borderColor) {
        if (borderPaint != null) {
            borderPaint.setColor(borderColor);
        }
        invalidate();
    }

    /**
     * Add a shadow around the border of this view
     */
    public void addShadow() {
        // Shadow layers on shapes are drawn only with software rendering on older Android
        // versions, hence the software layer set on the view.
        setLayerType(LAYER_TYPE_SOFTWARE, borderPaint);
        borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // Converted and cropped on each draw, which is why the allocation lint warning is
        // suppressed.
        Bitmap bitmap = drawableToBitmap(getDrawable());

        if (bitmap != null) {
            // The shorter side wins so the circle fits; the square starts at the top-left corner,
            // so a wide view leaves its right part empty.
            viewSize = getWidth();

            if (getHeight() < viewSize) {
                viewSize = getHeight();
            }

            BitmapShader shader = new BitmapShader(
                    ThumbnailUtils.extractThumbnail(bitmap, viewSize, viewSize),
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP
            );

            bitmapPaint.setShader(shader);

            // For viewSize 100 and borderWidth 10: circleCenter is 40, both circles center at 50,
            // the ring's radius is 46 and the image's 36, leaving a 10 px ring 4 px in from the
            // edge.
            int circleCenter = (viewSize - (borderWidth * 2)) / 2;
            canvas.drawCircle(
                    circleCenter + borderWidth,
                    circleCenter + borderWidth,
                    ((viewSize - (borderWidth * 2)) / 2) + borderWidth - 4.0f, borderPaint
            );

            canvas.drawCircle(
                    circleCenter + borderWidth,
                    circleCenter + borderWidth,
                    ((viewSize - (borderWidth * 2)) / 2) - 4.0f,
                    bitmapPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // viewSize is 0 until the first onDraw, so an UNSPECIFIED spec measures 0 wide before
        // then.
        int result = viewSize;

        // EXACTLY and AT_MOST both take the full offered size, so under AT_MOST the view fills the
        // space it is allowed.
        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        }

        return result;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = viewSize;

        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        }

        // Two extra pixels are added to the height in every mode, even when the parent asked for
        // an exact size.
        return result + 2;
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable == null) {
            return null;
        }

        // A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new
        // bitmap at its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            return bitmapDrawable.getBitmap();
        }

        // Needs a positive intrinsic width and height, since createBitmap rejects values of zero
        // or less, such as the -1 that drawables without a fixed size report.
        bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

}
