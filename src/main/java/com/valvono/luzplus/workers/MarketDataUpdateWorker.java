/*
 * Keeps a local store of daily and hourly electricity market prices up to date through
 * WorkManager. Each run of doWork asks resolveUpdateResult whether to go ahead. If it may, the run
 * downloads a date range of prices as JSON through SignedDownloader, parses it into day averages
 * mapped to their hourly price lists, and writes both to the content providers. Unless auto
 * download is off, the run then queues the next one-time request through scheduleNextUpdate, which
 * aims for 20:20 market time and retries at shorter intervals after that. Scheduling and run
 * checks share state only through AppPreferences timestamps, and every enqueue first cancels all
 * requests carrying the same tag.
 */
package com.valvono.luzplus.workers;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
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
import com.valvono.luzplus.providers.DayAverage;
import com.valvono.luzplus.providers.HourlyPrice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketDataUpdateWorker extends Worker {
    private static final String LOG_TAG = "MarketDataUpdateWorker";
    /**
     * Tag put on every request this worker enqueues; cancelPending removes every request that
     * carries it.
     */
    private static final String WORK_NAME = "market";
    /**
     * An unforced automatic run is skipped if the last recorded download was less than 10 × 60,000
     * ms = 600,000 ms ago.
     */
    private static final long AUTO_UPDATE_MIN_INTERVAL = 10 * 60_000L;
    /**
     * Minimum gap between manual runs that went ahead, measured from the last manual run time
     * rather than the last download.
     */
    private static final long MANUAL_UPDATE_MIN_INTERVAL = 60_000L;
    /**
     * Passed as the notification tag, with id 1, in cancelNotification.
     */
    private static final String NOTIFICATION_CHANNEL = "luzplus_new_market_data_notification";

    public MarketDataUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The start is announced before any checks, so listeners get a started and a finished
        // broadcast even when the run is skipped.
        broadcastRefreshState(true, true);

        // A download is tried only when resolveUpdateResult returns Result.success(). Result.success() and
        // Result.retry() both schedule a new run. The auto-download-disabled path returns Result.failure()
        // and schedules nothing from here.
        Result requestResult = resolveUpdateResult(getApplicationContext());
        boolean dataDownloaded = false;
        if (requestResult.equals(Result.success())) {
            // downloadIfNeeded also returns true when no download was ever recorded, so the first
            // run stores a download time even if the request itself failed.
            dataDownloaded = downloadIfNeeded(getApplicationContext());
        }

        if (requestResult.equals(Result.success()) || requestResult.equals(Result.retry())) {
            // Scheduling happens before this run's download time is stored below, so
            // scheduleNextUpdate works from the previous recorded download.
            scheduleNextUpdate(getApplicationContext());
        }

        if (dataDownloaded) {
            Log.d(LOG_TAG, "Downloaded market data");
            AppPreferences.setLastMarketDataDownload(getApplicationContext(), System.currentTimeMillis());
        }
        // Only a manual run that went ahead starts the one-minute window.
        if (isManualRequest() && requestResult.equals(Result.success())) {
            AppPreferences.setLastManualMarketDataDownload(getApplicationContext(), System.currentTimeMillis());
        }

        broadcastRefreshState(false, true);
        Log.i(LOG_TAG, "Truncating Market database");
        // Runs after every pass, whether or not anything was downloaded.
        HourlyPrice.truncate(getApplicationContext().getContentResolver());
        DayAverage.truncate(getApplicationContext().getContentResolver());
        // The outcome of resolveUpdateResult never reaches WorkManager, so a skipped run is
        // retried only through the request queued by scheduleNextUpdate.
        return Result.success();
    }

    /**
     * Picks the next automatic run from the last recorded download and the current time, with
     * 20:20 market time as the daily target. Example with the last download yesterday: a call at
     * 19:00 picks today at 20:20 plus a random offset; a call at 21:00 falls in the ten-minute
     * window and picks 21:10. Past that window it picks now plus 30 minutes. Once a download at or
     * after today's 20:20 is recorded, it picks tomorrow at 20:20 plus the offset.
     */
    public static void scheduleNextUpdate(@NonNull Context context) {
        long baseTime;
        Calendar todayTime = AppUtils.getMarketCalendar();
        AppUtils.clearTimeFields(todayTime, Calendar.DAY_OF_YEAR);
        todayTime.set(Calendar.HOUR_OF_DAY, 20);
        todayTime.set(Calendar.MINUTE, 20);
        Calendar todayMaxTime = (Calendar) todayTime.clone();
        todayMaxTime.add(Calendar.HOUR_OF_DAY, 2);
        // Upper bound of the ten-minute retry window: two hours after 20:20, passed through
        // clearTimeFields at hour level.
        AppUtils.clearTimeFields(todayMaxTime, Calendar.HOUR_OF_DAY);
        Calendar tomorrowTime = (Calendar) todayTime.clone();
        tomorrowTime.add(Calendar.DAY_OF_YEAR, 1);
        // Cutoff for the 30-minute retries: tomorrow's date passed through clearTimeFields at day
        // level.
        AppUtils.clearTimeFields(tomorrowTime, Calendar.DAY_OF_YEAR);
        Calendar tomorrowMinTime = (Calendar) todayTime.clone();
        // Tomorrow at 20:20, the fallback target.
        tomorrowMinTime.add(Calendar.DAY_OF_YEAR, 1);
        // Random jitter of 0 to 299,999 ms, just under five minutes, added only to the two 20:20
        // targets.
        long offset = new Random().nextInt(5 * 60_000);
        long lastUpdateTime = AppPreferences.getLastMarketDataDownload(context);
        long todayTimeMillis = todayTime.getTimeInMillis();
        long todayMaxTimeMillis = todayMaxTime.getTimeInMillis();
        long tomorrowTimeMillis = tomorrowTime.getTimeInMillis();
        long tomorrowMinTimeMillis = tomorrowMinTime.getTimeInMillis();
        long currentTimeMillis = System.currentTimeMillis();
        if (lastUpdateTime == 0) {
            // If no data saved then retry in a few
            Log.d(LOG_TAG, "Reschedule to now");
            // Half a second ahead; scheduleUpdateAt turns this into a near-zero delay.
            baseTime = currentTimeMillis + 500;
        } else if ((lastUpdateTime < todayTimeMillis) && (currentTimeMillis < todayTimeMillis)) {
            // Update today (after 20:20)
            Log.d(LOG_TAG, "Reschedule to today");
            baseTime = todayTimeMillis + offset;
        } else if ((lastUpdateTime < todayTimeMillis) && (currentTimeMillis >= todayTimeMillis) && (currentTimeMillis < todayMaxTimeMillis)) {
            // Retries update every 10 minutes after 20:20
            Log.d(LOG_TAG, "Reschedule to next 10 minutes today");
            baseTime = currentTimeMillis + 10 * 60_000L;
        } else if ((lastUpdateTime < todayTimeMillis) && (currentTimeMillis >= todayTimeMillis) && (currentTimeMillis < tomorrowTimeMillis)) {
            // Try update once every 30 mins until giving up
            Log.d(LOG_TAG, "Reschedule to next 30 minutes today");
            baseTime = currentTimeMillis + 30 * 60_000L;
        } else {
            // Reschedule for tomorrow (after 20:20)
            Log.d(LOG_TAG, "Reschedule fallback to tomorrow");
            // Reached when the recorded download is at or after today's 20:20, so no further run
            // is planned for today.
            baseTime = tomorrowMinTimeMillis + offset;
        }

        scheduleUpdateAt(baseTime);
    }

    /**
     * Replaces any pending request with one delayed until targetTime. The delay is clamped at
     * zero, so a target already in the past runs as soon as a connected network is present. The
     * request is marked automatic and unforced.
     */
    private static void scheduleUpdateAt(long targetTime) {
        cancelPending();
        Log.d(LOG_TAG, "Reschedule update to " + new Date(targetTime));
        long delay = Math.max(0, targetTime - Calendar.getInstance().getTimeInMillis());
        Constraints workConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data workData = new Data.Builder()
                .putBoolean("manual", false)
                .putBoolean("force", false)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MarketDataUpdateWorker.class)
                .addTag(WORK_NAME)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(workData)
                .setConstraints(workConstraints)
                .build();
        WorkManager.getInstance()
                .enqueue(work);
    }

    /**
     * Replaces any pending request with an immediate manual one. It carries no network constraint,
     * so only the network check in resolveUpdateResult applies to it.
     */
    public static void enqueueNow(boolean force) {
        cancelPending();
        Data workData = new Data.Builder()
                .putBoolean("manual", true)
                .putBoolean("force", force)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MarketDataUpdateWorker.class)
                .addTag(WORK_NAME)
                .setInitialDelay(0L, TimeUnit.MILLISECONDS)
                .setInputData(workData)
                .build();
        WorkManager.getInstance()
                .enqueue(work);
    }

    public static void cancelPending() {
        WorkManager.getInstance().cancelAllWorkByTag(WORK_NAME);
    }

    /**
     * Removes the notification posted under this tag with id 1; nothing in this class posts it.
     */
    public static void cancelNotification(@NonNull Context context) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFICATION_CHANNEL, 1);
    }

    /**
     * Decides whether the run goes ahead: failure when auto download is off, retry when it is too
     * soon or the network is unsuitable, and success otherwise. Because the checks run in this
     * order, a manual request skips the ten-minute automatic gap but not the one-minute manual
     * gap. Example: a manual run 30 s after the last manual run gives 30,000 < 60,000 and returns
     * retry.
     */
    private Result resolveUpdateResult(Context context) {
        if (!AppPreferences.isAutoDownloadEnabled(context)) {
            WorkManager.getInstance().cancelUniqueWork(WORK_NAME);
            return Result.failure();
        }
        boolean isManual = isManualRequest();
        boolean isForce = isForceRequest();
        long lastManualUpdate = System.currentTimeMillis() - AppPreferences.getLastManualMarketDataDownload(context);
        if (isManual && (lastManualUpdate < MANUAL_UPDATE_MIN_INTERVAL)) {
            // Delay manual updates for at least one minute
            Log.d(LOG_TAG, "Manual update not due yet");
            return Result.retry();
        }

        long lastUpdate = System.currentTimeMillis() - AppPreferences.getLastMarketDataDownload(context);
        // Example: an automatic run 5 minutes after the last download gives 300,000 < 600,000 and
        // returns retry. force lifts this check only for non-manual runs.
        if (!isForce && !isManual && lastUpdate < AUTO_UPDATE_MIN_INTERVAL) {
            Log.d(LOG_TAG, "Automatic update not due yet");
            return Result.retry();
        }
        boolean isNetworkAvailable = AppUtils.isNetworkAvailable(context);
        boolean isWiFiNetworkAvailable = AppUtils.isWifiNetworkAvailable(context);
        boolean isWiFiOnlyEnabled = AppPreferences.isDataOverWifiOnly(context);
        // A manual run needs any network. An automatic run with the Wi-Fi-only preference also
        // needs Wi-Fi. On this path a finished broadcast with refresh false goes out here, and
        // doWork sends another one with refresh true later.
        if (!isNetworkAvailable || (!isManual && isWiFiOnlyEnabled && !isWiFiNetworkAvailable)) {
            broadcastRefreshState(false, false);
            return Result.retry();
        } else {
            return Result.success();
        }
    }

    /**
     * Works out which days are missing, downloads them and reports whether doWork should record a
     * download time. Any exception is logged and gives false.
     */
    private boolean downloadIfNeeded(Context context) {
        try {
            // Check if local data is missing to download prices
            long lastPriceTime = HourlyPrice.getLastTimestamp(context.getContentResolver());
            long lastUpdateTime = AppPreferences.getLastMarketDataDownload(context);
            // If there is no data, download from today until tomorrow
            // otherwise download from first missing data until tomorrow
            Calendar startDate = AppUtils.getMarketCalendar();
            // Resuming needs both a stored price and a recorded download; otherwise the range
            // starts today.
            if ((lastPriceTime != 0) && (lastUpdateTime > 0)) {
                startDate.setTimeInMillis(lastPriceTime);
                // Start from the next missing day
                startDate.add(Calendar.DAY_OF_YEAR, 1);
            }
            AppUtils.clearTimeFields(startDate, Calendar.DAY_OF_YEAR);
            Calendar endDate = AppUtils.getMarketCalendar();
            AppUtils.clearTimeFields(endDate, Calendar.DAY_OF_YEAR);
            // Always load at least the next day
            endDate.add(Calendar.DAY_OF_YEAR, 1);
            // If stored prices already reach past tomorrow, the range shrinks to tomorrow alone.
            if (startDate.compareTo(endDate) > 0) {
                startDate = (Calendar) endDate.clone();
            }
            // Caps the range at 190 days of 86,400,000 ms each. Example: stored prices 300 days
            // old give a start 190 days before tomorrow.
            if (((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / (24 * 60 * 60_000)) > 190) {
                startDate = (Calendar) endDate.clone();
                startDate.add(Calendar.DAY_OF_YEAR, -190);
            }
            if (downloadPvpcData(context, startDate, endDate)) {
                return true;
            } else {
                // With no download ever recorded, a failed request still counts as done, so doWork
                // stores a time and the next scheduling leaves the reschedule-to-now branch.
                return (lastUpdateTime == 0);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to download data", e);
        }
        return false;
    }

    /**
     * Fetches prices for firstDate through lastDate, parses them and stores each day. It returns
     * false on a null response, on a download, parse or save exception, or on a null or empty
     * parse result. It returns true only after every day is stored. Being static, it does not
     * depend on a worker run.
     */
    public static boolean downloadPvpcData(@NonNull Context context, Calendar firstDate, Calendar lastDate) {
        SimpleDateFormat dateParser = AppUtils.createDateFormat("yyyyMMdd");
        ContentResolver contentResolver = context.getContentResolver();
        String serviceName = "pvpc.php";
        // Both dates go into the s and e query parameters in yyyyMMdd form.
        String requestData = String.format(Locale.US, "s=%s&e=%s", dateParser.format(firstDate.getTime()), dateParser.format(lastDate.getTime()));
        String marketUriString = String.format(Locale.US, "http://data.example/services/%s", String.format(Locale.US, "%s?%s", serviceName, requestData));
        String responseData;
        try {
            byte[] responseResult = SignedDownloader.downloadData(context, marketUriString, "application/json", true);
            if (responseResult == null) {
                Log.e(LOG_TAG, "Failed to download PVPC data: " + marketUriString);
                return false;
            }
            responseData = new String(responseResult, "UTF-8");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while download PVPC data: " + marketUriString, e);
            return false;
        }
        Map<DayAverage, List<HourlyPrice>> data;
        try {
            data = parsePvpcJson(responseData);
            if (data == null) {
                Log.e(LOG_TAG, "Failed to parse PVPC data: " + marketUriString);
                return false;
            }
            // The service returned no days for the range; this counts as failure, so
            // downloadIfNeeded falls back on its lastUpdateTime rule.
            if (data.size() == 0) {
                Log.e(LOG_TAG, "PVPC data not available yet: " + marketUriString);
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while parse PVPC data: " + marketUriString, e);
            return false;
        }
        try {
            // HashMap iteration has no set order, so the file name kept after the loop belongs to
            // whichever day is visited last.
            for (DayAverage dayAverage : data.keySet()) {
                List<HourlyPrice> dayPrices = data.get(dayAverage);
                // Each average is inserted before its hourly prices. An exception partway leaves
                // the earlier days stored and returns false.
                DayAverage.insert(contentResolver, dayAverage);
                HourlyPrice.insert(contentResolver, dayPrices);
                // Store the file name of the last valid day data
                AppPreferences.setLastMarketDataDownloadFile(context, String.format(Locale.US, "pvpc_%s.json", dateParser.format(dayAverage.date)));
                Log.d(LOG_TAG, "Data downloaded successfully for date '" + dayAverage.date + "'");
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while save PVPC data: " + marketUriString, e);
            return false;
        }
    }

    /**
     * Expects a JSON array of day objects. Each has a yyyyMMdd date, an averages array of at least
     * three numbers, and general, night and vehicle arrays. Every number is divided by 1,000, so
     * 123.4 becomes 0.1234. A missing key or an unparsable date throws, and downloadPvpcData logs
     * that as a parse exception.
     */
    private static Map<DayAverage, List<HourlyPrice>> parsePvpcJson(String data) throws ParseException, JSONException {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Map<DayAverage, List<HourlyPrice>> result = new HashMap<>();
        JSONArray jsonDays = new JSONArray(data);
        int daySize = jsonDays.length();
        for (int i = 0; i < daySize; i++) {
            JSONObject jsonDay = jsonDays.getJSONObject(i);
            Calendar currentDate = AppUtils.getMarketCalendar();
            // The date is parsed in SimpleDateFormat's default time zone, and only its instant is
            // copied into the market calendar.
            currentDate.setTimeInMillis(df.parse(jsonDay.getString("date")).getTime());
            JSONArray jsonAverages = jsonDay.getJSONArray("averages");
            float genericAvg = (float) (jsonAverages.getDouble(0) / 1_000);
            float nightAvg = (float) (jsonAverages.getDouble(1) / 1_000);
            float vehicleAvg = (float) (jsonAverages.getDouble(2) / 1_000);
            result.put(
                    new DayAverage(currentDate.getTime(), genericAvg, nightAvg, vehicleAvg),
                    parseDayPrices(currentDate, jsonDay.getJSONArray("general"), jsonDay.getJSONArray("night"), jsonDay.getJSONArray("vehicle")));
        }
        return result;
    }

    /**
     * Builds one entry per array index, each one hour after the previous one, starting at the
     * day's parsed instant. So 24 values give hourly entries from that start onward. If the three
     * lengths differ, it returns null instead of a list.
     */
    private static List<HourlyPrice> parseDayPrices(Calendar currentDate, JSONArray jsonGeneral, JSONArray jsonNight, JSONArray jsonVehicle) throws JSONException {
        int genericPriceSize = jsonGeneral.length();
        int nightPriceSize = jsonNight.length();
        int vehiclePriceSize = jsonVehicle.length();
        if ((genericPriceSize != nightPriceSize) || (genericPriceSize != vehiclePriceSize)) {
            return null;
        }
        List<HourlyPrice> dayPrices = new ArrayList<>(genericPriceSize);
        Calendar priceDate = (Calendar) currentDate.clone();
        for (int i = 0; i < genericPriceSize; i++) {
            float genericPrice = (float) (jsonGeneral.getDouble(i) / 1_000);
            float nightPrice = (float) (jsonNight.getDouble(i) / 1_000);
            float vehiclePrice = (float) (jsonVehicle.getDouble(i) / 1_000);
            dayPrices.add(new HourlyPrice(priceDate.getTime(), genericPrice, nightPrice, vehiclePrice));
            priceDate.add(Calendar.HOUR_OF_DAY, 1);
        }
        return dayPrices;
    }

    private boolean isManualRequest() {
        // True only for requests from enqueueNow; a request without the flag reads as automatic.
        return getInputData().getBoolean("manual", false);
    }

    private boolean isForceRequest() {
        return getInputData().getBoolean("force", false);
    }

    /**
     * Sends a broadcast limited to this app's package. The action is chosen by isActive, and
     * forceRefresh goes in the refresh extra.
     */
    private void broadcastRefreshState(boolean isActive, boolean forceRefresh) {
        Intent intent = new Intent();
        intent.setPackage(getApplicationContext().getPackageName());
        intent.setAction(isActive ?
                "com.valvono.luzplus.action.MARKET_DATA_REFRESH_STARTED" :
                "com.valvono.luzplus.action.MARKET_DATA_REFRESH_FINISHED"
        );
        intent.putExtra("refresh", forceRefresh);
        getApplicationContext().sendBroadcast(intent);
    }
}
