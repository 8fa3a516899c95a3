/*
 * Computes and paints a chart of hourly price values onto a Canvas supplied by a host, either as
 * flat-topped bars or as sloped lines, with an optional comparison series, hour labels, dividers
 * for the current hour, tomorrow and the forecast, and a no-data message. The host sets flags,
 * calls layout with the size and padding, and then calls setData or refresh. buildPaths turns the
 * ChartData into pixel coordinates, Paths and Paint choices for the current plot area, and
 * publishes them together under the lock. draw reads only those cached arrays, under the same
 * lock, plus a few flags read live. Because draw never recomputes geometry, changes to layout,
 * progress, scale, style, labels or dividers show only after the next buildPaths call.
 */
package com.valvono.luzplus.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.PriceMath;
import com.valvono.luzplus.R;

import java.util.Calendar;

/**
 * Draws a graph with the specified data and dimensions.
 */
public class BarChartView {

    /**
     * Input for one chart: values is the primary series and secondaryValues the comparison series,
     * one entry per hour starting at the hour of timestamp; buildPaths reads the fields in place
     * and keeps the instance for draw.
     */
    public static class ChartData {
        public float[] values;
        public float[] secondaryValues;
        /**
         * Passed unchanged, with lowerBound and target, to PriceMath to pick each bar's colour.
         */
        public boolean percentage;
        public float lowerBound;
        public float target;
        /**
         * Start time in milliseconds; index i stands for this time plus i hours, which gives the
         * hour labels and the calendar day used for colour ranges.
         */
        public long timestamp;
        /**
         * -1 means none; otherwise the index of the bar that gets the current highlight and
         * divider.
         */
        public int currentIndex;
        /**
         * -1 means none; otherwise bars at and after this index get the dark overlay when tomorrow
         * highlighting is on.
         */
        public int tomorrowIndex;

        public ChartData() {
            values = new float[0];
            secondaryValues = new float[0];
            percentage = false;
            lowerBound = 0;
            target = 0;
            timestamp = System.currentTimeMillis();
            // Both indexes start at -1, so a default instance marks no bar.
            currentIndex = -1;
            tomorrowIndex = -1;
        }
    }

    /**
     * Use only with synchronized (lock) block.
     */
    private final Object lock = new Object();

    private final Context context;
    /**
     * Last data given to buildPaths; swapped under the lock together with the cached arrays, so
     * draw always sees data and geometry from the same build.
     */
    private ChartData data;
    /**
     * True when any primary value, or any comparison value while comparison is shown, is above
     * zero; when false and showNoData is set, draw shows the no-data message.
     */
    private boolean hasData;
    /**
     * Fraction in [0, 1] of the price range that bars may reach; 1 draws full heights.
     */
    private float progress;

    /**
     * Appended to each hour number in the bottom labels.
     */
    private final String hourFormat;
    private final String noDataMessage;

    // builder flags
    private int styleMode;
    private boolean labelsEnabled;
    private boolean dividersEnabled;
    private boolean currentHighlighted;
    private boolean tomorrowHighlighted;
    private boolean highlightFill;
    private boolean showNoData;
    private boolean showComparison;
    private boolean showSecondaryFill;
    /**
     * 0 for "zero", which scales from 0, and 1 for "zoom", which scales from the lowest value; it
     * starts at 0 because the constructor never sets it.
     */
    private int scaleMode;

    /**
     * Pixels per dp, used to size strokes and the divider offset.
     */
    private final float density;

    // color palette
    private final Paint badStrokePaint;
    private final Paint optimalStrokePaint;
    private final Paint goodStrokePaint;
    private final Paint comparisonStrokePaint;

    private final Paint badFillPaint;
    private final Paint optimalFillPaint;
    private final Paint goodFillPaint;

    // paints
    private final Paint currentDividerPaint;
    private final Paint tomorrowDividerPaint;
    private final Paint forecastDividerPaint;

    private final Paint highlightStrokePaint;
    private final Paint highlightFillPaint;

    private final Paint overlayStrokePaint;
    private final Paint overlayFillPaint;

    private final Paint currentLabelPaint;
    private final Paint tomorrowLabelPaint;
    private final Paint forecastLabelPaint;
    private final Paint noDataPaint;

    /**
     * Measured once, so layout can centre the message without measuring again.
     */
    private final float noDataTextWidth;

    // paths
    private float[] barCoords; // cached arrays, paths and paints
    /**
     * Each coords array holds four floats per point: x and y of the left end, then x and y of the
     * right end of its top segment, for size + 1 points.
     */
    private float[] secondaryBarCoords;
    private Paint[] barPaints;
    private Paint[] secondaryBarPaints;
    private Path[] barPaths;
    private Paint[] barFillPaints;
    private String[] labels;
    private Path currentPath;
    private String currentDividerText;
    private float currentLabelX;
    private Path tomorrowPath;
    private String tomorrowDividerText;
    private float tomorrowLabelX;
    private Path forecastPath;
    private String forecastDividerText;
    private float forecastLabelX;

