/*
 * Runs as a WorkManager job that fetches news items from a web service, caches their images on
 * disk, stores the items through the NewsData provider and broadcasts when it finishes. doWork
 * first gates the run with resolveUpdateResult (auto-download setting, a one-minute throttle for
 * manual runs, network and Wi-Fi rules), then downloadNews fetches, parses, downloads images,
 * inserts and trims, in that order. All requests carry the tag "news", and reschedule and
 * enqueueManualUpdate cancel every tagged request before enqueueing their own. The "manual" input
 * flag set by those two methods is read back through isManualUpdate, and the last-download time
 * that doWork stores sets the delay reschedule computes.
 */
package com.valvono.luzplus.workers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.SignedDownloader;
import com.valvono.luzplus.providers.NewsData;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsUpdateWorker extends Worker {
    private static final String LOGTAG = "NewsUpdateWorker";

    public NewsUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // The returned Result is only a three-way flag for what follows: failure means auto
        // download is off, retry means throttled or no suitable network, success means go ahead.
        // doWork itself always reports success to WorkManager.
        Result checkResult = resolveUpdateResult(getApplicationContext());

        boolean newData = false;
        // newData stays false unless the gate passed and downloadNews reached its end.
        if (checkResult.equals(Result.success())) {
            newData = downloadNews();
        }

        // Stored on every run, even when nothing was downloaded, and before reschedule reads it, so
        // the next scheduled run moves 4 hours out.
        AppPreferences.setLastNewsDataDownload(getApplicationContext(), System.currentTimeMillis());

        // The path that returns Result.failure() (auto download disabled) schedules nothing further.
        if (checkResult.equals(Result.success()) || checkResult.equals(Result.retry())){
            reschedule(getApplicationContext());
        }

        Log.d(LOGTAG, "Downloaded news");

        // Only a manual run that went ahead starts the one-minute block.
        if (isManualUpdate() && checkResult.equals(Result.success())) {
            AppPreferences.setLastManualNewsDataDownload(getApplicationContext(), System.currentTimeMillis());
        }
        // The throttled and no-network paths (Result.retry()) already sent theirs.
        if (!checkResult.equals(Result.retry())) {
            sendFinishedBroadcast(getApplicationContext(), isManualUpdate(), newData);
        }
        return Result.success();
    }

    /**
     * With auto download off, this only cancels. Otherwise it queues one automatic run at the
     * later of two minutes from now and four hours after the last download. Example: last download
     * 10:00 and now 11:00 gives 14:00, a three-hour delay; last download 09:00 and now 13:59 gives
     * 14:01, two minutes.
     */
    public static void reschedule(Context context) {
        cancelUpdates();
        if (!AppPreferences.isAutoDownloadEnabled(context)) {
            return;
        }

        long lastDownload = AppPreferences.getLastNewsDataDownload(context);

        Calendar target = Calendar.getInstance();
        target.add(Calendar.MINUTE, 2);

        long target_time = target.getTimeInMillis();
        // A negative stored value skips the four-hour floor and leaves the two-minute target.
        if (lastDownload >= 0) {
            // at least 4 hours after the last download
            target_time = Math.max(target_time, lastDownload + 14400000L);
        }

        Log.d(LOGTAG, "Reschedule update to " + new Date(target_time));

        long delta_time = target_time - Calendar.getInstance().getTimeInMillis();
        // Clamped so a late clock read can never produce a negative initial delay.
        delta_time = Math.max(0, delta_time);
        // Only scheduled runs wait for a connection. Manual requests have no constraint, so an
        // offline manual run reaches the network check in resolveUpdateResult instead.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putBoolean("manual", false)
                .build();

        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(NewsUpdateWorker.class)
                .addTag("news")
                .setInitialDelay(delta_time, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance().enqueue(worker);
    }

    /**
     * Runs at once with no network constraint. Passing false gives an immediate run that is
     * treated as automatic: no throttle, and the Wi-Fi-only rule applies.
     */
    public static void enqueueManualUpdate(boolean manual) {
        cancelUpdates();

        Data inputData = new Data.Builder()
                .putBoolean("manual", manual)
                .build();

        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(NewsUpdateWorker.class)
                .addTag("news")
                .setInitialDelay(0, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance().enqueue(worker);
    }

    public static void cancelUpdates() {
        WorkManager.getInstance().cancelAllWorkByTag("news");
    }
    /**
     * Both early-return paths that return retry broadcast a finished event here with new_data
     * false, which is why doWork skips its own broadcast for retry.
     */
    private Result resolveUpdateResult(Context context) {
        if (!AppPreferences.isAutoDownloadEnabled(context)) {
            WorkManager.getInstance().cancelUniqueWork("news");
            return Result.failure();
        }

        boolean manual_update = isManualUpdate();
        // Example: a manual run 30 seconds after the last counted manual download gives 30000,
        // which is below 60000, so the run is throttled.
        long manual_update_td = System.currentTimeMillis() - AppPreferences.getLastManualNewsDataDownload(context);
        if (manual_update && manual_update_td < 60000) {
            Log.d(LOGTAG, "Manual update not due yet");
            sendFinishedBroadcast(context, true, false);
            return Result.retry();
        }

        boolean network_availability = AppUtils.isNetworkAvailable(context);
        boolean wifi_availability = AppUtils.isWifiNetworkAvailable(context);
        boolean wifi_only = AppPreferences.isDataOverWifiOnly(context);
        // Every run needs some network. The Wi-Fi-only setting binds automatic runs only, so a
        // manual run over mobile data with Wi-Fi-only on still proceeds.
        if (!network_availability || (!manual_update && wifi_only && !wifi_availability)) {
            sendFinishedBroadcast(context, manual_update, false);
            return Result.retry();
        }
        return Result.success();
    }

    /**
     * Returns true only when the fetch, parse and insert all succeed. Image failures never change
     * the result, and a failed trim is logged but still counts as new data.
     */
    private boolean downloadNews() {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        String string_url = "http://news-service.example/services/%s";
        String string_url_arg = "news.php?lid=%s";
        // The id of the latest stored item goes into the lid query parameter of the request.
        String latest_id = NewsData.getLatestId(resolver);
        string_url = String.format(string_url, String.format(string_url_arg, latest_id));

        String news_json;
        try {
            byte [] news_data = SignedDownloader.downloadData(getApplicationContext(), string_url, "application/json", true);
            if (news_data == null) {
                Log.e(LOGTAG, "Failed to download news data: " + string_url);
                return false;
            }

            // The response body is decoded as UTF-8 before it is parsed as JSON.
            news_json = new String(news_data, "UTF-8");
        } catch (Exception e) {
            Log.e(LOGTAG, "Exception while download news data: " + string_url, e);
            return false;
        }

        List<NewsData> news;
        try {
            news = parseNews(news_json);

            if (news == null) {
                Log.e(LOGTAG, "Failed to parse news data: " + string_url);
                return false;
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Exception while parse news data: " + string_url, e);
            return false;
        }

        // Images are fetched before the insert, so getAll in downloadImages sees only the items
        // stored earlier; that is why it appends the new list itself.
        downloadImages(news);

        try{
            NewsData.insertAll(resolver, news);
            Log.d(LOGTAG, "Downloaded " + news.size() + " news");
        } catch (Exception e) {
            Log.e(LOGTAG, "Exception while save news data: " + string_url, e);
            return false;
        }

        try{
            // Runs after images were handled, so image files of items trimmed here are purged on a
            // later run, once those items are gone from getAll.
            NewsData.trimToLimit(resolver);
        } catch (Exception e) {
            Log.e(LOGTAG, "Exception while truncate news data", e);
        }

        return true;
    }

    /**
     * Every field is required. A missing key makes getString throw JSONException and a bad date
     * makes parse throw ParseException, so one bad item aborts the whole batch, and the caller
     * catches it. This never returns null; an empty array gives an empty list.
     */
    private List<NewsData> parseNews(String news_json) throws ParseException, JSONException {
        // The pattern expects milliseconds and a numeric zone such as +0100, so the date text is
        // passed through normalizeIsoDate before parsing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        List<NewsData> news = new ArrayList<>();

        JSONArray list = new JSONArray(news_json);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String news_id = item.getString("id");
            String news_date_str = SignedDownloader.normalizeIsoDate(item.getString("date"));
            Date news_date = dateFormat.parse(news_date_str);
            String news_url = item.getString("url");
            String news_title = item.getString("title");
            String news_content = item.getString("content");
            String news_image = item.getString("image");
            String news_image_type = item.getString("image_type");

            news.add(new NewsData(news_id, news_date, news_url,
                    news_title, news_content, news_image, news_image_type));
        }

        return news;
    }

    /**
     * Covers both stored and new items. Items with an empty image are skipped, and a file is
     * fetched only when it does not yet exist. Any failure outside the per-image try is caught and
     * logged at the end, so image work never stops the news insert.
     */
    private void downloadImages(List<NewsData> news) {
        try {
            Context context = getApplicationContext();
            File image_directory = NewsData.getImageDir(context);
            // The return value is ignored; the call also works when the directory already exists.
            image_directory.mkdir();

            List<NewsData> cached_news = NewsData.getAll(context.getContentResolver());
            cached_news.addAll(news);
            for (NewsData item: cached_news) {
                if (TextUtils.isEmpty(item.image)) {
                    continue;
                }

                File image_file = item.getImageFile(context);
                if (image_file != null && !image_file.exists()) {
                    // Images are requested by item id, not through the image field.
                    String file_url = "http://news-service.example/services/%s";
                    String file_url_arg = "news_img.php?id=%s";
                    String file_id = item.id;
                    file_url = String.format(file_url, String.format(file_url_arg, file_id));

                    try {
                        byte [] image_data = SignedDownloader.downloadData(context, file_url, null, true);
                        if (image_data == null) {
                            Log.e(LOGTAG, "Failed to download news image data: " + file_url);
                            continue;
                        }

                        FileOutputStream out = new FileOutputStream(image_file);
                        try {
                            out.write(image_data);
                        } finally {
                            out.close();
                        }
                    } catch (Exception e) {
                        Log.e(LOGTAG, "Exception while download news image data: " + file_url, e);
                        // A partly written file would count as present and never be fetched again.
                        image_file.delete();
                    }
                }
            }

            // apply some purging of unused files
            for (File file: image_directory.listFiles()) {
                // A file survives only when it matches the image file of a stored or newly fetched
                // item. Anything else in the directory is deleted.
                boolean keep_file = false;
                for (NewsData item: cached_news) {
                    if (file.equals(item.getImageFile(context))) {
                        keep_file = true;
                        break;
                    }
                }
                if (!keep_file) {
                    file.delete();
                }
            }

        } catch (Exception e) {
            Log.e(LOGTAG, "Exception while perform image download", e);
        }
    }

    /**
     * The intent is limited to this app's package. new_data carries whether fresh news was stored,
     * and manual carries the run's flag.
     */
    private static void sendFinishedBroadcast(Context context, boolean manual, boolean success) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("com.valvono.luzplus.action.NEWS_DOWNLOAD_FINISHED");
        intent.putExtra("manual", manual);
        intent.putExtra("new_data", success);
        context.sendBroadcast(intent);
    }

    /**
     * A request without the flag counts as automatic.
     */
    private boolean isManualUpdate() {
        return getInputData().getBoolean("manual", false);
    }
}
