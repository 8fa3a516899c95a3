/*
 * Wraps a BarChartView that does the measuring and drawing, and forwards settings, sizes and draw
 * calls to it. setGraphData swaps in new data and, when asked, drives a progress value from 0 to 1
 * that the chart uses to grow the bars.
 */
package com.valvono.luzplus.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.valvono.luzplus.R;

/**
 * The view that layouts hold for the price graphs. It draws through a BarChartView with hour
 * labels and the current, tomorrow and forecast dividers.
 */
public class MarketDataGraphView extends View {

    private final BarChartView chart;

    private ValueAnimator animator;

    public MarketDataGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chart = new BarChartView(context);
        chart.enableLabels();
        chart.enableDividers();
    }

    /**
     * "bars" or "lines". Like the other settings it applies from the next setGraphData.
     */
    public void setMode(String mode) {
        chart.setStyleMode(mode);
    }

    /**
     * "zero" or "zoom".
     */
    public void setBase(String base) {
        chart.setScaleMode(base);
    }

    public void setShowForecast(boolean show) {
        chart.setShowComparison(show);
    }

    public void setShowHistoricalForecast(boolean show) {
        chart.setShowSecondaryFill(show);
    }

    public void setFillMode(boolean fill) {
        chart.setHighlightFill(fill);
    }

    public void setDrawHasNoDataMsg(boolean draw) {
        chart.setShowNoData(draw);
    }

    /**
     * Safe to call off the main thread when animate is false. With animate the bars grow from the
     * minimum to their full height.
     */
    public void setGraphData(BarChartView.ChartData data, boolean animate) {
        // Cancelling the running animation first stops an old animator from setting progress over
        // the new data.
        if (animator != null) {
            animator.cancel();
        }
        chart.setProgress(animate ? 0 : 1);
        chart.setData(data);
        if (animate) {
            animator = ValueAnimator.ofFloat(0, 1);
            // The system long animation time sets the length, so the grow-in lasts as long as
            // other long transitions.
            animator.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    chart.setProgress((Float) animation.getAnimatedValue());
                    // On every frame the chart recomputes with the new progress before the view
                    // redraws.
                    chart.refresh();
                    invalidate();
                }
            });
            animator.start();
        }
        // Using postInvalidate rather than invalidate lets a call from a background thread
        // schedule the redraw.
        postInvalidate();
    }

    public void reset() {
        // An empty ChartData with no animation clears the graph at once.
        setGraphData(new BarChartView.ChartData(), false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bottom keeps room for the hour labels and the divider markers, which sit 12dp
        // above the bottom edge.
        float labelSize = getResources().getDimension(R.dimen.graph_label_text_size);
        // At density 2 with 24px labels, 48px are kept at the bottom and 24px extra at the top, on
        // top of the view's own padding.
        float bottom = labelSize + 12 * getResources().getDisplayMetrics().density;
        chart.layout(w, h, new float[]{getPaddingLeft(), getPaddingTop() + labelSize,
                getPaddingRight(), getPaddingBottom() + bottom});
        chart.refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas);
    }
}
