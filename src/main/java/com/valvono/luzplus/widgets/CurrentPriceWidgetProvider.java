/*
 * Draws every placed widget of this provider into RemoteViews: the market label, the current
 * price, the unit and a bitmap of the price graph rendered off-screen through BarChartView. Price
 * and forecast data are read once per update and shared by all widgets. Each widget's market, dim
 * level, graph type, base and forecast days come from WidgetPrefs. Each update reschedules
 * WidgetUiUpdaterReceiver, and removing the last widget cancels it.
 */
package com.valvono.luzplus.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.widget.RemoteViews;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.PriceMath;
import com.valvono.luzplus.R;
import com.valvono.luzplus.providers.HourlyPrice;
import com.valvono.luzplus.providers.MarketForecastData;
import com.valvono.luzplus.ui.BarChartView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Home-screen widget with its market's current price and the price graph, drawn with the settings
 * stored for each widget in WidgetPrefs. It redraws on every update and on REFRESH_UI, and keeps the
 * hourly alarm of WidgetUiUpdaterReceiver armed while any widget is placed.
 */
public class CurrentPriceWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // REFRESH_UI carries no widget ids, so the ids of all widgets of this provider are looked
        // up and redrawn; other actions go to AppWidgetProvider, which dispatches them to
        // onUpdate, onDisabled and the like.
        if ("com.valvono.luzplus.action.REFRESH_UI".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, CurrentPriceWidgetProvider.class)));
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        // Fetching once before the loop gives every widget in this update the same data set.
        Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>> data = PriceMath.getPriceData(context.getContentResolver());
        for (int widgetId : widgetIds) {
            manager.updateAppWidget(widgetId, buildViews(context, widgetId, data));
        }
        // Rescheduling on every update, including REFRESH_UI and resizes, keeps the alarm armed
        // while any widget is placed.
        WidgetUiUpdaterReceiver.rescheduleUpdate(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle newOptions) {
        // A resized widget is drawn again at its new size.
        onUpdate(context, manager, new int[]{widgetId});
    }

    @Override
    public void onDisabled(Context context) {
        // The last widget is gone, so the hourly alarm is no longer needed.
        WidgetUiUpdaterReceiver.cancelUpdate(context);
    }

    private static RemoteViews buildViews(Context context, int widgetId, Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>> data) {
        int market = WidgetPrefs.getMarket(context, widgetId);
        String unit = AppPreferences.getCurrentPriceUnit(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.current_price_widget_layout);
        // The dim setting (0 to 255) is the opacity of the black background.
        views.setInt(R.id.widget_background, "setBackgroundColor", Color.argb(WidgetPrefs.getDim(context, widgetId), 0, 0, 0));
        // The market index from WidgetPrefs picks the label from market_navigation_labels, so it
        // must lie within that array.
        views.setTextViewText(R.id.widget_market, context.getResources().getStringArray(R.array.market_navigation_labels)[market]);
        Float price = PriceMath.getCurrentPriceForMode(context, market);
        // A null price shows the no-data string in place of a formatted number.
        views.setTextViewText(R.id.widget_price, price == null ? context.getString(R.string.no_data_price)
                : AppUtils.getDecimalFormatForMode(context, market).format(price));
        // Any unit other than "ekwh" is labelled as euros per MWh.
        views.setTextViewText(R.id.widget_units, context.getString(unit.equals("ekwh") ? R.string.euros_kwh : R.string.euros_mwh));
        views.setImageViewBitmap(R.id.widget_graph, drawGraph(context, widgetId, market, unit, data));
        return views;
    }

    private static Bitmap drawGraph(Context context, int widgetId, int market, String unit,
                                    Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>> data) {
        // The picture is as wide as the widget and half as high (sizes in dp, 70 dp per cell).
        float density = context.getResources().getDisplayMetrics().density;
        int width = (int) (WidgetHelper.getMinSize(context, widgetId, 250) * density);
        // For example, a widget two cells high at density 3 gives 2 × 35 × 3 = 210 pixels.
        int height = (int) (WidgetHelper.getMinHeight(context, widgetId, 2) * 35 * density);
        // With no hourly price no graph is drawn, as on the PVPC screen: an empty picture.
        if (data.first.isEmpty()) return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int forecastDays = WidgetPrefs.getDaysOfForecast(context, widgetId);

        Calendar currentHour = AppUtils.getCalendar();
        AppUtils.clearTimeFields(currentHour, Calendar.HOUR_OF_DAY);
        Calendar tomorrow = AppUtils.getCalendar();
        AppUtils.clearTimeFields(tomorrow, Calendar.DAY_OF_YEAR);
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);

        BarChartView.ChartData chartData = new BarChartView.ChartData();
        chartData.values = new float[data.first.size()];
        for (int i = 0; i < data.first.size(); i++) {
            HourlyPrice item = data.first.get(i);
            // Matching is exact to the millisecond: currentIndex is the item dated at the start of
            // this hour, and tomorrowIndex the one at the start of tomorrow; without a match, the
            // value already in ChartData is left as it is.
            if (item.date.getTime() == currentHour.getTimeInMillis()) chartData.currentIndex = i;
            if (item.date.getTime() == tomorrow.getTimeInMillis()) chartData.tomorrowIndex = i;
            // Prices are scaled for the unit in use, and a -1 placeholder goes through the same
            // scaling.
            chartData.values[i] = PriceMath.scaleUp(unit, item.getPrice(market));
        }
        if (data.first.size() > 0) chartData.timestamp = data.first.get(0).date.getTime();
        chartData.secondaryValues = PriceMath.buildForecastPrices(market, unit, data, forecastDays);
        chartData.percentage = AppPreferences.isCurrentReferencePriceActive(context);
        chartData.lowerBound = AppPreferences.getCurrentConvertedReferencePrice(context);
        chartData.target = AppPreferences.getCurrentEffectiveBand(context);

        // Setting indices as in the settings screen: type bars/lines, base zero/zoom.
        BarChartView chart = new BarChartView(context);
        // Type 0 means bars and base 0 means zero; every other stored index falls back to lines or
        // zoom.
        chart.setStyleMode(WidgetPrefs.getType(context, widgetId) == 0 ? "bars" : "lines");
        chart.setScaleMode(WidgetPrefs.getBase(context, widgetId) == 0 ? "zero" : "zoom");
        chart.setShowComparison(forecastDays > 0);
        chart.enableCurrentHighlight();
        chart.enableTomorrowHighlight();
        // No padding is given, so the chart fills the whole bitmap.
        chart.layout(width, height, new float[]{0, 0, 0, 0});
        chart.setData(chartData);
        // Each draw creates a fresh bitmap, which RemoteViews sends to the home screen whole.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }
}
