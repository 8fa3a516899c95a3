/*
 * Runs the download workers for market prices, forecast, news and the picture of the day against a
 * local server started through StandInServer, and checks what reaches the content provider,
 * preferences, broadcasts and the work queue. Each test starts a run either through a worker's
 * enqueue helper or as a plain OneTimeWorkRequest through runAutomatically. Afterwards pending and
 * pendingDelay read the ENQUEUED follow-up run by its tag. The default time zone is set before
 * each test and restored after it, since day boundaries follow that zone.
 */
package com.valvono.luzplus.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.LuzPlusTestRunner;
import com.valvono.luzplus.SignedDownloader;
import com.valvono.luzplus.TestSetup;
import com.valvono.luzplus.feeds.FeedUpdater;
import com.valvono.luzplus.providers.HourlyPrice;
import com.valvono.luzplus.providers.MarketForecastData;
import com.valvono.luzplus.providers.NewsData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.PriceService;
import standin.StandInServer;

@RunWith(LuzPlusTestRunner.class)
public class DownloadWorkersTest {

	private static final long MINUTE = 60_000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	/**
	 * Saved so that tearDown can restore the JVM-wide default that setUp changes.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// The app's users, and the market's days, are in Spain.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		StandInServer.start();
		// Called after the server starts; the tests assert right after enqueueing, so the work has
		// to be done by the time the enqueue call returns.
		TestSetup.runWorkInline(app);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Midnight of today plus the given days. */
	private static Date day(int days) {
		Calendar calendar = AppUtils.getCalendar();
		// Clearing the fields from DAY_OF_YEAR down leaves local midnight in the zone set by
		// setUp.
		AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return calendar.getTime();
	}

	/** The stand-in's hourly prices of today plus the given days: [tariff][hour] in euros per MWh. */
	private static double[][] served(int days) throws Exception {
		LocalDate date = LocalDate.now().plusDays(days);
		// Only the first result of the one-day range is used; its prices are per MWh, which is why
		// the asserts divide by 1000 to compare with per-kWh values.
		return PriceService.hourlyPrices(date, date).get(0).prices;
	}

	private List<HourlyPrice> prices(Date from, Date to) {
		return HourlyPrice.queryByDateRange(resolver, from, to);
	}

	private boolean pending(String tag) throws Exception {
		return pendingDelay(tag) >= 0;
	}

