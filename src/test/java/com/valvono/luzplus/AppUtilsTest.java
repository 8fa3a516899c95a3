/*
 * Checks AppUtils' calendar helpers: cutting a calendar down to its hour or its day, doing so in
 * the market calendar's own time zone, and Crc64 against a fixed check value.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

@RunWith(LuzPlusTestRunner.class)
public class AppUtilsTest {

	@Test
	public void clearTimeFieldsKeepsTheHourOrTheDay() {
		Calendar calendar = AppUtils.getCalendar();
		calendar.set(2024, Calendar.MARCH, 5, 14, 37, 12);
		calendar.set(Calendar.MILLISECOND, 345);
		// The copy keeps 14:37:12.345 for the day-level cut, because the original is cut to the
		// hour first.
		Calendar day = (Calendar) calendar.clone();

		// The widget's next hourly alarm: at 14:37 it is set for 15:00.
		AppUtils.clearTimeFields(calendar, Calendar.HOUR_OF_DAY);
		// 14:37:12.345 cut to the hour gives 14:00:00.000, and one hour on gives 15:00.
		calendar.add(Calendar.HOUR_OF_DAY, 1);
		assertEquals(15, calendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND));

		// Clearing below DAY_OF_YEAR zeroes the hour, minute, second and milliseconds but keeps
		// the day of the month, 5.
		AppUtils.clearTimeFields(day, Calendar.DAY_OF_YEAR);
		assertEquals(5, day.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, day.get(Calendar.HOUR_OF_DAY) + day.get(Calendar.MINUTE) + day.get(Calendar.SECOND) + day.get(Calendar.MILLISECOND));
	}

	@Test
	public void marketDayStartsAtMidnightInMadrid() {
		long march5At2330Utc = 1709681400000L;
		Calendar market = AppUtils.getMarketCalendar();
		// 23:30 UTC on 5 March is 00:30 on the 6th in Madrid (UTC+1), whose midnight is 23:00 UTC.
		market.setTimeInMillis(march5At2330Utc);
		AppUtils.clearTimeFields(market, Calendar.DAY_OF_YEAR);
		// The cut runs in the calendar's own zone, so the result is 30 minutes before the input
		// and not the UTC midnight.
		assertEquals(march5At2330Utc - 30 * 60_000L, market.getTimeInMillis());
	}

	@Test
	public void crc64IsTheEcma182Crc() {
		// The input is the usual nine-digit check string. Any change to the table, the reflection
		// or the final XOR changes this result.
		assertEquals(0x6C40DF5F0B497347L, Crc64.checksum("123456789"));
	}
}
