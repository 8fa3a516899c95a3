/*
 * Tests PriceMath against synthetic prices built relative to the current hour, so the expectations
 * hold whatever time the tests run. prices() gives 48 hourly entries from today's midnight whose
 * general price grows by 0.001 for each hour of distance from now, which makes the current hour
 * the cheapest of both days. The tests cover the indexes of computeRanges, the deviation and
 * good-price bands, forecast padding, the next custom notification, the rounding in daysBetween
 * and the unit independence of the advisory colour.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.valvono.luzplus.providers.HourlyPrice;
import com.valvono.luzplus.providers.MarketForecastData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/** The price rules the screens rest on. */
@RunWith(LuzPlusTestRunner.class)
public class PriceMathTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Read once for each test instance, so that prices() and the assertions refer to the same
	 * hour.
	 */
	private final int now = AppUtils.getCalendar().get(Calendar.HOUR_OF_DAY);

	private static Calendar today() {
		Calendar calendar = AppUtils.getCalendar();
		AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
		return calendar;
	}

	/** Today's and tomorrow's hours, dearer the further from the current hour. */
	private ArrayList<HourlyPrice> prices() {
		Calendar hour = today();
		ArrayList<HourlyPrice> prices = new ArrayList<>();
		for (int i = 0; i < 48; i++) {
			// With now = 10, index 10 costs 0.100, index 0 costs 0.110, index 24 costs 0.114 and
			// index 47 costs 0.137; the three other values are 0.
			prices.add(new HourlyPrice(hour.getTime(), 0.1f + 0.001f * Math.abs(i - now), 0, 0));
			hour.add(Calendar.HOUR_OF_DAY, 1);
		}
		return prices;
	}

	@Test
	public void rangesStartAtTheCurrentHourAndSplitTheDays() {
		List<HourlyPrice> prices = prices();
		// The asserted layout, taking now = 10: [0] and [1] are 0.100 and [5] is 10, the hour of
		// that minimum. [4] is today's maximum over all 24 hours, 0.113, from max(10, 13). [2] is
		// 0.137 and [7] is 47, the maximum over both days. [8] and [9] are tomorrow's minimum
		// 0.114 and maximum 0.137.
		float[] ranges = PriceMath.computeRanges(prices, 0, false);
		assertEquals(0.1f, ranges[0], 1e-6);
		assertEquals(now, ranges[5], 0);
		assertEquals(0.1f, ranges[1], 1e-6);
		assertEquals(prices.get(47).getPrice(0), ranges[2], 1e-6);
		assertEquals(47, ranges[7], 0);
		assertEquals(0.1f + 0.001f * Math.max(now, 23 - now), ranges[4], 1e-6);
		assertEquals(prices.get(24).getPrice(0), ranges[8], 1e-6);
		assertEquals(prices.get(47).getPrice(0), ranges[9], 1e-6);
		// With more prices asked for, both days make one range
		ranges = PriceMath.computeRanges(prices, 0, true);
		// When true, today's maximum takes in tomorrow too (0.137), and [8] becomes -1 because no
		// second day is split off.
		assertEquals(prices.get(47).getPrice(0), ranges[4], 1e-6);
		assertEquals(-1, ranges[8], 0);
	}

	@Test
	public void deviationAndGoodPriceBands() {
		// Without a reference: the day's range mapped onto -100..100 around its middle
		assertEquals(-100, PriceMath.computeDeviation(10, 30, 10, false, 0), 1e-4);
		assertEquals(50, PriceMath.computeDeviation(25, 30, 10, false, 0), 1e-4);
		// Without a reference, a deviation of -20 lies within the band of 25 and counts as good,
		// while 30 lies outside it.
		assertTrue(PriceMath.isPriceGood(false, -20, 25));
		assertFalse(PriceMath.isPriceGood(false, 30, 25));
		// With a reference: percent above it; at or below it is not "good" but optimal
		assertEquals(25, PriceMath.computeDeviation(20, 0, 0, true, 16), 1e-4);
		assertEquals(-25, PriceMath.computeDeviation(12, 0, 0, true, 16), 1e-4);
		assertTrue(PriceMath.isPriceGood(true, 5, 10));
		// A deviation below zero is not good but optimal, and 15 lies past the band of 10.
		assertFalse(PriceMath.isPriceGood(true, -25, 10));
		assertFalse(PriceMath.isPriceGood(true, 15, 10));
	}

	@Test
	public void forecastIsPaddedBehindTheKnownHoursAndCutByDays() {
		Calendar hour = today();
		ArrayList<HourlyPrice> known = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			known.add(new HourlyPrice(hour.getTime(), 0.1f, 0, 0));
			hour.add(Calendar.HOUR_OF_DAY, 1);
		}
		ArrayList<MarketForecastData> forecast = new ArrayList<>();
		for (int i = 3; i < 72; i++) {
			forecast.add(new MarketForecastData(hour.getTime(), 0.2f, 0, 0));
			hour.add(Calendar.HOUR_OF_DAY, 1);
		}
		Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>> data = new Pair<>(known, forecast);

		// Hours 0 to 2 are known and hours 3 to 71 are forecast. The last argument 1 gives 48
		// values and 0 gives 24. Known hours are padded with -1, and 0.2 €/kWh appears as 200 in
		// €/MWh.
		float[] values = PriceMath.buildForecastPrices(0, "emwh", data, 1);
		assertEquals(48, values.length);
		assertEquals(-1, values[2], 0);
		assertEquals(200, values[3], 1e-3);
		assertEquals(24, PriceMath.buildForecastPrices(0, "ekwh", data, 0).length);
		assertEquals(0.2f, PriceMath.buildForecastPrices(0, "ekwh", data, 0)[23], 1e-6);
	}

	@Test
	public void nextNotificationIsTheFirstAfterTheCurrentHourStarts() {
		Calendar hour = AppUtils.getCalendar();
		AppUtils.clearTimeFields(hour, Calendar.HOUR_OF_DAY);
		long start = hour.getTimeInMillis();
		AppPreferences.setCustomNotifications(context, new HashSet<>(Arrays.asList(
				String.valueOf(start - 3600000), String.valueOf(start + 3 * 3600000), String.valueOf(start + 3600000))), 0);
		assertEquals(start + 3600000, PriceMath.getNextCustomNotification(context, 0));
		AppPreferences.setCustomNotifications(context, new HashSet<>(Arrays.asList(String.valueOf(start - 3600000))), 0);
		// With only past entries left, the result is 0.
		assertEquals(0, PriceMath.getNextCustomNotification(context, 0));
	}

	@Test
	public void partialDaysCountAsWholeDaysInEitherOrder() {
		long t = today().getTimeInMillis();
		// Any part of a day counts as a whole one: 1 ms gives 1, 25 h gives 2, and the order of
		// the arguments does not matter.
		assertEquals(0, PriceMath.daysBetween(t, t));
		assertEquals(1, PriceMath.daysBetween(t, t + 1));
		assertEquals(2, PriceMath.daysBetween(t + 25 * 3600000L, t));
	}

	@Test
	public void advisoryColourDoesNotDependOnThePriceUnit() {
		// The current hour is the day's cheapest: optimal, whether prices are shown per kWh or MWh
		AppPreferences.setReferencePriceActive(context, false);
		// The current hour is the cheapest of prices(), so the advisory colour must be OPTIMAL
		// both in the default unit and after switching to emwh.
		int optimal = AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.OPTIMAL, false);
		assertEquals(optimal, PriceMath.getAdvisoryColor(context, prices()));
		AppPreferences.setPriceUnit(context, "emwh");
		assertEquals(optimal, PriceMath.getAdvisoryColor(context, prices()));
	}
}
