/*
 * Drives NotificationsReceiver's alarm scheduling and notification display against Robolectric's
 * shadow alarm and notification managers. setUp stores two days of prices through StoredPrices.
 * setTimes writes each market's custom notification times into AppPreferences, and
 * rescheduleAllNotifications or rescheduleNotification turns them into at most one
 * SHOW_NOTIFICATION alarm per market. armed indexes those alarms by their market extra; the tests
 * then fire the alarms' PendingIntents and idle the main looper so the receiver runs.
 */
package com.valvono.luzplus.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.LuzPlusActivity;
import com.valvono.luzplus.LuzPlusTestRunner;
import com.valvono.luzplus.StoredPrices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(LuzPlusTestRunner.class)
public class NotificationsReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		// Stores today's and tomorrow's prices, so a time in this hour and times in the next day
		// both have prices to show.
		StoredPrices.storeDay(context, 0);
		StoredPrices.storeDay(context, 1);
	}

	private void setTimes(int market, long... times) {
		HashSet<String> set = new HashSet<>();
		// Times are stored as decimal strings of epoch milliseconds in a set, so duplicate times
		// collapse into one.
		for (long time : times) set.add(String.valueOf(time));
		AppPreferences.setCustomNotifications(context, set, market);
	}

	/** The armed notification alarm of each market, by market. */
	private Map<Integer, ScheduledAlarm> armed() {
		Map<Integer, ScheduledAlarm> byMarket = new HashMap<>();
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Only notification alarms are counted; any other alarms the app arms are skipped.
			if ("com.valvono.luzplus.action.SHOW_NOTIFICATION".equals(intent.getAction())) {
				// Each market's alarm uses request code 10001 plus its market index, for example
				// 10002 for market 1, so the markets get distinct PendingIntents.
				assertEquals(10001 + intent.getIntExtra("market", -1), shadowOf(alarm.operation).getRequestCode());
				// A later alarm for the same market overwrites the earlier entry, so the map holds
				// one alarm per market.
				byMarket.put(intent.getIntExtra("market", -1), alarm);
			}
		}
		return byMarket;
	}

	private static long startOfThisHour() {
		Calendar calendar = AppUtils.getCalendar();
		AppUtils.clearTimeFields(calendar, Calendar.HOUR_OF_DAY);
		return calendar.getTimeInMillis();
	}

	@Test
	public void customTimeFiresThePriceNotificationAndItsRescheduleMovesTheAlarm() throws Exception {
		// One time in this very hour, whose alarm now fires, and the next one two hours on.
		long now = startOfThisHour(), next = now + 2 * 3600000L;
		// Market 1 gets two times: now, which is already due, and next, two hours later.
		setTimes(1, now, next);
		NotificationsReceiver.rescheduleAllNotifications(context);
		// The earliest alarm is the one for the current hour, because next lies two hours later.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(armed().get(1));

		Notification notification = shadowOf(notifications).getNotification("luzplus_notification", 10001);
		Calendar hour = AppUtils.getCalendar();
		// The stored general price is 0.10 plus one hundredth per hour, and the nightly market (1)
		// shows half of it; at 14:00 that is (0.10 + 0.14) / 2 = 0.12.
		float nightly = (0.10f + hour.get(Calendar.HOUR_OF_DAY) / 100f) / 2;
		assertEquals(AppUtils.getDecimalFormatForMode(context, 1).format(nightly) + " €/kWh",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Nocturna"));
		assertEquals(2, notification.actions.length);
		// The first action opens LuzPlusActivity on the pvpc fragment for the notified market.
		Intent details = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		assertEquals(LuzPlusActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("pvpc", details.getStringExtra("fragment"));
		assertEquals(1, details.getIntExtra("market", -1));
		// The wearable page carries the price too (the preference is on by default).
		assertEquals(2, new NotificationCompat.WearableExtender(notification).getActions().size());

		// Reschedule, after the alarms were armed again while it shows: the notification goes and
		// the market's alarm moves to its next time.
		NotificationsReceiver.rescheduleAllNotifications(context);
		notification.actions[1].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(notifications).getNotification("luzplus_notification", 10001));
		// Because now has passed, the only pending time left is next.
		assertEquals(next, armed().get(1).triggerAtTime);
		// and that alarm shows the notification again, not a reschedule
		armed().get(1).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(notifications).getNotification("luzplus_notification", 10001));
	}

	@Test
	public void nextTimeCrossesMidnightAndEachMarketHasItsOwnAlarm() {
		// time(-1, 22) is already past, so market 0's earliest future time is tomorrow at 01:00,
		// ahead of day 2's midnight; market 1 has no times and gets no alarm.
		setTimes(0, StoredPrices.time(-1, 22), StoredPrices.time(1, 1), StoredPrices.time(2, 0));
		setTimes(2, StoredPrices.time(1, 0));
		NotificationsReceiver.rescheduleAllNotifications(context);
		Map<Integer, ScheduledAlarm> armed = armed();
		assertEquals(new HashSet<>(Arrays.asList(0, 2)), armed.keySet());
		assertEquals(StoredPrices.time(1, 1), armed.get(0).triggerAtTime);
		assertEquals(StoredPrices.time(1, 0), armed.get(2).triggerAtTime);

		// With no time left the market's alarm is cancelled.
		setTimes(0, StoredPrices.time(-1, 22));
		// Rescheduling a single market leaves the other markets' alarms untouched, as market 2's
		// alarm shows.
		NotificationsReceiver.rescheduleNotification(context, 0);
		assertEquals(new HashSet<>(Arrays.asList(2)), armed().keySet());
	}
}
