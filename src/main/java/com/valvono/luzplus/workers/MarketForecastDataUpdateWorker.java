/*
 * Keeps a local store of daily and hourly forecast electricity prices refreshed through
 * WorkManager, with the same flow as the market price worker. doWork asks resolveUpdateResult
 * whether to go ahead, downloads a date range of forecast JSON, parses it into day averages mapped
 * to hourly forecasts, and writes them with replace calls. Unless auto download is off, each run
 * queues the next request about four hours after the last recorded run. The last-run timestamp in
 * AppPreferences feeds the scheduling, the due check and the download range, and doWork rewrites
 * it on every run.
 */
package com.valvono.luzplus.workers;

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
import com.valvono.luzplus.providers.MarketForecastAvgData;
import com.valvono.luzplus.providers.MarketForecastData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketForecastDataUpdateWorker extends Worker {
    private static final String LOG_TAG = "MarketFDataUpdateWorker";
    /**
     * Tag on every request this worker enqueues; it differs from the market price worker's tag, so
     * cancelling one worker leaves the other's requests in place.
     */
    private static final String WORK_NAME = "fmarket";
    /**
     * An unforced automatic run is skipped if the last recorded run was less than 30 × 60,000 ms =
     * 1,800,000 ms ago.
     */
    private static final long AUTO_UPDATE_MIN_INTERVAL = 30 * 60_000L;
    /**
     * Minimum gap, one minute, between manual runs that went ahead.
     */
    private static final long MANUAL_UPDATE_MIN_INTERVAL = 60_000L;

    public MarketForecastDataUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Started goes out before any checks, so even a skipped run broadcasts both started and
        // finished.
        broadcastRefreshState(true, true);

        Result requestResult = resolveUpdateResult(getApplicationContext());
        boolean dataDownloaded = false;
        // A download is tried only for Result.success(). Result.success() and Result.retry() both reschedule,
        // while the Result.failure() path does not.
        if (requestResult.equals(Result.success())) {
            dataDownloaded = downloadIfNeeded(getApplicationContext());
        }

        if (requestResult.equals(Result.success()) || requestResult.equals(Result.retry())) {
            // Scheduling reads the last-run time before this run's time is written below, so the
            // four-hour step counts from the previous run.
            scheduleNextUpdate(getApplicationContext());
        }
        if (dataDownloaded) {
            Log.d(LOG_TAG, "Downloaded market forecast data");
            AppPreferences.setLastMarketForecastDataDownload(getApplicationContext(), System.currentTimeMillis());
        }
        // Always store the time of this worker run
        AppPreferences.setLastMarketForecastDataDownload(getApplicationContext(), System.currentTimeMillis());

        // Only a manual run that went ahead starts the one-minute window.
        if (isManualRequest() && requestResult.equals(Result.success())) {
            AppPreferences.setLastManualMarketForecastDataDownload(getApplicationContext(), System.currentTimeMillis());
        }

        broadcastRefreshState(false, true);
        Log.i(LOG_TAG, "Truncating Market Forecast database");
        // Runs after every pass, downloaded or not.
        MarketForecastData.deleteOldData(getApplicationContext().getContentResolver());
        MarketForecastAvgData.deleteOldData(getApplicationContext().getContentResolver());
        // WorkManager always sees success; a skipped run is retried only through the request
        // queued above.
        return Result.success();
    }

    /**
     * Targets four hours after the last recorded run, or now if that moment has passed. Example: a
     * last run at 10:00 and a call at 11:00 give 14:00. A call at 15:00 gives 15:00, which
     * scheduleUpdateAt turns into a zero delay.
     */
    public static void scheduleNextUpdate(@NonNull Context context) {
        long baseTime;
        long lastUpdate = AppPreferences.getLastMarketForecastDataDownload(context);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (lastUpdate < 0) {
            baseTime = currentTime;
        } else {
            baseTime = Math.max(currentTime, lastUpdate + 4 * 60 * 60_000L);
        }
        scheduleUpdateAt(baseTime);
    }

    /**
     * Replaces any pending request with an automatic, unforced one delayed until targetTime and
     * clamped at zero. It runs only with a connected network.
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
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MarketForecastDataUpdateWorker.class)
                .addTag(WORK_NAME)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(workData)
                .setConstraints(workConstraints)
                .build();
        WorkManager.getInstance()
                .enqueue(work);
    }

    /**
     * Replaces any pending request with an immediate manual one. It has no network constraint, so
     * only resolveUpdateResult's own network check applies.
     */
    public static void enqueueNow(boolean force) {
        cancelPending();
        Data workData = new Data.Builder()
                .putBoolean("manual", true)
                .putBoolean("force", force)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MarketForecastDataUpdateWorker.class)
                .addTag(WORK_NAME)
                .setInitialDelay(0L, TimeUnit.MILLISECONDS)
                .setInputData(workData)
                .build();
        WorkManager.getInstance()
                .enqueue(work);
    }

    /**
     * Cancels every request tagged with WORK_NAME, whether it was queued by scheduleUpdateAt or by
     * enqueueNow.
     */
    public static void cancelPending() {
        WorkManager.getInstance().cancelAllWorkByTag(WORK_NAME);
    }

    /**
     * Same order of checks as the market worker: auto download off gives failure, too soon or an
     * unsuitable network gives retry, and anything else gives success. Because doWork writes the
     * last-run time on every run, the 30-minute gap counts from the previous run of any kind.
     * Example: an automatic run 20 minutes after it gives 1,200,000 < 1,800,000 and returns retry.
     */
    private Result resolveUpdateResult(Context context) {
        if (!AppPreferences.isAutoDownloadEnabled(context)) {
            WorkManager.getInstance().cancelUniqueWork(WORK_NAME);
            return Result.failure();
        }
        boolean isManual = isManualRequest();
        boolean isForce = isForceRequest();
        long lastManualUpdate = System.currentTimeMillis() - AppPreferences.getLastManualMarketForecastDataDownload(context);
        if (isManual && (lastManualUpdate < MANUAL_UPDATE_MIN_INTERVAL)) {
            // Delay manual updates for at least one minute
            Log.d(LOG_TAG, "Manual update not due yet");
            return Result.retry();
        }

        long lastUpdate = System.currentTimeMillis() - AppPreferences.getLastMarketForecastDataDownload(context);
        if (!isForce && !isManual && lastUpdate < AUTO_UPDATE_MIN_INTERVAL) {
            Log.d(LOG_TAG, "Automatic update not due yet");
            return Result.retry();
        }
        boolean isNetworkAvailable = AppUtils.isNetworkAvailable(context);
        boolean isWiFiNetworkAvailable = AppUtils.isWifiNetworkAvailable(context);
        boolean isWiFiOnlyEnabled = AppPreferences.isDataOverWifiOnly(context);
        // Manual runs ignore the Wi-Fi-only preference. This path broadcasts finished with refresh
        // false, and doWork later sends another finished broadcast with refresh true.
        if (!isNetworkAvailable || (!isManual && isWiFiOnlyEnabled && !isWiFiNetworkAvailable)) {
            broadcastRefreshState(false, false);
            return Result.retry();
        } else {
            return Result.success();
        }
    }

    /**
     * Downloads from the day of the last recorded run through two days after today. It starts from
     * today instead when no forecasts are stored or no run is recorded. Example: a last run
     * yesterday gives a range from yesterday to two days ahead. Any exception is logged and gives
     * false.
     */
    private boolean downloadIfNeeded(Context context) {
        try {
            // Check if local data is missing to download forecast prices
            long lastForecastTime = MarketForecastData.getLastTimestamp(context.getContentResolver());
            // Use the log download to overwrite the default
            long lastUpdateTime = AppPreferences.getLastMarketForecastDataDownload(context);
            // If there is no data, download from today until next two days
            // otherwise download from the last update day until next two days
            Calendar startDate = AppUtils.getMarketCalendar();
            // The start comes from the last run time, not from the newest stored forecast; the
            // stored forecast only decides whether to resume.
            if ((lastForecastTime != 0) && (lastUpdateTime > 0)) {
                startDate.setTimeInMillis(lastUpdateTime);
            }
            AppUtils.clearTimeFields(startDate, Calendar.DAY_OF_YEAR);
            Calendar endDate = AppUtils.getMarketCalendar();
            AppUtils.clearTimeFields(endDate, Calendar.DAY_OF_YEAR);
            // Add some margin in the download data
            endDate.add(Calendar.DAY_OF_YEAR, 2);
            if (downloadForecastData(context, startDate, endDate)) {
                return true;
            } else {
                // With no run recorded, a failed download still returns true.
                return (lastUpdateTime == 0);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to download forecast data", e);
        }
        return false;
    }

    /**
     * Fetches, parses and stores forecasts for the range. It returns false on a null response, on
     * a download, parse or save exception, or on a null or empty parse result. It returns true
     * only after every day is written. Days go through replaceData and replaceAll rather than
     * insert calls.
     */
    public static boolean downloadForecastData(@NonNull Context context, Calendar firstDate, Calendar lastDate) {
        SimpleDateFormat dateParser = AppUtils.createDateFormat("yyyyMMdd");
        ContentResolver contentResolver = context.getContentResolver();
        String serviceName = "pvpc_forecast.php";
        // Both dates go into the s and e query parameters in yyyyMMdd form, although the response
        // dates use a different pattern.
        String requestData = String.format(Locale.US, "s=%s&e=%s", dateParser.format(firstDate.getTime()), dateParser.format(lastDate.getTime()));
        String marketUriString = String.format(Locale.US, "http://data.example/services/%s", String.format(Locale.US, "%s?%s", serviceName, requestData));
        String responseData;
        try {
            byte[] responseResult = SignedDownloader.downloadData(context, marketUriString, "application/json", true);
            if (responseResult == null) {
                Log.e(LOG_TAG, "Failed to download PVPC FORECAST data: " + marketUriString);
                return false;
            }
            responseData = new String(responseResult, "UTF-8");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while download PVPC FORECAST data: " + marketUriString, e);
            return false;
        }
        Map<MarketForecastAvgData, List<MarketForecastData>> data;
        try {
            data = parseForecastJson(responseData);
            if (data == null) {
                Log.e(LOG_TAG, "Failed to parse PVPC FORECAST data: " + marketUriString);
                return false;
            }
            // The service returned no days for the range; this is treated as failure.
            if (data.size() == 0) {
                Log.e(LOG_TAG, "PVPC FORECAST data not available yet: " + marketUriString);
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while parse PVPC FORECAST data: " + marketUriString, e);
            return false;
        }
        try {
            // HashMap iteration has no set order, so the file name kept after the loop belongs to
            // whichever day is visited last. An exception partway leaves the earlier days written
            // and returns false.
            for (MarketForecastAvgData dayAverage : data.keySet()) {
                List<MarketForecastData> dayPrices = data.get(dayAverage);
                MarketForecastAvgData.replaceData(contentResolver, dayAverage);
                MarketForecastData.replaceAll(contentResolver, dayPrices);
                // Store the file name of the last valid day data
                AppPreferences.setLastMarketForecastDataDownloadFile(context, String.format(Locale.US, "pvpc_forecast_%s.json", dateParser.format(dayAverage.date)));
                Log.d(LOG_TAG, "Forecast data downloaded successfully for date '" + dayAverage.date + "'");
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while save PVPC FORECAST data: " + marketUriString, e);
            return false;
        }
    }

    /**
     * Same layout as the market JSON, except that dates are yyyy-MM-dd and are parsed in
     * SimpleDateFormat's default time zone. Every number is divided by 1,000, so 85.0 becomes
     * 0.085. A missing key or a bad date throws, and downloadForecastData logs that as a parse
     * exception.
     */
    private static Map<MarketForecastAvgData, List<MarketForecastData>> parseForecastJson(String data) throws ParseException, JSONException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Map<MarketForecastAvgData, List<MarketForecastData>> result = new HashMap<>();
        JSONArray jsonDays = new JSONArray(data);
        int daySize = jsonDays.length();
        for (int i = 0; i < daySize; i++) {
            JSONObject jsonDay = jsonDays.getJSONObject(i);
            Calendar currentDate = AppUtils.getMarketCalendar();
            currentDate.setTimeInMillis(df.parse(jsonDay.getString("date")).getTime());
            JSONArray jsonAverages = jsonDay.getJSONArray("averages");
            float genericAvg = (float) (jsonAverages.getDouble(0) / 1_000);
            float nightAvg = (float) (jsonAverages.getDouble(1) / 1_000);
            float vehicleAvg = (float) (jsonAverages.getDouble(2) / 1_000);
            result.put(
                    new MarketForecastAvgData(currentDate.getTime(), genericAvg, nightAvg, vehicleAvg),
                    parseDayForecastPrices(currentDate, jsonDay.getJSONArray("general"), jsonDay.getJSONArray("night"), jsonDay.getJSONArray("vehicle")));
        }
        return result;
    }

    /**
     * One forecast per array index, each an hour after the previous one, from the day's parsed
     * start, so 24 values give 24 consecutive hours. If the three lengths differ, it returns null
     * instead of a list.
     */
    private static List<MarketForecastData> parseDayForecastPrices(Calendar currentDate, JSONArray jsonGeneral, JSONArray jsonNight, JSONArray jsonVehicle) throws JSONException {
        int genericPriceSize = jsonGeneral.length();
        int nightPriceSize = jsonNight.length();
        int vehiclePriceSize = jsonVehicle.length();
        if ((genericPriceSize != nightPriceSize) || (genericPriceSize != vehiclePriceSize)) {
            return null;
        }
        List<MarketForecastData> dayPrices = new ArrayList<>(genericPriceSize);
        Calendar priceDate = (Calendar) currentDate.clone();
        for (int i = 0; i < genericPriceSize; i++) {
            float genericPrice = (float) (jsonGeneral.getDouble(i) / 1_000);
            float nightPrice = (float) (jsonNight.getDouble(i) / 1_000);
            float vehiclePrice = (float) (jsonVehicle.getDouble(i) / 1_000);
            dayPrices.add(new MarketForecastData(priceDate.getTime(), genericPrice, nightPrice, vehiclePrice));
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
     * Sends a broadcast limited to this app's package, with a started or finished forecast action
     * chosen by isActive and forceRefresh in the refresh extra.
     */
    private void broadcastRefreshState(boolean isActive, boolean forceRefresh) {
        Intent intent = new Intent();
        intent.setPackage(getApplicationContext().getPackageName());
        intent.setAction(isActive ?
                "com.valvono.luzplus.action.MARKET_FORECAST_DATA_REFRESH_STARTED" :
                "com.valvono.luzplus.action.MARKET_FORECAST_DATA_REFRESH_FINISHED"
        );
        intent.putExtra("refresh", forceRefresh);
        getApplicationContext().sendBroadcast(intent);
    }
}