    // bounds
    private RectF bounds;
    /**
     * Area inside the padding where bars go; bounds is the whole drawing area, and the strip
     * between plotArea.bottom and bounds.bottom holds the hour labels and the divider triangles.
     */
    private RectF plotArea;

    // no data text position
    private float noDataX;
    /**
     * Left x and baseline y of the no-data text, centred in bounds by layout.
     */
    private float noDataY;

    /**
     * Builds every paint once, then runs buildPaths on empty data, so that all cached arrays exist
     * before the first draw; plotArea is still empty at this point, so real geometry needs layout
     * followed by setData or refresh.
     */
    public BarChartView(Context context) {
        this.context = context;
        data = new ChartData();
        progress = 1;

        hourFormat = context.getString(R.string.hour_format);
        noDataMessage = context.getString(R.string.msg_no_data);

        setStyleMode("bars");
        labelsEnabled = false;
        dividersEnabled = false;
        currentHighlighted = false;
        tomorrowHighlighted = false;
        highlightFill = true;

        // One dp converted to pixels for the current display.
        density = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context
                        .getResources().getDisplayMetrics());

        float labelTextSize = context.getResources().getDimension(
                R.dimen.graph_label_text_size);
        float noDataLabelTextSize = context.getResources().getDimension(
                R.dimen.graph_no_data_label_text_size);

        /*
         * Assign paints to attributes.
         */
        badStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badStrokePaint.setStyle(Paint.Style.STROKE);
        badStrokePaint.setStrokeWidth(density);

        // Copies keep the anti-alias flag, the stroke style and the 1dp width; their colours are
        // set by updateColors on each build.
        optimalStrokePaint = new Paint(badStrokePaint);
        goodStrokePaint = new Paint(badStrokePaint);

        comparisonStrokePaint = new Paint(badStrokePaint);
        comparisonStrokePaint.setColor(ContextCompat.getColor(context, R.color.blue_translucent));

        badFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badFillPaint.setStyle(Paint.Style.FILL);

        optimalFillPaint = new Paint(badFillPaint);
        goodFillPaint = new Paint(badFillPaint);

        currentDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentDividerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        currentDividerPaint.setStrokeWidth(density * 2);
        // Copied before the colours are set below, so all three divider paints share the 2dp
        // fill-and-stroke and each then gets its own colour.
        tomorrowDividerPaint = new Paint(currentDividerPaint);
        forecastDividerPaint = new Paint(currentDividerPaint);

        currentDividerPaint.setColor(ContextCompat.getColor(context, R.color.blue_translucent));
        tomorrowDividerPaint.setColor(ContextCompat.getColor(context, R.color.gray_translucent));
        forecastDividerPaint.setColor(ContextCompat.getColor(context, R.color.gray_translucent));

        // highlight for current hour
        highlightStrokePaint = new Paint(badStrokePaint);
        highlightStrokePaint.setColor(ContextCompat.getColor(context, R.color.white));
        highlightFillPaint = new Paint(badFillPaint);
        highlightFillPaint.setColor(ContextCompat.getColor(context, R.color.white_translucent));

        overlayStrokePaint = new Paint(badStrokePaint);
        overlayStrokePaint.setColor(ContextCompat.getColor(context, R.color.black_overlay));
        overlayFillPaint = new Paint(badFillPaint);
        overlayFillPaint.setColor(ContextCompat.getColor(context, R.color.black_overlay));

        Typeface font = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        currentLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentLabelPaint.setTypeface(font);
        currentLabelPaint.setTextSize(labelTextSize);

        // Copied before the colour and size changes below, so each label paint keeps the bold
        // condensed font, and noDataPaint then gets its own text size.
        tomorrowLabelPaint = new Paint(currentLabelPaint);
        forecastLabelPaint = new Paint(currentLabelPaint);
        noDataPaint = new Paint(currentLabelPaint);

        currentLabelPaint.setColor(ContextCompat.getColor(context, R.color.blue_translucent));
        tomorrowLabelPaint.setColor(ContextCompat.getColor(context, R.color.gray_translucent));
        forecastLabelPaint.setColor(ContextCompat.getColor(context, R.color.gray_translucent));
        noDataPaint.setColor(ContextCompat.getColor(context, R.color.gray_translucent));
        noDataPaint.setTextSize(noDataLabelTextSize);

