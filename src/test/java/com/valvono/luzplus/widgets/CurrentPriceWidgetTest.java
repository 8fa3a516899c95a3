/*
 * Checks the current-price home screen widget end to end with Robolectric's shadow
 * AppWidgetManager. Placing a widget runs CurrentPriceWidgetProvider, and getViewFor inflates its
 * RemoteViews so the tests can read its TextViews and graph ImageView. The settings activity
 * writes each widget's choices into WidgetPrefs, and the widget is then redrawn from them.
 * REFRESH_WIDGET_UI and REFRESH_UI broadcasts drive redraws, and WidgetUiUpdaterReceiver keeps an
 * hourly alarm only while widgets exist. setUp first stores today's and tomorrow's prices so that
 * every widget has data to show.
 */
package com.valvono.luzplus.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.LuzPlusTestRunner;
import com.valvono.luzplus.R;
import com.valvono.luzplus.StoredPrices;
import com.valvono.luzplus.providers.MarketForecastData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@RunWith(LuzPlusTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurrentPriceWidgetTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

	@Before
	public void setUp() throws Exception {
		StoredPrices.storeDay(context, 0);
		StoredPrices.storeDay(context, 1);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** The trigger time of the armed REFRESH_WIDGET_UI alarm, or 0 when none is armed. */
	private long hourlyAlarm() {
		// Returns the trigger time of the first matching alarm; alarms with other actions are
		// ignored.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if ("com.valvono.luzplus.action.REFRESH_WIDGET_UI".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm.triggerAtTime;
			}
		}
		return 0;
	}

	private static Bitmap graphPicture(View widget) {
		// The graph view's drawable is expected to be a BitmapDrawable, and the cast throws
		// otherwise.
		return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_graph)).getDrawable()).getBitmap();
	}

	/** The widget's graph picture, which must have something drawn in it. */
	private Bitmap graph(View widget) {
		Bitmap bitmap = graphPicture(widget);
		int drawn = 0;
		// Samples every fourth pixel of the second-to-last row and counts the non-transparent
		// ones; a 400 px wide graph gives 100 samples and needs more than 400 / 8 = 50 of them
		// drawn.
		for (int x = 0; x < bitmap.getWidth(); x += 4) drawn += bitmap.getPixel(x, bitmap.getHeight() - 2) != 0 ? 1 : 0;
		assertTrue(drawn > bitmap.getWidth() / 8);
		return bitmap;
	}

	@Test
	public void placedWidgetShowsItsMarketPriceAndGraphAndFollowsItsSettings() throws Exception {
		int id = widgets.createWidget(CurrentPriceWidgetProvider.class, R.layout.current_price_widget_layout);
		View widget = widgets.getViewFor(id);
		// The current hour fixes the expected price, 0.10 plus one hundredth per hour, as stored
		// by setUp.
		int hour = AppUtils.getCalendar().get(Calendar.HOUR_OF_DAY);
		assertEquals("General", text(widget, R.id.widget_market));
		assertEquals(AppUtils.getDecimalFormatForMode(context, 0).format(0.10f + hour / 100f), text(widget, R.id.widget_price));
		assertEquals("€/kWh", text(widget, R.id.widget_units));
		Bitmap lines = graph(widget);
		StoredPrices.picture(widget, "widget_general");

		// The settings screen stores each choice for this widget; leaving it redraws the widget.
		Intent intent = new Intent(context, CurrentPriceWidgetSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActivityController<CurrentPriceWidgetSettings> controller = Robolectric.buildActivity(CurrentPriceWidgetSettings.class, intent).setup();
		Activity settings = controller.get();
		// Lines is the graph type preselected for a new widget.
		assertTrue(settings.findViewById(R.id.graph_type_lines).isSelected());
		settings.findViewById(R.id.tariff_nightly).performClick();
		settings.findViewById(R.id.graph_type_bars).performClick();
		settings.findViewById(R.id.graph_days_of_forecast_zero).performClick();
		((android.widget.SeekBar) settings.findViewById(R.id.dim)).setProgress(40);
		settings.findViewById(R.id.accept).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// The nightly tariff is stored as market 1 and bars as graph type 0.
		assertEquals(1, WidgetPrefs.getMarket(context, id));
		assertEquals(0, WidgetPrefs.getType(context, id));
		assertEquals(0, WidgetPrefs.getDaysOfForecast(context, id));
		assertEquals(40, WidgetPrefs.getDim(context, id));
		// Settings are kept per widget, so an id that was never configured still reads the default
		// dim of 153.
		assertEquals(153, WidgetPrefs.getDim(context, id + 1));
		assertTrue(settings.isFinishing());
		// Running the rest of the activity lifecycle and idling lets the redraw done on leaving
		// the screen finish before the widget is read again.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		widget = widgets.getViewFor(id);
		assertEquals("Nocturna", text(widget, R.id.widget_market));
		assertEquals(AppUtils.getDecimalFormatForMode(context, 1).format((0.10f + hour / 100f) / 2), text(widget, R.id.widget_price));
		// The dim becomes the alpha byte of a black background, so 40 gives 0x28000000.
		assertEquals(40 << 24, ((android.graphics.drawable.ColorDrawable) widget.getBackground()).getColor());
		// The bars picture must differ from the lines picture taken before the settings changed.
		assertTrue(!graph(widget).sameAs(lines));
		StoredPrices.picture(widget, "widget_nightly_bars");
	}

	@Test
	public void settingsWithoutWidgetIdFinishAtOnce() {
		Activity settings = Robolectric.buildActivity(CurrentPriceWidgetSettings.class).setup().get();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
	}

	@Test
	public void hourlyRedrawAlarmIsArmedOnlyWhileWidgetsExist() {
		// With no widget placed, rescheduling arms nothing.
		WidgetUiUpdaterReceiver.rescheduleUpdate(context);
		assertEquals(0, hourlyAlarm());

		widgets.createWidget(CurrentPriceWidgetProvider.class, R.layout.current_price_widget_layout);
		Calendar next = AppUtils.getCalendar();
		AppUtils.clearTimeFields(next, Calendar.HOUR_OF_DAY);
		// The start of the next hour is the expected trigger time.
		next.add(Calendar.HOUR_OF_DAY, 1);
		assertEquals(next.getTimeInMillis(), hourlyAlarm());

		// The alarm's broadcast redraws the widgets and arms the next hour again.
		context.sendBroadcast(new Intent("com.valvono.luzplus.action.REFRESH_WIDGET_UI").setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// The redraw rearms the alarm for the same next hour, so the trigger time is unchanged.
		assertEquals(next.getTimeInMillis(), hourlyAlarm());

		// onDisabled is the callback the system uses when the last widget of a provider is
		// removed; here it must cancel the hourly alarm.
		new CurrentPriceWidgetProvider().onDisabled(context);
		assertEquals(0, hourlyAlarm());
	}

	@Test
	public void forecastWithoutHourlyPricesRedrawsWithNoPriceAndNoGraph() throws Exception {
		int id = widgets.createWidget(CurrentPriceWidgetProvider.class, R.layout.current_price_widget_layout);
		WidgetPrefs.setDaysOfForecast(context, id, 2);
		ArrayList<MarketForecastData> forecast = new ArrayList<>();
		// Builds 72 hourly forecast rows starting at midnight today, covering today and the two
		// following days.
		for (int hour = 0; hour < 72; hour++) forecast.add(new MarketForecastData(new Date(StoredPrices.time(0, hour)), 0.2f, 0.1f, 0.05f));
		MarketForecastData.replaceAll(context.getContentResolver(), forecast);
		// Deleting every row under this URI removes the prices setUp stored, so only forecast rows
		// remain.
		context.getContentResolver().delete(Uri.parse("content://com.valvono.luzplus/market_data"), null, null);

		context.sendBroadcast(new Intent("com.valvono.luzplus.action.REFRESH_UI").setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		View widget = widgets.getViewFor(id);
		assertEquals("--", text(widget, R.id.widget_price));
		Bitmap bitmap = graphPicture(widget);
		// Comparing against a new blank bitmap of the same size shows that nothing was drawn.
		assertTrue(bitmap.sameAs(Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}
