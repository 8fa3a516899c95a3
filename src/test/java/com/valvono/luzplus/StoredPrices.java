/*
 * Helpers shared by screen tests. time() gives instants counted from today's midnight, storeDay
 * writes 24 rising hourly prices through HourlyPrice.insert, and picture renders a view to a PNG
 * only when pictures.dir is set.
 */
package com.valvono.luzplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.valvono.luzplus.providers.HourlyPrice;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Made-up hourly prices stored through the app's data store, and pictures of what the tests show. */
public final class StoredPrices {
	private StoredPrices() {
	}

	/** Midnight of today plus the given days and hours. */
	public static long time(int days, int hours) {
		Calendar calendar = AppUtils.getCalendar();
		AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
		calendar.add(Calendar.DAY_OF_YEAR, days);
		// Hours are added after the day, and past 23 they roll into the next day. For example,
		// time(0, 26) equals time(1, 2).
		calendar.add(Calendar.HOUR_OF_DAY, hours);
		return calendar.getTimeInMillis();
	}

	/** Stores a day whose hour h costs 0.10 + h/100 €/kWh (general), half that nightly, a third for vehicles. */
	public static void storeDay(Context context, int days) throws Exception {
		List<HourlyPrice> prices = new ArrayList<>();
		for (int hour = 0; hour < 24; hour++) {
			// Hour 0 costs 0.10 and hour 23 costs 0.33, the dearest hour, which the calculator
			// test relies on. The nightly and vehicle prices at hour 23 are 0.165 and 0.11.
			float general = 0.10f + hour / 100f;
			prices.add(new HourlyPrice(new java.util.Date(time(days, hour)), general, general / 2, general / 3));
		}
		HourlyPrice.insert(context.getContentResolver(), prices);
	}

	/** Writes the view's picture as name.png into the folder named by -Dpictures.dir, when given. */
	public static void picture(View view, String name) throws Exception {
		String dir = System.getProperty("pictures.dir");
		// Without the property nothing is drawn or written.
		if (dir == null) return;
		// A view with no parent has never been measured, so its width and height would be 0 and
		// createBitmap would fail.
		if (view.getParent() == null) {
			// A home-screen widget's views are not laid out by any window: the size of a 4 x 2 widget.
			view.measure(View.MeasureSpec.makeMeasureSpec(750, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(330, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 750, 330);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		new File(dir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