	/** The initial delay of the tag's pending run, in minutes; -1 without one. */
	private long pendingDelay(String tag) throws Exception {
		for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(tag).get()) {
			// initialDelay is kept on the WorkSpec rather than on WorkInfo, so it is read from
			// WorkManager's own database; integer division truncates to whole minutes, for example
			// 14_399_999 ms gives 239.
			if (info.getState() == WorkInfo.State.ENQUEUED) return WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString()).initialDelay / MINUTE;
		}
		return -1;
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		// Strips the shared action prefix so that expectations can use short names.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction().replace("com.valvono.luzplus.action.", ""));
		return actions;
	}

	private void runAutomatically(Class<? extends androidx.work.ListenableWorker> worker) {
		WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(worker));
	}

	@Test
	public void startSchedulesTheFourDownloads() throws Exception {
		FeedUpdater.start(app);
		// Each download has its own tag, and start must leave one enqueued run under every tag.
		assertTrue(pending("market") && pending("fmarket") && pending("news") && pending("iotd"));
	}

	@Test
	public void pricesOfTodayAndTomorrowAreDownloaded() throws Exception {
		MarketDataUpdateWorker.enqueueNow(true);

		List<HourlyPrice> today = prices(day(0), day(1));
		assertEquals(served(0)[0].length, today.size());
		// Tariff 2's price for the first hour, converted from per MWh to per kWh.
		assertEquals(served(0)[2][0] / 1000, today.get(0).getPrice(2), 1e-6);
		assertEquals(served(1)[0].length, prices(day(1), day(2)).size());
		assertTrue(broadcasts().containsAll(List.of("MARKET_DATA_REFRESH_STARTED", "MARKET_DATA_REFRESH_FINISHED")));
		assertTrue(AppPreferences.getLastMarketDataDownload(app) > 0);
		assertTrue(pending("market"));
	}

	@Test
	public void forecastIsDownloadedUnderItsOwnTime() throws Exception {
		MarketForecastDataUpdateWorker.enqueueNow(true);

		assertEquals(served(2)[0].length, MarketForecastData.queryByDateRange(resolver, day(2), day(3)).size());
		assertTrue(AppPreferences.getLastMarketForecastDataDownload(app) > 0);
		// Only the forecast's time is set; the news time stays at 0.
		assertEquals(0, AppPreferences.getLastNewsDataDownload(app));
		assertTrue(pending("fmarket"));
	}

	@Test
	public void newsAreDownloadedWithTheirPictures() throws Exception {
		NewsUpdateWorker.enqueueManualUpdate(true);

		List<NewsData> news = NewsData.getAll(resolver);
		assertEquals(4, news.size());
		assertEquals("104", news.get(0).id);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ").parse("2024-01-08T09:15+0100"), news.get(3).publishDate);
		assertTrue(news.get(0).getImageFile(app).length() > 0);
		// The second news item has no stored picture, so getImageFile returns null for it.
		assertNull(news.get(1).getImageFile(app));
		Intent finished = shadowOf(app).getBroadcastIntents().get(0);
		assertTrue(finished.getBooleanExtra("new_data", false));
		assertTrue(pending("news"));
	}

	@Test
	public void aMissingPictureOfTheDayIsDue() throws Exception {
		runAutomatically(IotdUpdateWorker.class);

		assertTrue(new File(app.getCacheDir(), "iotd.new").length() > 0);
		assertTrue(pending("iotd"));
	}

	@Test
	public void aFailedPictureDownloadStillSchedulesTheNextDay() throws Exception {
		// With the server stopped the download fails, yet the next day's run must still be queued.
		StandInServer.stop();
		runAutomatically(IotdUpdateWorker.class);

		assertTrue(pending("iotd"));
	}

	@Test
	public void aScheduledNewsRunIsFollowedFourHoursLater() throws Exception {
		// The last news download is set five hours back, so the run downloads, and the follow-up
		// delay has to exceed 180 minutes.
		AppPreferences.setLastNewsDataDownload(app, System.currentTimeMillis() - 5 * 60 * MINUTE);
		runAutomatically(NewsUpdateWorker.class);

		assertEquals(4, NewsData.getAll(resolver).size());
		assertTrue(pendingDelay("news") > 3 * 60);
	}

	@Test
	public void aFailedForecastRunWaitsForItsNextTurn() throws Exception {
		// The last forecast download is set five hours back so the run goes ahead, and the server
		// is then stopped so that the run fails.
		AppPreferences.setLastMarketForecastDataDownload(app, System.currentTimeMillis() - 5 * 60 * MINUTE);
		StandInServer.stop();
		long start = System.currentTimeMillis();
		runAutomatically(MarketForecastDataUpdateWorker.class);

		assertEquals(0, MarketForecastData.count(resolver));
		// The run's time is its own: the next automatic run within 30 minutes downloads nothing.
		assertTrue(AppPreferences.getLastMarketForecastDataDownload(app) >= start);
		assertEquals(0, AppPreferences.getLastNewsDataDownload(app));
	}

	@Test
	public void anAutomaticRunSoonAfterADownloadDownloadsNothing() throws Exception {
		// A download five minutes ago is recent enough that the run stores nothing, though the
		// next run is still queued.
		AppPreferences.setLastMarketDataDownload(app, System.currentTimeMillis() - 5 * MINUTE);
		runAutomatically(MarketDataUpdateWorker.class);

		assertEquals(Collections.emptyList(), prices(day(0), day(2)));
		assertTrue(pending("market"));
	}

	@Test
	public void aLongGapDownloadsOnlyTheLast190Days() throws Exception {
		// With a lone row 200 days back and a last download one day ago, downloading starts at day
		// -189, so only that row lies before it.
		HourlyPrice.insert(resolver, new ArrayList<>(Collections.singletonList(new HourlyPrice(day(-200), 0.1f, 0.1f, 0.1f))));
		AppPreferences.setLastMarketDataDownload(app, System.currentTimeMillis() - 24 * 60 * MINUTE);
		MarketDataUpdateWorker.enqueueNow(true);

		assertEquals(1, prices(day(-200), day(-189)).size());
		assertFalse(prices(day(-189), day(-188)).isEmpty());
		assertFalse(prices(day(1), day(2)).isEmpty());
	}

	@Test
	public void aGapUnder190DaysDownloadsOnlyTheMissingDays() throws Exception {
		// The newest stored row is at day -100, so downloading resumes at day -99 and adds nothing
		// before it.
		HourlyPrice.insert(resolver, new ArrayList<>(Collections.singletonList(new HourlyPrice(day(-100), 0.1f, 0.1f, 0.1f))));
		AppPreferences.setLastMarketDataDownload(app, System.currentTimeMillis() - 24 * 60 * MINUTE);
		MarketDataUpdateWorker.enqueueNow(true);

		assertEquals(1, prices(day(-200), day(-99)).size());
		assertFalse(prices(day(-99), day(-98)).isEmpty());
	}

	@Test
	public void automaticRunsWaitForWifiWhenAskedTo() throws Exception {
		// commit writes synchronously, so the worker reads the new value when it runs.
		AppPreferences.getDefaultPreferences(app).edit().putBoolean("pref_data_over_wifi_only", true).commit();
		runAutomatically(MarketDataUpdateWorker.class);

		assertEquals(Collections.emptyList(), prices(day(0), day(2)));
		// The run's result arrives in the second broadcast, whose refresh extra must be false
		// while the run waits for Wi-Fi.
		assertFalse(shadowOf(app).getBroadcastIntents().get(1).getBooleanExtra("refresh", true));
	}

	@Test
	public void noDownloadsAndNoNextRunWhenAutomaticDownloadIsOff() throws Exception {
		AppPreferences.getDefaultPreferences(app).edit().putBoolean("pref_auto_download_data", false).commit();
		MarketDataUpdateWorker.enqueueNow(true);

		assertEquals(Collections.emptyList(), prices(day(0), day(2)));
		// With automatic download off, even this run downloads nothing and queues no next run.
		assertFalse(pending("market"));
	}

	@Test
	public void emptyAndFailedAnswersStoreNothing() throws Exception {
		Calendar today = AppUtils.getMarketCalendar();
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// A range that ends before it starts, today to yesterday, returns false and stores
		// nothing.
		assertFalse(MarketDataUpdateWorker.downloadPvpcData(app, today, yesterday));
		assertEquals(0, HourlyPrice.getLastTimestamp(resolver));
		// A picture request that the server does not answer with data yields null.
		assertNull(SignedDownloader.downloadData(app, "http://news-service.example/services/news_img.php?id=103", null, true));
	}
}
