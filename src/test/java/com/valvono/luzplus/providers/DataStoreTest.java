/*
 * Exercises the content-provider stores for hourly prices, day averages, forecasts, forecast
 * averages and news through their static helpers and one shared ContentResolver. Each test writes
 * rows with the insert or replace helpers, then reads them back through range queries,
 * last-timestamp lookups or the COUNT(*) query built by rows. All times are offsets from t0, which
 * lies on a whole day boundary, so hour and day arithmetic stays exact.
 */
package com.valvono.luzplus.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;

import com.valvono.luzplus.LuzPlusTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(LuzPlusTestRunner.class)
public class DataStoreTest {

	private static final long HOUR = 3600_000L;
	private static final long DAY = 24 * HOUR;
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * Floors the current epoch time to a multiple of DAY, which is midnight UTC; for example, 1.5
	 * days after the epoch becomes 86_400_000.
	 */
	private final long t0 = System.currentTimeMillis() / DAY * DAY;

	/**
	 * The other two tariffs are half and a quarter of general, so 0.12f gives 0.06f and 0.03f; the
	 * asserts compare whole HourlyPrice objects built this way.
	 */
	private static HourlyPrice price(long time, float general) {
		return new HourlyPrice(new Date(time), general, general / 2, general / 4);
	}

	/**
	 * Only the id varies besides the time; the last test expects a batch holding two items with
	 * the same id to fail.
	 */
	private static NewsData news(int id, long time) {
		return new NewsData(String.valueOf(id), new Date(time), "http://news/" + id, "t" + id, "c", "", "");
	}

