/*
 * Opens LuzPlusActivity on the news screen after storing items through NewsData and the content
 * resolver. It then checks the list against the stored items, what the server StandInServer starts
 * sends, the pictures in the image cache and the read state. With a recent last download recorded,
 * opening shows only the stored items; with none, the screen downloads at once. waitFor is the
 * common step: it alternates main-looper time with real sleeps so downloads and list updates can
 * finish before the checks.
 */
package com.valvono.luzplus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.LuzPlusActivity;
import com.valvono.luzplus.LuzPlusTestRunner;
import com.valvono.luzplus.R;
import com.valvono.luzplus.TestSetup;
import com.valvono.luzplus.providers.NewsData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The news screen as LuzPlusActivity shows it (extra "fragment" = "news"), with the stand-in news service. */
@RunWith(LuzPlusTestRunner.class)
public class NewsFragmentTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<LuzPlusActivity> controller;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		TestSetup.runWorkInline(context);
	}

	private static NewsData news(String id, String date, String imageType) {
		// The date is parsed with its offset and kept as the same instant, so "+01:00" and "Z"
		// items still sort by true time. URL, title and content come from the id, and the image
		// field is "image-" plus the id only when an image type is given.
		return new NewsData(id, new Date(java.time.OffsetDateTime.parse(date).toInstant().toEpochMilli()),
				"http://news-service.example/articles/" + id, "Title " + id, "Content " + id,
				imageType == null ? "" : "image-" + id, imageType);
	}

	private void store(NewsData... items) throws Exception {
		NewsData.insertAll(context.getContentResolver(), Arrays.asList(items));
	}

	private LuzPlusActivity showNews() {
		controller = Robolectric.buildActivity(LuzPlusActivity.class,
				new Intent(context, LuzPlusActivity.class).putExtra("fragment", "news")).setup().visible();
		return controller.get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of 50 ms looper time plus 20 ms of real sleep. The final assert fails
		// the test if the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Uri urlAt(RecyclerView list, int position) {
		// The row's tag holds its article Uri. The index counts the list's laid-out children, so 0
		// is the top row.
		return (Uri) list.getChildAt(position).getTag();
	}

	@Test
	public void storedNewsNewestFirstWithImagesRefreshAddsNewOnesAndTapOpensArticle() throws Exception {
		// The service's first two items are stored, 102 with its picture in the cache.
		store(news("101", "2024-01-08T09:15:00+01:00", null), news("102", "2024-01-15T17:40:00Z", "image/png"));
		// The cache file is named by id and type, here 102.png for image/png, the naming
		// imageFileIsNamedByItsType checks.
		File image = new File(NewsData.getImageDir(context), "102.png");
		image.getParentFile().mkdirs();
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(image)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A download recorded now keeps the screen from fetching when it opens, so only the two
		// stored items show.
		AppPreferences.setLastNewsDataDownload(context, System.currentTimeMillis());

		LuzPlusActivity activity = showNews();
		RecyclerView list = activity.findViewById(R.id.news_list);
		waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() > 0);
		assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
		// 102 is later than 101, so it heads the list.
		assertEquals("http://news-service.example/articles/102", urlAt(list, 0).toString());
		View first = list.getChildAt(0);
		assertEquals("Title 102", ((android.widget.TextView) first.findViewById(R.id.news_item_title)).getText().toString());
		// The info line starts with the article's host.
		assertTrue(((android.widget.TextView) first.findViewById(R.id.news_item_info)).getText().toString()
				.startsWith("news-service.example"));
		assertEquals(View.VISIBLE, first.findViewById(R.id.news_item_image).getVisibility());
		assertNotNull(((android.widget.ImageView) first.findViewById(R.id.news_item_image)).getDrawable());
		// 101 has no image type, so its row hides the image view.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.news_item_image).getVisibility());

		// Pull-to-refresh: the service sends what came after 102, with the picture of 104.
		((NewsFragment) activity.getSupportFragmentManager().findFragmentByTag("news")).onRefresh();
		waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0);
		assertEquals("http://news-service.example/articles/104", urlAt(list, 0).toString());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.news_item_image).getVisibility());
		// The refresh also saved 104's picture under its cache name.
		assertTrue(new File(NewsData.getImageDir(context), "104.png").isFile());

		list.getChildAt(0).findViewById(R.id.news_item_content).performClick();
		// The shadow activity records the started intent instead of opening it, so its action and
		// URL can be read.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://news-service.example/articles/104", opened.getDataString());
	}

	@Test
	public void withNoNewsShowsEmptyViewThenFirstDownloadFillsList() throws Exception {
		LuzPlusActivity activity = showNews();
		RecyclerView list = activity.findViewById(R.id.news_list);
		// With nothing stored, the empty view takes the list's place.
		assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.GONE, list.getVisibility());

		// Nothing downloaded yet: the screen fetches the news itself.
		waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0);
		assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
		// The spinner has stopped once the first download is in.
		assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
	}

	@Test
	public void viewingMarksNewsReadAndOnlyLaterNewsCountsUnread() throws Exception {
		store(news("a1", "2024-03-01T10:00:00Z", null), news("a2", "2024-03-02T10:00:00Z", null));
		AppPreferences.setLastNewsDataDownload(context, System.currentTimeMillis());
		// Both stored items start unread.
		assertEquals(2, NewsData.countUnread(context));

		showNews();
		waitFor(() -> NewsData.countUnread(context) == 0);
		// The activity is torn down so no open screen marks the next item as read.
		controller.pause().stop().destroy();

		store(news("a3", "2024-03-03T10:00:00Z", null));
		// Only the item stored after viewing counts as unread.
		assertEquals(1, NewsData.countUnread(context));
	}

	@Test
	public void imageFileIsNamedByItsType() {
		File dir = NewsData.getImageDir(context);
		// The type matches regardless of case. A type with no known extension, as webp here, gives
		// the bare id, and no type gives no file.
		assertEquals(new File(dir, "n1.jpeg"), news("n1", "2024-03-01T10:00:00Z", "IMAGE/JPEG").getImageFile(context));
		assertEquals(new File(dir, "n2.gif"), news("n2", "2024-03-01T10:00:00Z", "image/gif").getImageFile(context));
		assertEquals(new File(dir, "n3"), news("n3", "2024-03-01T10:00:00Z", "image/webp").getImageFile(context));
		assertEquals(null, news("n4", "2024-03-01T10:00:00Z", null).getImageFile(context));
	}

	@Test
	public void manualRefreshWithNothingNewStopsSpinnerAndKeepsList() throws Exception {
		// 104 is the service's latest item, so it has nothing newer to send.
		store(news("104", "2024-02-20T12:30:00Z", null));
		AppPreferences.setLastNewsDataDownload(context, System.currentTimeMillis());
		LuzPlusActivity activity = showNews();
		RecyclerView list = activity.findViewById(R.id.news_list);
		SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
		waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() > 0);

		View refreshButton = activity.findViewById(R.id.refresh);
		// The refresh button starts a manual download; the wait ends once the spinner stops.
		refreshButton.performClick();
		waitFor(() -> !refresh.isRefreshing());
		// Half a second more lets any late update reach the adapter before the count is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, list.getAdapter().getItemCount());
		// The manual download time is recorded even when nothing new came.
		assertTrue(AppPreferences.getLastManualNewsDataDownload(context) > 0);
	}
}
