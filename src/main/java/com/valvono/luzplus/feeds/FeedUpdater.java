/*
 * Kicks off the feed workers once at app start: the market price and forecast workers schedule
 * their next runs, the news worker is rescheduled, and one image-of-the-day run is enqueued at
 * once under the tag "iotd". WorkManager holds that run until an unmetered network is available.
 */
package com.valvono.luzplus.feeds;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.valvono.luzplus.workers.IotdUpdateWorker;
import com.valvono.luzplus.workers.MarketDataUpdateWorker;
import com.valvono.luzplus.workers.MarketForecastDataUpdateWorker;
import com.valvono.luzplus.workers.NewsUpdateWorker;

/**
 * Starts the background downloads at app start. Each worker then decides by its own rules
 * (auto-download, Wi-Fi only, throttling) whether to download, and schedules its next run.
 */
public class FeedUpdater {
	
	public static void start(Context context) {
		MarketDataUpdateWorker.scheduleNextUpdate(context);
		MarketForecastDataUpdateWorker.scheduleNextUpdate(context);
		NewsUpdateWorker.reschedule(context);
		// The picture worker's own schedule waits for the next night; one run now fetches a
		// missing or stale picture and then schedules that.
		WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(IotdUpdateWorker.class)
				.addTag("iotd")
				.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build())
				.build());
	}
	
}