	private int rows(android.net.Uri uri) {
		// COUNT(*) yields exactly one row with one column, and moveToFirst must come before
		// getInt; try-with-resources closes the cursor.
		try (Cursor cursor = resolver.query(uri, new String[] { "COUNT(*)" }, null, null, null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
	}

	@Test
	public void storesQueriesCountsAndReplacesEachKindOfRow() throws Exception {
		// The prices are inserted out of time order, so the assert below shows that the range
		// query returns them sorted by time.
		HourlyPrice.insert(resolver, new ArrayList<>(Arrays.asList(price(t0 + HOUR, 0.12f), price(t0, 0.1f))));
		DayAverage.insert(resolver, new DayAverage(new Date(t0), 0.1f, 0.05f, 0.02f));
		MarketForecastData.replaceAll(resolver, new ArrayList<>(Collections.singletonList(new MarketForecastData(new Date(t0 + DAY), 0.2f, 0.1f, 0.05f))));
		MarketForecastAvgData.replaceData(resolver, new MarketForecastAvgData(new Date(t0 + DAY), 0.2f, 0.1f, 0.05f));
		NewsData.insertAll(resolver, Arrays.asList(news(1, t0), news(2, t0 + HOUR)));

		List<HourlyPrice> prices = HourlyPrice.queryByDateRange(resolver, new Date(t0), new Date(t0 + DAY));
		assertEquals(Arrays.asList(price(t0, 0.1f), price(t0 + HOUR, 0.12f)), prices);
		// The concrete list type is checked as well as the contents.
		assertTrue(prices instanceof ArrayList);
		assertEquals(0.06f, prices.get(1).getPrice(1), 0f);
		assertEquals(t0 + HOUR, HourlyPrice.getLastTimestamp(resolver));
		assertEquals(1, rows(DayAverage.contentUri));
		assertEquals(1, MarketForecastData.count(resolver));
		assertEquals(t0 + DAY, MarketForecastData.getLastTimestamp(resolver));
		assertEquals(1, rows(MarketForecastAvgData.contentUri));
		assertEquals("2", NewsData.getLatestId(resolver));
		assertEquals(t0 + HOUR, NewsData.getLatestPublishDate(resolver));

		// A day's average stored again replaces the row of that date.
		DayAverage.insert(resolver, new DayAverage(new Date(t0), 0.3f, 0.05f, 0.02f));
		assertEquals(1, rows(DayAverage.contentUri));
	}

	@Test
	public void rangesIncludeTheirStartAndExcludeTheirEnd() throws Exception {
		// With rows at t0 - HOUR, t0 and t0 + HOUR and the range [t0, t0 + HOUR), only the t0 row
		// matches.
		HourlyPrice.insert(resolver, new ArrayList<>(Arrays.asList(price(t0 - HOUR, 1), price(t0, 2), price(t0 + HOUR, 3))));
		assertEquals(Collections.singletonList(price(t0, 2)), HourlyPrice.queryByDateRange(resolver, new Date(t0), new Date(t0 + HOUR)));
	}

	@Test
	public void newPricesReplaceEveryStoredHourOfTheirSpanOnly() throws Exception {
		HourlyPrice.insert(resolver, new ArrayList<>(Arrays.asList(price(t0, 1), price(t0 + HOUR, 1), price(t0 + 2 * HOUR, 1), price(t0 + 3 * HOUR, 1))));
		// New prices for hours 1 and 2, given in either order, replace exactly those hours, so
		// hours 0 and 3 keep 1 and the others become 5.
		HourlyPrice.insert(resolver, new ArrayList<>(Arrays.asList(price(t0 + 2 * HOUR, 5), price(t0 + HOUR, 5))));
		assertEquals(Arrays.asList(price(t0, 1), price(t0 + HOUR, 5), price(t0 + 2 * HOUR, 5), price(t0 + 3 * HOUR, 1)),
				HourlyPrice.queryByDateRange(resolver, new Date(t0), new Date(t0 + DAY)));
	}

	@Test
	public void truncateDropsRowsOlderThanAYear() throws Exception {
		// 400 days lies beyond a year and 300 within it, so truncate keeps only the second price
		// and removes the single DayAverage row.
		HourlyPrice.insert(resolver, new ArrayList<>(Collections.singletonList(price(t0 - 400 * DAY, 1))));
		HourlyPrice.insert(resolver, new ArrayList<>(Collections.singletonList(price(t0 - 300 * DAY, 2))));
		DayAverage.insert(resolver, new DayAverage(new Date(t0 - 400 * DAY), 1, 1, 1));
		HourlyPrice.truncate(resolver);
		DayAverage.truncate(resolver);
		assertEquals(Collections.singletonList(price(t0 - 300 * DAY, 2)), HourlyPrice.queryByDateRange(resolver, new Date(0), new Date(t0)));
		assertEquals(0, rows(DayAverage.contentUri));
	}

	@Test
	public void newsAreTrimmedToTheFiftyNewestAndWatchersHearOfIt() throws Exception {
		// A one-element array lets the anonymous observer set a flag that the test can read.
		boolean[] changed = { false };
		resolver.registerContentObserver(NewsData.contentUri, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		List<NewsData> items = new ArrayList<>();
		// These are 53 items an hour apart; after trimming to 50 the newest (id 53) comes first
		// and the oldest kept is id 4, so ids 1 to 3 are dropped.
		for (int i = 1; i <= 53; i++) items.add(news(i, t0 + i * HOUR));
		NewsData.insertAll(resolver, items);
		NewsData.trimToLimit(resolver);
		// Runs pending main-looper work so that observer notifications are delivered before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();

		List<NewsData> kept = NewsData.getAll(resolver);
		assertEquals(50, kept.size());
		assertEquals("53", kept.get(0).id);
		assertEquals("4", kept.get(49).id);
		assertTrue(changed[0]);
	}

	@Test
	public void aBatchThatFailsStoresNothing() throws Exception {
		try {
			// Two items with the same id make the batch fail, and the count of 0 afterwards shows
			// the first item was not left behind either.
			NewsData.insertAll(resolver, Arrays.asList(news(1, t0), news(1, t0)));
			fail();
		} catch (Exception expected) {
		}
		assertEquals(0, rows(NewsData.contentUri));
	}
}
