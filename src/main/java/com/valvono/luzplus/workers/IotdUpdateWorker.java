/*
 * Downloads a picture at most once per calendar day into the cache file iotd.new and keeps the
 * daily job queued. doWork asks checkDue whether the feature is enabled and the file is stale,
 * downloads when due, and calls schedule again. schedule drops every queued job tagged "iotd" and
 * enqueues a single one-time request for shortly after the next midnight, needing an unmetered
 * network. checkDue decides staleness from the file's last-modified day.
 */
package com.valvono.luzplus.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.SignedDownloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class IotdUpdateWorker extends Worker {

    public IotdUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        try {
            Result result = checkDue(getApplicationContext());
            // Downloads only when checkDue returned Result.success(), its due case.
            if (result.equals(Result.success())) {
                downloadIotd();
            }
            // Reschedules for both the due and not-due cases. The disabled case, Result.failure(),
            // queues nothing.
            if (result.equals(Result.success()) || result.equals(Result.retry())) {
                schedule(getApplicationContext());
            }
            Log.d("IotdUpdateWorker", "Downloaded iotd picture");
        } catch (IOException e) {
            Log.e("IotdUpdateWorker", "Failed to download iotd picture", e);
            // A failed download still queues the next day's run, and reports the failure.
            schedule(getApplicationContext());
            return Result.failure();
        }
        // Success is returned whenever no exception was thrown, even when checkDue gave retry or
        // failure; those values only choose the download and reschedule steps above.
        return Result.success();
    }

    public static void schedule(Context context) {
        // Cancelling by tag first keeps a single queued request, and when the feature is disabled
        // nothing new is enqueued.
        WorkManager.getInstance().cancelAllWorkByTag("iotd");
        if (!AppPreferences.isIotdEnabled(context)) {
            return;
        }
        // Tomorrow at midnight plus a random offset of up to three hours
        Calendar calendar = Calendar.getInstance();
        // At 22:15 on day D this gives D+1 22:15, then clearing gives D+1 00:00, and a random
        // minute from 0 to 179 such as 150 rolls over to 02:30 because Calendar is lenient.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
        calendar.set(Calendar.MINUTE, new Random().nextInt(180));
        long time = calendar.getTimeInMillis();
        Log.d("IotdUpdateWorker", "Reschedule update to " + new Date(time));
        // Math.max keeps the delay from going negative if the target time has already passed.
        long delay = Math.max(0, time - Calendar.getInstance().getTimeInMillis());
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(IotdUpdateWorker.class)
                .addTag("iotd")
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance().enqueue(request);
    }

    private void downloadIotd() throws IOException {
        String url = String.format("http://services.example/services/%s", "iotd.php");
        byte[] downloadedData = SignedDownloader.downloadData(getApplicationContext(), url, "image/png", false);
        // A null result logs and returns without an exception, so doWork still reschedules and
        // returns success, and the old file keeps its date, so the next run finds it due again.
        if (downloadedData == null) {
            Log.e("IotdUpdateWorker", "Failed to download iotd");
            return;
        }
        // The picture is written straight to iotd.new, and this file's modification time is what
        // checkDue reads to decide whether a new download is due.
        File iotdFileTmp = new File(getApplicationContext().getCacheDir(), "iotd.new");
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(iotdFileTmp));
            os.write(downloadedData);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    // Due when the cached picture is missing or was written on another day
    private Result checkDue(Context context) {
        // When disabled, returns Result.failure(), so doWork neither downloads nor reschedules.
        if (!AppPreferences.isIotdEnabled(context)) {
            WorkManager.getInstance().cancelUniqueWork("iotd");
            return Result.failure();
        }
        // Both calendars are cleared below the day, so compareTo returns 0 exactly when the file
        // was last written on today's date.
        Calendar today = AppUtils.getCalendar();
        AppUtils.clearTimeFields(today, Calendar.DAY_OF_YEAR);
        File iotdFileTmp = new File(context.getCacheDir(), "iotd.new");
        Calendar iotdDate = AppUtils.getCalendar();
        // lastModified is 0 for a missing file, which the exists check below makes due.
        iotdDate.setTimeInMillis(iotdFileTmp.lastModified());
        AppUtils.clearTimeFields(iotdDate, Calendar.DAY_OF_YEAR);
        if (iotdFileTmp.exists() && today.compareTo(iotdDate) == 0) {
            Log.d("IotdUpdateWorker", "Download not due yet");
            // Not due gives retry, which doWork treats as reschedule without downloading.
            return Result.retry();
        }
        return Result.success();
    }
}
