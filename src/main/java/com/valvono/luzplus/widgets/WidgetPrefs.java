/*
 * Keeps each widget's settings in its own private SharedPreferences file named from the widget id,
 * with one int key per setting. Getters return a fixed default while a key is unset, and setters
 * write through apply. The defaults are the option indexes that CurrentPriceWidgetSettings shows
 * as selected for a new widget.
 */
package com.valvono.luzplus.widgets;

import android.content.Context;
import android.content.SharedPreferences;

public class WidgetPrefs {

    static String prefsName(int widgetId) {
        // A widget id of 7 gives the file name "widget-7", so the settings of different widgets
        // never share keys.
        return String.format("widget-%s", String.valueOf(widgetId));
    }

    static SharedPreferences prefs(Context context, int widgetId) {
        return context.getSharedPreferences(prefsName(widgetId), Context.MODE_PRIVATE);
    }

    public static int getMarket(Context context, int widgetId) {
        // Defaults are market 0, dim 153, type 1, base 0 and days_of_forecast 1; each is an index
        // into the matching view group of the settings screen, apart from dim.
        return prefs(context, widgetId).getInt("market", 0);
    }

    static void setMarket(Context context, int widgetId, int market) {
        SharedPreferences.Editor editor = prefs(context, widgetId).edit();
        editor.putInt("market", market);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after the set already sees the new value.
        editor.apply();
    }

    static int getDim(Context context, int widgetId) {
        return prefs(context, widgetId).getInt("dim", 153);
    }

    static void setDim(Context context, int widgetId, int dim) {
        SharedPreferences.Editor editor = prefs(context, widgetId).edit();
        editor.putInt("dim", dim);
        editor.apply();
    }

    static int getType(Context context, int widgetId) {
        return prefs(context, widgetId).getInt("type", 1);
    }

    static void setType(Context context, int widgetId, int type) {
        SharedPreferences.Editor editor = prefs(context, widgetId).edit();
        editor.putInt("type", type);
        editor.apply();
    }

    static int getBase(Context context, int widgetId) {
        return prefs(context, widgetId).getInt("base", 0);
    }

    static void setBase(Context context, int widgetId, int base) {
        SharedPreferences.Editor editor = prefs(context, widgetId).edit();
        editor.putInt("base", base);
        editor.apply();
    }

    static int getDaysOfForecast(Context context, int widgetId) {
        return prefs(context, widgetId).getInt("days_of_forecast", 1);
    }

    static void setDaysOfForecast(Context context, int widgetId, int days) {
        SharedPreferences.Editor editor = prefs(context, widgetId).edit();
        editor.putInt("days_of_forecast", days);
        editor.apply();
    }
}