        // Must follow setTextSize on noDataPaint; measuring earlier would use the label size.
        noDataTextWidth = noDataPaint.measureText(noDataMessage);

        bounds = new RectF();
        plotArea = new RectF();

        buildPaths(data);
    }

    // getters and setters

    public void setStyleMode(String styleMode) {
        // Any string other than "bars" selects the sloped line style (1).
        if (styleMode.equals("bars")) {
            this.styleMode = 0;
        } else {
            this.styleMode = 1;
        }
    }

    public String getScaleMode() {
        if (scaleMode == 0) {
            return "zero";
        } else {
            return "zoom";
        }
    }

    /**
     * Only "zero" pins the scale to 0; any other string zooms to the lowest value. The new mode
     * takes effect at the next buildPaths.
     */
    public void setScaleMode(String mode) {
        if (mode.equals("zero")) {
            scaleMode = 0;
        } else {
            scaleMode = 1;
        }
    }

    /**
     * buildPaths reads this to include secondaryValues, and draw reads it live to skip fills for
     * forecast bars, so the cached arrays match a changed value only after refresh.
     */
    public void setShowComparison(boolean show) {
        showComparison = show;
    }

    /**
     * Controls whether buildPaths computes coordinates for the comparison line; draw also checks
     * it before drawing them.
     */
    public void setShowSecondaryFill(boolean show) {
        showSecondaryFill = show;
    }

    /**
     * Read live by draw for both the current highlight and the tomorrow overlay.
     */
    public void setHighlightFill(boolean highlight) {
        highlightFill = highlight;
    }

    /**
     * Labels are computed only in buildPaths, so enabling them shows nothing until the next build;
     * until then every label entry is null.
     */
    void enableLabels() {
        labelsEnabled = true;
    }

    /**
     * Divider paths are computed only in buildPaths, so they appear after the next build.
     */
    void enableDividers() {
        dividersEnabled = true;
    }

    /**
     * Read live by draw; the bar is chosen by data.currentIndex.
     */
    public void enableCurrentHighlight() {
        currentHighlighted = true;
    }

    public void enableTomorrowHighlight() {
        tomorrowHighlighted = true;
    }

    /**
     * The message is drawn only when this is set and the last build found no positive value.
     */
    void setShowNoData(boolean show) {
        showNoData = show;
    }

    /**
     * Clamps to [0, 1]: 1.4 becomes 1 and -0.2 becomes 0. The value is only stored here, so
     * heights change at the next buildPaths, which an animation has to call for each frame.
     */
    void setProgress(float progress) {
        if (progress > 1)
            this.progress = 1;
        else if (progress < 0)
            this.progress = 0;
        else
            this.progress = progress;
    }

    /**
     * Called to build paths again, using the same data.
     */
    public void refresh() {
        // Reuses the last data so that a new layout, progress, colour scheme or flag turns into
        // new geometry.
        buildPaths(data);
    }

    public void setData(ChartData data) {
        // The data itself is stored only at the end of buildPaths, under the lock, along with the
        // arrays built from it.
        buildPaths(data);
    }

    /**
     * Scans for changes in color themes and updates the colors accordingly.
     */
    private void updateColors() {
        // Colours are reread from AppPreferences on every build, so a scheme change shows after
        // the next refresh; stroke paints take the false variant and fill paints the true variant
        // of each scheme colour.
        optimalStrokePaint.setColor(AppPreferences.getSchemeColor(context,
                AppPreferences.ColorScheme.OPTIMAL, false));
        optimalFillPaint.setColor(AppPreferences.getSchemeColor(context,
                AppPreferences.ColorScheme.OPTIMAL, true));
        goodStrokePaint.setColor(AppPreferences.getSchemeColor(context,
                AppPreferences.ColorScheme.GOOD, false));
        goodFillPaint.setColor(AppPreferences.getSchemeColor(context,
                AppPreferences.ColorScheme.GOOD, true));
        badStrokePaint
                .setColor(AppPreferences.getSchemeColor(context,
                        AppPreferences.ColorScheme.BAD, false));
        badFillPaint.setColor(AppPreferences.getSchemeColor(context,
                AppPreferences.ColorScheme.BAD, true));
    }

    /**
     * Creates paths for the graph, based on data. Must be called to draw
     * anything.
     */
    private void buildPaths(ChartData data) {
        // Everything below is computed into local new* variables and published in one locked block
        // at the end, so draw never sees arrays from different builds or of mismatched lengths.
        updateColors();

        boolean showData = false;
        // Any value above zero counts as data; all-zero or empty input leaves showData false.
        for (float d : data.values) {
            if (d > 0) {
                showData = true;
                break;
            }
        }

        // Comparison values count only when comparison is shown and no primary value is positive.
        if (showComparison && !showData) {
            for (float d : data.secondaryValues) {
                if (d > 0) {
                    showData = true;
                    break;
                }
            }
        }

        // number of bars
        int size = data.values.length;
        // Comparison needs both the flag and at least one comparison value. size then covers the
        // longer series: 24 primary and 48 comparison values give 48 bars, of which the last 24
        // are forecast.
        boolean isComparing = showComparison & data.secondaryValues.length > 0;

        if (isComparing)
            size = Math.max(data.values.length, data.secondaryValues.length);

        // With size 0 these empty arrays and null paths are published, and draw then plots
        // nothing.
        float[] newBarCoords = new float[0];
        Paint[] newBarPaints = new Paint[0];
        Paint[] newBarFillPaints = new Paint[0];
        float[] newSecondaryBarCoords = new float[0];
        Paint[] newSecondaryBarPaints = new Paint[0];
        Path[] newBarPaths = new Path[0];
        String[] newLabels = new String[0];
        Path newCurrentDividerPath = null;
        Path newTomorrowDividerPath = null;
        Path newForecastDividerPath = null;
        float newCurrentLabelX = 0;
        float newTomorrowLabelX = 0;
        float newForecastLabelX = 0;

        if (size > 0) {
            // max and min of the first and the second day. With no primary values the comparison
            // values, which are then present, give the first value.
            float first = data.values.length > 0 ? data.values[0] : data.secondaryValues[0];
            float max = first;
            float min = first;
            // While comparing, both series' first values seed the range.
            if (isComparing) {
                max = Math.max(first, data.secondaryValues[0]);
                min = Math.min(first, data.secondaryValues[0]);
            }
            // Index 0 holds the range of the hours on the timestamp's calendar day, and index 1
            // the range of all later hours; both start from the first hour's values, so that hour
            // is part of both ranges.
            float[] maxes = {max, max};
            float[] mins = {min, min};

            // find max and min
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(data.timestamp);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            for (int i = 0; i < size; i++) {
                // -1 marks a series with no value at this index; because i < size, at least one of
                // p and s is present.
                float p = -1;
                float s = -1;

                if (i < data.values.length)
                    p = data.values[i];

                if (isComparing && i < data.secondaryValues.length)
                    s = data.secondaryValues[i];

                // In "zero" scale min ends at 0 whatever the prices are, and in "zoom" it is the
                // lowest present value. For values 2, 5, 3, zero gives min 0, max 5 and gap 5,
                // while zoom gives min 2 and gap 3.
                max = Math.max(Math.max(p, s), max);
                if (p == -1)
                    min = scaleMode == 0 ? 0 : Math.min(s, min);
                else if (s == -1)
                    min = scaleMode == 0 ? 0 : Math.min(p, min);
                else
                    min = scaleMode == 0 ? 0 : Math.min(Math.min(p, s), min);

                // The per-day ranges always use real minimums, whatever the scale mode.
                int m = day == cal.get(Calendar.DAY_OF_MONTH) ? 0 : 1;
                maxes[m] = Math.max(Math.max(p, s), maxes[m]);
                if (p == -1)
                    mins[m] = Math.min(s, mins[m]);
                else if (s == -1)
                    mins[m] = Math.min(p, mins[m]);
                else
                    mins[m] = Math.min(Math.min(p, s), mins[m]);

                // Each index is one hour later than the previous one.
                cal.add(Calendar.HOUR_OF_DAY, 1);
            }

            float gap = max - min;
            // Equal prices leave no range: every bar then sits at the bottom instead of at a NaN
            // height.
            if (gap == 0)
                gap = 1;
            // Highest price bars may reach at the current progress: with min 0, max 10 and
            // progress 0.5 the limit is 5, and every higher price is drawn at 5.
            float limit = min + progress * gap;

            // create path
            newBarCoords = new float[(size * 4) + 4];
            newBarPaints = new Paint[size + 1];
            if (isComparing && showSecondaryFill) {
                newSecondaryBarCoords = new float[(size * 4) + 4];
                newSecondaryBarPaints = new Paint[size + 1];
            }
            newBarPaths = new Path[size + 1];
            newBarFillPaints = new Paint[size + 1];
            newLabels = new String[size + 1];
            float x;

            // Uses the plotArea set by layout; before layout it is empty and every coordinate here
            // comes out as 0.
            float w = plotArea.width();

            float h = plotArea.height();
            // For example, 240 px over 24 bars gives 10 px per bar.
            float barWidth = w / size;

            /**************************************
             * Compute bar paths
             **************************************/
            int point = 0;
            float pointPrice;
            float pointNextPrice;
            float pointSecondaryPrice;
            float pointSecondaryNextPrice;

            // Fresh calendar from the timestamp, because the range pass above moved the first one
            // forward.
            cal = Calendar.getInstance();
            cal.setTimeInMillis(data.timestamp);
            for (int i = 0; i <= size; i++) {
                // Points past the primary series, while comparing, take their prices from
                // secondaryValues and are drawn as sloped forecast lines.
                boolean forecasting = isComparing && i >= data.values.length;
                try {
                    // At the end of a series the last value is repeated. An index the series does
                    // not reach, such as index size when secondaryValues is shorter than values,
                    // falls into the catch and gives 0.
                    if (forecasting) {
                        if (i == data.secondaryValues.length) // end of
                            // line for tomorrow
                            // forecast
                            pointPrice = data.secondaryValues[i - 1];
                        else
                            pointPrice = data.secondaryValues[i];
                    } else {
                        if (i == data.values.length) // end of line for today
                            // or forecast
                            pointPrice = data.values[i - 1];
                        else
                            pointPrice = data.values[i];
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    pointPrice = 0;
                }

                // Only sloped segments need the next price; a flat bar keeps 0 here because its
                // right end reuses its own height. From index size - 1 on, the segment stays level
                // at the current price, and while comparing the next value switches to
                // secondaryValues once i + 1 passes the primary series.
                if (forecasting || styleMode == 1) {
                    if (i >= size - 1)
                        pointNextPrice = pointPrice;
                    else if (isComparing)
                        if ((i + 1) >= data.values.length)
                            pointNextPrice = data.secondaryValues[i + 1];
                        else
                            pointNextPrice = data.values[i + 1];
                    else
                        pointNextPrice = data.values[i + 1];
                } else
                    pointNextPrice = 0;

                // The comparison line is built only under primary bars; under forecast bars its
                // prices stay 0 and draw skips it.
                if (isComparing && showSecondaryFill && i < data.values.length) {
                    try {
                        // Past the end of the secondary values, the line holds the last one.
                        if (i >= data.secondaryValues.length)
                            pointSecondaryPrice = data.secondaryValues[data.secondaryValues.length - 1];
                        else
                            pointSecondaryPrice = data.secondaryValues[i];

                        try {
                            if (i + 1 >= data.secondaryValues.length) // end of data for tomorrow forecast
                                pointSecondaryNextPrice = data.secondaryValues[data.secondaryValues.length - 1];
                            else
                                pointSecondaryNextPrice = data.secondaryValues[i + 1];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            pointSecondaryNextPrice = 0;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        pointSecondaryPrice = 0;
                        pointSecondaryNextPrice = 0;
                    }
                } else {
                    pointSecondaryPrice = 0;
                    pointSecondaryNextPrice = 0;
                }

                // limit at threshold based on progress
                float clampedPrice = pointPrice > limit ? limit : pointPrice;
                pointNextPrice = pointNextPrice > limit ? limit : pointNextPrice;

                if (isComparing && showSecondaryFill) {
                    pointSecondaryPrice = pointSecondaryPrice > limit ? limit : pointSecondaryPrice;
                    pointSecondaryNextPrice = pointSecondaryNextPrice > limit ? limit : pointSecondaryNextPrice;
                }

                float plotPointX;
                float plotPointY;
                float plotPointNextX;
                float plotPointNextY;

                // Flat bars draw a level top across their slot; forecast points and the line style
                // slope to the next price at the next slot's left edge.
                if (!forecasting && styleMode == 0) { // flat top for bars
                    plotPointX = plotArea.left + (i * barWidth);
                    plotPointNextX = plotArea.left + ((i + 1) * barWidth);
                    // Height is the distance from min as a share of gap times h, measured up from
                    // plotArea.bottom: with bottom 220, h 200, min 0, gap 10 and price 5, y is 220
                    // - 100 = 120. Math.abs makes a price below min, such as a 0 filler in zoom
                    // scale, rise by its distance instead of dropping below the plot.
                    plotPointY = (plotArea.bottom - (((Math.abs(clampedPrice - min) * 100) / gap)
                            * h / 100));
                    plotPointNextY = plotPointY;
                } else {
                    plotPointX = plotArea.left + (i * barWidth);
                    plotPointNextX = plotArea.left + ((i + 1) * barWidth);
                    plotPointY = (plotArea.bottom - (((Math.abs(clampedPrice - min) * 100) / gap)
                            * h / 100));
                    plotPointNextY = (plotArea.bottom - (((Math.abs(pointNextPrice - min) * 100)
                            / gap) * h / 100));
                }

                float plotSecondaryPointX = 0;
                float plotSecondaryPointY = 0;
                float plotSecondaryPointNextX = 0;
                float plotSecondaryPointNextY = 0;

                if (isComparing && showSecondaryFill) {
                    plotSecondaryPointX = plotArea.left + (i * barWidth);
                    plotSecondaryPointNextX = plotArea.left + ((i + 1) * barWidth);
                    plotSecondaryPointY = (plotArea.bottom - (((Math.abs(pointSecondaryPrice - min) * 100) / gap)
                            * h / 100));
                    plotSecondaryPointNextY = (plotArea.bottom - (((Math.abs(pointSecondaryNextPrice - min) * 100)
                            / gap) * h / 100));
                }

                newBarCoords[point] = plotPointX;
                newBarCoords[point + 1] = plotPointY;
                newBarCoords[point + 2] = plotPointNextX;
                newBarCoords[point + 3] = plotPointNextY;

                // create fill path
                newBarPaths[i] = new Path();
                newBarPaths[i].moveTo(plotPointX, plotPointY);
                newBarPaths[i].lineTo(plotPointNextX, plotPointNextY);
                newBarPaths[i].lineTo(plotPointNextX, plotArea.bottom);
                newBarPaths[i].lineTo(plotPointX, plotArea.bottom);
                newBarPaths[i].close();

                if (isComparing && showSecondaryFill) {
                    newSecondaryBarCoords[point] = plotSecondaryPointX;
                    newSecondaryBarCoords[point + 1] = plotSecondaryPointY;
                    newSecondaryBarCoords[point + 2] = plotSecondaryPointNextX;
                    newSecondaryBarCoords[point + 3] = plotSecondaryPointNextY;
                }

                // Colour uses the range of the bar's own day, passing that day's max and min to
                // PriceMath rather than the whole chart's.
                int m = day == cal.get(Calendar.DAY_OF_MONTH) ? 0 : 1;
                float normalizedPrice = PriceMath.computeDeviation(pointPrice, maxes[m], mins[m],
                        data.percentage, data.lowerBound);
                // isPriceGood is tested first; otherwise a positive deviation picks the bad
                // paints, and zero or below picks the optimal ones.
                if (PriceMath.isPriceGood(data.percentage, normalizedPrice,
                        data.target)) {
                    newBarPaints[i] = goodStrokePaint;
                    newBarFillPaints[i] = goodFillPaint;
                } else if (normalizedPrice > 0) {
                    newBarPaints[i] = badStrokePaint;
                    newBarFillPaints[i] = badFillPaint;
                } else { // optimal
                    newBarPaints[i] = optimalStrokePaint;
                    newBarFillPaints[i] = optimalFillPaint;
                }

                if (isComparing && showSecondaryFill)
                    newSecondaryBarPaints[i] = comparisonStrokePaint;

                // determine x for center and format for label
                if (dividersEnabled) {
                    if (i == data.currentIndex) {
                        float strokeWidth = currentDividerPaint.getStrokeWidth();
                        x = (barWidth / 2) + plotPointX;
                        newCurrentDividerPath = createDividerPath(x, strokeWidth * 4);
                        currentDividerText = context.getString(R.string.graph_current_divider);
                        // position label
                        newCurrentLabelX = labelX(x, currentDividerText, currentDividerPaint,
                                currentLabelPaint, i > (size * 0.75));
                    }

                    if (i == data.tomorrowIndex) {
                        float strokeWidth = tomorrowDividerPaint.getStrokeWidth();
                        x = (barWidth / 2) + plotPointX;
                        newTomorrowDividerPath = createDividerPath(x, strokeWidth * 4);
                        tomorrowDividerText = context.getString(R.string.graph_tomorrow_divider);
                        newTomorrowLabelX = labelX(x, tomorrowDividerText, tomorrowDividerPaint,
                                tomorrowLabelPaint, i > (size * 0.75));
                    }

                    // The forecast divider marks the first bar taken from secondaryValues.
                    if (isComparing && i == data.values.length) {
                        float strokeWidth = forecastDividerPaint.getStrokeWidth();
                        x = (barWidth / 2) + plotPointX;
                        newForecastDividerPath = createDividerPath(x, strokeWidth * 4);
                        forecastDividerText = context.getString(R.string.graph_forecast_divider);
                        newForecastLabelX = labelX(x, forecastDividerText, forecastDividerPaint,
                                forecastLabelPaint, i > (size * 0.75));
                    }
                }

                // setup labels for hours if enabled
                if (labelsEnabled) {
                    // Labels come every 4 hours up to 25 bars, every 8 up to 49 and every 12
                    // beyond; newLabels.length - 2 equals size - 1, so the last drawn bar is
                    // labelled too. For example, 24 bars get labels at 0, 4, 8, 12, 16, 20 and 23,
                    // each showing the hour of day of that bar.
                    newLabels[i] = null;
                    int d = 4;
                    if (size > 49)
                        d = 12;
                    else if (size > 25)
                        d = 8;

                    if (i % d == 0 || i == newLabels.length - 2) // also label the last bar
                        newLabels[i] = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
                }

                // increment the hour
                cal.add(Calendar.HOUR_OF_DAY, 1);
                point += 4;
            }
        }

        // The divider texts are written directly during the loop; only the arrays, paths and label
        // positions are swapped here.
        synchronized (lock) {
            this.data = data;
            hasData = showData;
            barCoords = newBarCoords;
            secondaryBarCoords = newSecondaryBarCoords;
            barPaints = newBarPaints;
            secondaryBarPaints = newSecondaryBarPaints;
            currentPath = newCurrentDividerPath;
            currentLabelX = newCurrentLabelX;
            tomorrowPath = newTomorrowDividerPath;
            tomorrowLabelX = newTomorrowLabelX;
            forecastPath = newForecastDividerPath;
            forecastLabelX = newForecastLabelX;
            barPaths = newBarPaths;
            labels = newLabels;
            barFillPaints = newBarFillPaints;
        }
    }

    /**
     * Creates a divider path.
     *
     * @param x     The x coordinate for the divider.
     * @param baseW The base width of the indicator triangle.
     */
    private Path createDividerPath(float x, float baseW) {
        // Draws a vertical line from the top of bounds down to an apex, then a triangle from the
        // apex to a base set 12dp above bounds.bottom. With density 1, bounds.bottom 300 and
        // plotArea.bottom 270, this gives offset 12, h 36, an apex at y 234 and a base at y 288,
        // so the triangle reaches into the strip below the plot.
        Path result;
        float offset = density * 12;
        float h = (bounds.bottom - plotArea.bottom - offset) * 2;
        result = new Path();
        result.moveTo(x, bounds.top);
        result.lineTo(x, plotArea.bottom - h);
        result.lineTo(x + (baseW / 2), bounds.bottom - offset);
        result.lineTo(x - (baseW / 2), bounds.bottom - offset);
        result.lineTo(x, plotArea.bottom - h);
        result.close();
        return result;
    }

    /**
     * Determines the left coordinate of the label to the right or left of the x
     * coordinate.
     *
     * @param x       The x coordinate for the divider.
     * @param text    The contents of the label.
     * @param paint   The divider's paint, whose stroke width spaces the label.
     * @param labelPaint The paint the label is drawn with, which measures it.
     * @param inverse Flag to position label to the left of the x coordinate.
     */
    private float labelX(float x, String text, Paint paint, Paint labelPaint, boolean inverse) {
        // The label is kept two stroke widths from the divider: with x 100, a 2 px stroke and 30
        // px of text, it starts at 104, or at 66 when inverse is set.
        float s = paint.getStrokeWidth();
        float tw = labelPaint.measureText(text);
        float labelX;
        if (inverse) { // anchor on right
            labelX = x - tw - (s * 2);
        } else { // anchor on left
            labelX = x + (s * 2);
        }
        return labelX;
    }

    /**
     * Draws only from the cached arrays; if layout or data changed since the last buildPaths, the
     * old geometry is drawn.
     */
    public void draw(Canvas canvas) {
        // The arrays are read under the lock, so a build on another thread cannot swap them
        // halfway through a draw.
        synchronized (lock) {
            int totalPoints = barCoords.length;

            // When no data has been built, the arrays are empty, and only the no-data message can
            // be drawn.
            if (totalPoints > 0 && barPaths.length >= 0 && barFillPaints.length > 0) {
                // draw components
                int point = 0;
                // bar indexes the per-bar arrays and point indexes its four coordinates; the loop
                // stops at totalPoints - 4, so the extra point at index size is never drawn.
                int bar = 0;

                // loop to total points minus 1 and step by 4 (each data point)
                while (point < totalPoints - 4) {

                    boolean alreadyDrawn = false;

                    // Forecast bars, those past the primary series, get no fill, no tomorrow
                    // overlay and no comparison line; only their stroke or the current highlight
                    // is drawn.
                    if (showComparison && bar >= data.values.length) {
                        alreadyDrawn = true; // don't overlay fills
                    }

                    // fill only bars that are not part of the forecast
                    if (!alreadyDrawn) {
                        canvas.drawPath(barPaths[bar], barFillPaints[bar]);
                    }

                    // draw highlight for current bar
                    if (currentHighlighted && (data.currentIndex != -1 && data.currentIndex == bar)) {
                        if (highlightFill)
                            canvas.drawPath(barPaths[bar], highlightFillPaint);

                        // draw the highlighted stroke
                        canvas.drawLine(barCoords[point], barCoords[point + 1],
                                barCoords[point + 2], barCoords[point + 3],
                                highlightStrokePaint);
                    } else if (!alreadyDrawn && tomorrowHighlighted && (data.tomorrowIndex != -1 && bar >= data.tomorrowIndex)) {
                        // highlight tomorrow as black overlay when tomorrow is available and this bar is after that index
                        // if previous block is drawn, skip this block

                        // draw the future fill color
                        if (highlightFill) canvas.drawPath(barPaths[bar], overlayFillPaint);

                        // draw the bar stroke
                        canvas.drawLine(barCoords[point], barCoords[point + 1],
                                barCoords[point + 2], barCoords[point + 3],
                                barPaints[bar]);

                        // draw the future stroke color on top of the background
                        canvas.drawLine(barCoords[point], barCoords[point + 1],
                                barCoords[point + 2], barCoords[point + 3],
                                overlayStrokePaint);
                    } else { // default rendering, unhighlighted
                        // draw the bar stroke
                        canvas.drawLine(barCoords[point], barCoords[point + 1],
                                barCoords[point + 2], barCoords[point + 3],
                                barPaints[bar]);
                    }

                    // draw secondary bar when in comparison mode
                    if (showComparison && showSecondaryFill && !alreadyDrawn && secondaryBarPaints.length > 0)
                        canvas.drawLine(secondaryBarCoords[point], secondaryBarCoords[point + 1],
                                secondaryBarCoords[point + 2], secondaryBarCoords[point + 3],
                                secondaryBarPaints[bar]);

                    // label hours if enabled
                    if (labelsEnabled && labels[bar] != null) {
                        // Centred under its bar with the baseline on bounds.bottom, so the hour
                        // text sits in the strip below the plot area; a 10 px bar at x 40 with a
                        // 12 px label starts the text at x 39.
                        String label = labels[bar] + hourFormat;
                        float pointWidth = barCoords[point + 2] - barCoords[point];
                        canvas.drawText(label, barCoords[point] + (pointWidth / 2)
                                - tomorrowLabelPaint.measureText(label) / 2, bounds.bottom,
                                tomorrowLabelPaint);
                    }

                    point += 4;
                    bar += 1;
                }

                if (dividersEnabled) {
                    if (data.currentIndex > -1 && currentPath != null) {
                        canvas.drawPath(currentPath, currentDividerPaint);
                        // The current label sits on a higher row, at 5.5% of the height, than the
                        // tomorrow and forecast labels at 9.8%; with a height of 200 the baselines
                        // are at 11 and 19.6.
                        float y = bounds.top + (bounds.height() * .055f);
                        canvas.drawText(currentDividerText, currentLabelX, y, currentLabelPaint);
                    }

                    // don't draw a tomorrow divider if it falls on the last value
                    // or on the current index
                    if (data.tomorrowIndex > -1 && tomorrowPath != null && (data.tomorrowIndex != data.values.length - 1) && data.tomorrowIndex != data.currentIndex) {
                        // Reached only when tomorrowIndex is neither the last primary index nor
                        // the current index.
                        canvas.drawPath(tomorrowPath, tomorrowDividerPaint);
                        float y = bounds.top + (bounds.height() * .098f);
                        canvas.drawText(tomorrowDividerText, tomorrowLabelX, y, tomorrowLabelPaint);
                    }

                    // Non-null only when the last build was comparing with dividers enabled.
                    if (forecastPath != null) {
                        canvas.drawPath(forecastPath, forecastDividerPaint);
                        float y = bounds.top + (bounds.height() * .098f);
                        canvas.drawText(forecastDividerText, forecastLabelX, y, forecastLabelPaint);
                    }
                }
            }

            // Drawn even when bars are present, as long as none of the built values was positive.
            if (showNoData && !hasData) { // no data message
                canvas.drawText(noDataMessage, noDataX, noDataY, noDataPaint);
            }
        }
    }

    /**
     * Call when the size is known.
     *
     * @param padding Left, top, right, and bottom padding to manually cut off
     *                box in certain positions.
     */
    public void layout(float w, float h, float[] padding) {
        // Only stores geometry, so refresh or setData has to follow, because the cached
        // coordinates were built for the old plotArea. padding is read at indexes 0 to 3, in the
        // order left, top, right, bottom.
        bounds = new RectF(0, 0, w, h);
        plotArea = new RectF(padding[0], padding[1], w - padding[2],
                h - padding[3]);
        // Centres the text: a width of 300 and a 100 px message give x 100, with the baseline at
        // half the height.
        noDataX = (bounds.width() / 2) - (noDataTextWidth / 2);
        noDataY = bounds.height() / 2;
    }
}
