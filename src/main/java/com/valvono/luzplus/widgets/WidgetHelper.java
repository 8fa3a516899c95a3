/*
 * Helps the widgets size themselves and decide whether to schedule anything. Its size readers take
 * the widget's options from AppWidgetManager and fall back to the caller's default before Jelly
 * Bean, when options are unavailable, or when a required key is absent. hasWidgets reports whether
 * any CurrentPriceWidgetProvider instance is placed.
 */
package com.valvono.luzplus.widgets;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class WidgetHelper {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static int getMinHeight(Context context, int widgetId, int defaultHeight) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.w("WidgetHelper", "Widget " + widgetId + " has no minimum height (getAppWidgetOptions not supported)");
            return defaultHeight;
        }
        Bundle bundle = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId);
        if (bundle != null && bundle.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)) {
            return cellsFromPixels(bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        } else {
            Log.w("WidgetHelper", "Widget " + widgetId + " has no minimum height (options = " + bundle + ")");
            return defaultHeight;
        }
    }

    // Approximate number of launcher cells covered by the given size
    private static int cellsFromPixels(int pixels) {
        // Adding 30 before the integer division rounds up from 40 onward; 110 gives 140 / 70 = 2
        // cells, 100 gives 1, and any value below 40 gives 0.
        return (pixels + 30) / 70;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static int getMinSize(Context context, int widgetId, int defaultSize) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.w("WidgetHelper", "Widget " + widgetId + " has no minimum height (getAppWidgetOptions not supported)");
            return defaultSize;
        }
        Bundle bundle = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId);
        // Both keys must be present, otherwise the default is returned.
        if (bundle != null && bundle.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                && bundle.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) {
            // The larger raw option value is returned as is, not converted to cells as
            // getMinHeight does; width 250 and height 110 give 250.
            return Math.max(
                    bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                    bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            );
        } else {
            Log.w("WidgetHelper", "Widget " + widgetId + " has no minimum height (options = " + bundle + ")");
            return defaultSize;
        }
    }

    static boolean hasWidgets(Context context) {
        ComponentName componentName = new ComponentName(context, CurrentPriceWidgetProvider.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
        // A null or empty id array both mean there are no widgets.
        return appWidgetIds != null && appWidgetIds.length > 0;
    }
}
