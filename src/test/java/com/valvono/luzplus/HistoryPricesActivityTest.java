/*
 * Exercises the price-history screen, a pager of days in which each page holds a PricesView list,
 * a header and a graph. It runs under a Spanish locale and a fixed screen size, with native
 * graphics so that views measure and draw. Each test starts with today's and tomorrow's prices
 * stored through StoredPrices. The helpers find a day's page by the day its list reports, scroll a
 * row into view, and count the alarms aimed at the notification action. The tests cover the
 * opening day and its tutorial, searching for and downloading a missing day, a failed download,
 * the per-hour bell, per-hour percent and colour, and a day with no prices.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valvono.luzplus.ui.PricesView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

import standin.StandInServer;

@RunWith(LuzPlusTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rES-w411dp-h731dp-xxhdpi")
public class HistoryPricesActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run at once on the calling thread, so the loads started by the lists finish
		// within the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Today and tomorrow only. Yesterday stays empty, and the day two ahead is added only
		// where a test needs it.
		StoredPrices.storeDay(context, 0);
		StoredPrices.storeDay(context, 1);
	}

	@After
	public void tearDown() {
		// Runs after every test, including those that never started the server, so nothing is left
		// listening for the next test.
		StandInServer.stop();
	}

	private static void idle() {
		// Advances the main looper 100 ms in all, in 20 ms steps.
		for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The page (its root view) of the pager that shows the given day. */
	private static View page(Activity activity, long day) {
		ViewPager pager = activity.findViewById(R.id.history_prices_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Pages are matched by the day they show, not by position, because the pager keeps
			// only the current page and its neighbours as children.
			if (((PricesView) pager.getChildAt(i).findViewById(R.id.prices_list)).getDay() == day) return pager.getChildAt(i);
		}
		throw new AssertionError("no page for " + day);
	}

	private static PricesView list(Activity activity, long day) {
		return page(activity, day).findViewById(R.id.prices_list);
	}

	/** A view of the row of that hour, scrolled into place. */
	private static View row(PricesView list, int hour, int id) {
		// The RecyclerView has holders only for rows that are laid out, so the list scrolls first
		// and idles for layout. If the row is still unbound, the failure names the hour.
		list.scrollToPosition(hour);
		idle();
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(hour);
		assertNotNull("row " + hour, holder);
		return holder.itemView.findViewById(id);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The alarms armed for NotificationsReceiver. */
	static int notificationAlarms(Context context) {
		int count = 0;
		// Each alarm's PendingIntent is unwrapped through its shadow, and only those that carry
		// the notification action are counted.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if ("com.valvono.luzplus.action.SHOW_NOTIFICATION".equals(intent.getAction())) count++;
		}
		return count;
	}

	@Test
	public void opensOnTodayWithHourlyRowsGraphAndSwipeTutorialOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(HistoryPricesActivity.class).setup().visible().get();
		idle();
		ViewPager pager = activity.findViewById(R.id.history_prices_pager);
		// 30 days back, today and two days ahead; today is three from the end.
		int count = PriceMath.daysBetween(StoredPrices.time(0, 0), StoredPrices.time(-30, 0)) + 3;
		assertEquals(count, pager.getAdapter().getCount());
		assertEquals(count - 3, pager.getCurrentItem());
		View today = page(activity, StoredPrices.time(0, 0));
		PricesView todayList = today.findViewById(R.id.prices_list);
		// One row for each hour of the day.
		assertEquals(24, todayList.getAdapter().getItemCount());
		assertTrue(text(today.findViewById(R.id.header_day)).startsWith("Hoy, "));
		assertEquals("€/kWh", text(today.findViewById(R.id.header_units)));
		// The header average uses tariff 0's number format, and 0.215 is the figure for the stored
		// day.
		assertEquals(AppUtils.getDecimalFormatForMode(context, 0).format(0.215f), text(today.findViewById(R.id.header_avg)));
		assertTrue(text(page(activity, StoredPrices.time(1, 0)).findViewById(R.id.header_day)).startsWith("Mañana, "));
		assertTrue(text(page(activity, StoredPrices.time(-1, 0)).findViewById(R.id.header_day)).startsWith("Ayer, "));
		// The row of hour 2, in the same format, shows 0.12.
		assertEquals(AppUtils.getDecimalFormatForMode(context, 0).format(0.12f), text(row(todayList, 2, R.id.item_price)));
		// A height above zero shows that the graph was laid out, which the native graphics mode
		// makes possible.
		assertTrue(today.findViewById(R.id.prices_graph).getHeight() > 0);
		// Saves a picture of the whole window under this name.
		StoredPrices.picture(activity.getWindow().getDecorView(), "history_today");

		// The swipe tutorial starts 450 ms later; any result marks it shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The tutorial is started for a result, which the shadow keeps apart from plain starts.
		// 500 ms covers its delay.
		Intent cling = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SwipeClingActivity.class.getName(), cling.getComponent().getClassName());
		Activity swipe = Robolectric.buildActivity(SwipeClingActivity.class, cling).setup().get();
		((ViewGroup) ((ViewGroup) swipe.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
		assertTrue(swipe.isFinishing());
		// Finishing the tutorial does not record it by itself. Only the result delivered back to
		// the history screen does.
		assertFalse(AppPreferences.getPricesClingShown(context));
		shadowOf(activity).receiveResult(cling, shadowOf(swipe).getResultCode(), null);
		assertTrue(AppPreferences.getPricesClingShown(context));
		Activity again = Robolectric.buildActivity(HistoryPricesActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// A second history screen, opened after the tutorial was marked shown, starts nothing for
		// a result.
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void searchOpensTheChosenDayAndDownloadsItWhenMissing() throws Exception {
		StandInServer.start();
		// Marked as shown so the tutorial does not start and take the place of the search intent
		// below.
		AppPreferences.setPricesClingShown(context);
		Activity activity = Robolectric.buildActivity(HistoryPricesActivity.class).setup().visible().get();
		idle();
		activity.findViewById(R.id.search).performClick();
		// The search button opens a date picker, which is set to five days back and confirmed.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(StoredPrices.time(-5, 0));
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent search = shadowOf(activity).getNextStartedActivity();
		// The chosen day reaches the new screen as the "date" extra, the day's start in
		// milliseconds, or -1 if the extra is missing.
		assertEquals(StoredPrices.time(-5, 0), search.getLongExtra("date", -1));

		// The day is not stored: the single-day screen downloads it from the price service.
		Activity dayActivity = Robolectric.buildActivity(HistoryPricesActivity.class, search).setup().visible().get();
		idle();
		PricesView list = list(dayActivity, StoredPrices.time(-5, 0));
		// The download filled the day, while the row count stays 24 either way.
		assertTrue(list.isFullDay());
		assertEquals(24, list.getAdapter().getItemCount());
		// Any price text other than the placeholder passes, so the test does not depend on the
		// figures served.
		assertNotEquals(getString(R.string.no_data_price), text(row(list, 3, R.id.item_price)));
		StoredPrices.picture(dayActivity.getWindow().getDecorView(), "history_downloaded_day");
	}

	@Test
	public void failedDownloadSaysSo() throws Exception {
		// The stand-in server is down: the service cannot be reached.
		StandInServer.start();
		StandInServer.stop();
		// The date extra opens a single-day screen for six days back, a day that is not stored, so
		// it has to download.
		Intent intent = new Intent(context, HistoryPricesActivity.class).putExtra("date", StoredPrices.time(-6, 0));
		Activity activity = Robolectric.buildActivity(HistoryPricesActivity.class, intent).setup().visible().get();
		idle();
		// The day stays incomplete, and a snackbar, found by the material library's text id,
		// reports the failure.
		assertFalse(list(activity, StoredPrices.time(-6, 0)).isFullDay());
		assertNotNull(activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text));
	}

	@Test
	public void bellSetsAndClearsTheCustomNotificationOfThatHour() throws Exception {
		Activity activity = Robolectric.buildActivity(HistoryPricesActivity.class).setup().visible().get();
		idle();
		ViewPager pager = activity.findViewById(R.id.history_prices_pager);
		// One page forward is tomorrow, so its list gets built and bound.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		idle();
		PricesView tomorrow = list(activity, StoredPrices.time(1, 0));
		row(tomorrow, 1, R.id.item_notification).performClick();
		idle();
		// Tomorrow's bell at hour 1 stores that hour's start in milliseconds, as a string, in the
		// set read with argument 0.
		assertEquals(Collections.singleton(String.valueOf(StoredPrices.time(1, 1))), AppPreferences.getCustomNotifications(context, 0));
		assertTrue(row(tomorrow, 1, R.id.item_notification).isSelected());
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, notificationAlarms(context));
		// One alarm is armed, at the very start of that hour.
		assertEquals(StoredPrices.time(1, 1), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		StoredPrices.picture(activity.getWindow().getDecorView(), "history_bell");

		// A second click on the same bell clears both the stored entry and the alarm.
		row(tomorrow, 1, R.id.item_notification).performClick();
		idle();
		assertTrue(AppPreferences.getCustomNotifications(context, 0).isEmpty());
		assertFalse(row(tomorrow, 1, R.id.item_notification).isSelected());
		assertEquals(0, notificationAlarms(context));
	}

	@Test
	public void bellsOfOtherDaysStayAndAnotherLoadReplacesTheRows() throws Exception {
		// A third day is stored so the page two days ahead has prices and bells.
		StoredPrices.storeDay(context, 2);
		Activity activity = Robolectric.buildActivity(HistoryPricesActivity.class).setup().visible().get();
		idle();
		ViewPager pager = activity.findViewById(R.id.history_prices_pager);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		idle();
		row(list(activity, StoredPrices.time(1, 0)), 1, R.id.item_notification).performClick();
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		idle();
		row(list(activity, StoredPrices.time(2, 0)), 1, R.id.item_notification).performClick();
		idle();
		// Bells of two different days sit together in one set, and setting the second does not
		// drop the first.
		assertEquals(new HashSet<>(Arrays.asList(String.valueOf(StoredPrices.time(1, 1)), String.valueOf(StoredPrices.time(2, 1)))),
				AppPreferences.getCustomNotifications(context, 0));

		// The list of one day loaded again for another: that day's hours only
		View page = page(activity, StoredPrices.time(1, 0));
		PricesView list = page.findViewById(R.id.prices_list);
		// Reloads tomorrow's list with the next day's time, giving it the page's own header,
		// watermark and graph views.
		list.load(0, StoredPrices.time(2, 0), page.findViewById(R.id.header), page.findViewById(R.id.prices_forecast_watermark),
				page.findViewById(R.id.prices_graph));
		idle();
		// Still 24 rows, so the earlier day's rows were replaced and not appended.
		assertEquals(24, list.getAdapter().getItemCount());
		// The hour-1 bell now reflects the next day's stored entry.
		assertTrue(row(list, 1, R.id.item_notification).isSelected());
	}

	@Test
	public void eachHourShowsItsPercentAndSchemeColour() throws Exception {
		// Judged around the middle of the day's prices, within ±50 % is good.
		AppPreferences.setReferencePriceActive(context, false);
		AppPreferences.setPercentBand(context, 50);
		Activity activity = Robolectric.buildActivity(HistoryPricesActivity.class).setup().visible().get();
		idle();
		PricesView tomorrow = list(activity, StoredPrices.time(1, 0));
		// Hours 0, 11 and 23 cost 0.10, 0.21 and 0.33: the lowest, near the middle, the highest.
		int[] hours = {0, 11, 23};
		// The middle percent comes from PriceMath's deviation for 0.21, with 0.33 and 0.10 from
		// the same day. The two ends are fixed at -100 and 100.
		float[] percents = {-100f, PriceMath.computeDeviation(0.21f, 0.33f, 0.10f, false, 0), 100f};
		AppPreferences.ColorScheme[] schemes = {AppPreferences.ColorScheme.OPTIMAL, AppPreferences.ColorScheme.GOOD,
				AppPreferences.ColorScheme.BAD};
		for (int i = 0; i < 3; i++) {
			// Percents show two decimals followed by a % sign, for example -100.00%.
			assertEquals(AppUtils.createDecimalFormat("0.00").format(percents[i]) + "%", text(row(tomorrow, hours[i], R.id.item_percent)));
			// The row indicator is tinted with the scheme colour in SRC_ATOP. Filters compare by
			// colour and mode, and the scheme's name labels a failure.
			assertEquals(schemes[i].name(), new PorterDuffColorFilter(AppPreferences.getSchemeColor(context, schemes[i], false), PorterDuff.Mode.SRC_ATOP),
					row(tomorrow, hours[i], R.id.price_item_indicator).getBackground().getColorFilter());
		}
		// The arrow follows the previous hour: prices rise all day.
		assertEquals(getString(R.string.percent_higher), text(row(tomorrow, 5, R.id.item_arrow)));
	}

	@Test
	public void dayWithoutPricesShowsPlaceholdersAndNoBells() {
		Activity activity = Robolectric.buildActivity(HistoryPricesActivity.class).setup().visible().get();
		idle();
		PricesView yesterday = list(activity, StoredPrices.time(-1, 0));
		// Yesterday was never stored, so its list is not full.
		assertFalse(yesterday.isFullDay());
		assertEquals(24, yesterday.getAdapter().getItemCount());
		assertEquals(getString(R.string.no_data_price), text(row(yesterday, 2, R.id.item_price)));
		assertEquals(getString(R.string.no_data_percent) + "%", text(row(yesterday, 2, R.id.item_percent)));
		// Hours without a price get no bell. It is INVISIBLE rather than GONE, so the row keeps
		// its layout.
		assertEquals(View.INVISIBLE, row(yesterday, 2, R.id.item_notification).getVisibility());
	}

	private String getString(int id) {
		return context.getString(id);
	}
}
