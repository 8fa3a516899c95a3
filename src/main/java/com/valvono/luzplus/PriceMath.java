package com.valvono.luzplus;

import android.content.ContentResolver;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.valvono.luzplus.providers.HourlyPrice;
import com.valvono.luzplus.providers.MarketForecastData;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Stateless domain math for price data, tariffs, notifications, and view-friendly transforms.
*/
public class PriceMath {

    public static Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>> getPriceData(ContentResolver resolver) {
        Calendar calendar = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);

        Date date = calendar.getTime();
        Calendar end = (Calendar) calendar.clone();
        // The range runs from midnight today to three days later. The casts succeed only if the
        // queries return ArrayList instances.
        end.add(Calendar.DAY_OF_YEAR, 3);

        return new Pair<>((ArrayList<HourlyPrice>) HourlyPrice.queryByDateRange(resolver, date, end.getTime()),
                (ArrayList<MarketForecastData>) MarketForecastData.queryByDateRange(resolver, date, end.getTime()));
    }

    public static Spanned getAdvisoryText(Context context, float[] prices) {
        DecimalFormat num = AppUtils.createDecimalFormat("0.00");
        Calendar calendar = AppUtils.getCalendar();

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        // A short array falls back to hour 0. An empty array fails on prices[0], so at least one
        // price is required.
        if (currentHour >= prices.length) {
            currentHour = 0;
        }

        float[] sameDayMax = {prices[0], prices[0]};
        float[] sameDayMin = {prices[0], prices[0]};
        boolean useRefPrice = AppPreferences.isCurrentReferencePriceActive(context);
        float refPrice = AppPreferences.getCurrentConvertedReferencePrice(context);
        float refRange = AppPreferences.getCurrentEffectiveBand(context);
        float currentPrice = prices[currentHour];
        Map<Integer, Float> hourPrice = new LinkedHashMap<>();

        int i = 0;
        while (i < prices.length) {
            // Indices 0-23 are today and anything later is tomorrow. Both days' extremes start
            // from prices[0].
            int day = i <= 23 ? 0 : 1;

            float price = prices[i];
            sameDayMax[day] = Math.max(price, sameDayMax[day]);
            sameDayMin[day] = Math.min(price, sameDayMin[day]);
            hourPrice.put(i, price);

            i++;
        }

        // The 100.0 factors cancel, leaving 100 - 100 * min / max. For example, min 8 and max 10
        // gives "20.00".
        String saving = "<b>" + num.format(100.0 - (100.0 * sameDayMin[0] * 100.0) / (100.0 * sameDayMax[0])) + "</b>";

        StringBuilder gridMessage = new StringBuilder();
        int strColor;

        float deviation = computeDeviation(currentPrice, sameDayMax[0], sameDayMin[0], useRefPrice, refPrice);

        if (isPriceGood(useRefPrice, deviation, refRange)) {
            gridMessage.append("\u2713").append(" ").append(context.getString(R.string.advisory_good));
            strColor = AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.GOOD, false);
        } else if (deviation > 0) {
            strColor = AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.BAD, false);
            gridMessage.append("\u2715").append(" ");

            if (currentPrice == sameDayMax[0]) {
                gridMessage.append(context.getString(R.string.advisory_shit));
            } else {
                gridMessage.append(context.getString(R.string.advisory_bad));
            }
        } else {
            gridMessage.append("\u2713").append(" ");
            strColor = AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.OPTIMAL, false);

            if (currentPrice == sameDayMin[0]) {
                gridMessage.append(context.getString(R.string.advisory_great));
            } else {
                gridMessage.append(context.getString(R.string.advisory_best));
            }
        }

        SimpleDateFormat format = AppUtils.createDateFormat(context.getString(R.string.time_format));
        Iterator<Map.Entry<Integer, Float>> iterator = hourPrice.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, Float> e = iterator.next();

            Calendar copyCalendar = AppUtils.getCalendar();
            copyCalendar.set(Calendar.HOUR_OF_DAY, e.getKey());
            copyCalendar.set(Calendar.MINUTE, 0);

            // Only the first later hour that qualifies is reported. When the reference is active,
            // a price at or below it takes priority over a merely lower one.
            if (e.getValue() <= refPrice && e.getKey() > currentHour && useRefPrice) {
                gridMessage.append("<br/>").append(" ").append(context.getString(R.string.advisory_close_ref))
                        .append(" ").append(format.format(copyCalendar.getTime())).append(".");

                break;
            } else if (e.getValue() < currentPrice && e.getKey() > currentHour) {
                gridMessage.append("<br/>").append(" ").append(context.getString(R.string.advisory_next_price))
                        .append(" ").append(format.format(copyCalendar.getTime())).append(".");

                break;
            }
        }

        // Masking drops the alpha byte. For example, 0xFF336699 becomes "#336699".
        String colorString = String.format("#%06X", 0xFFFFFF & strColor);
        return Html.fromHtml("<font color=\"" + colorString + "\"><b>" + gridMessage + "</b></font>" +
                "<br>" + context.getString(R.string.advisory_msg_price_saving, saving));
    }

    /**
     * Gets the time of the closest notification trigger
     *
     * @param context Context
     * @param market  the targeting market
     * @return timestamp of the next notification trigger
     * @see AppPreferences#getCustomNotifications(Context, int)
     * @see #parseSortedLongs(Set)
     */
    public static long getNextCustomNotification(Context context, int market) {
        Calendar c = AppUtils.getCalendar();
        AppUtils.clearTimeFields(c, Calendar.HOUR_OF_DAY);
        long currentTime = c.getTimeInMillis();

        c.add(Calendar.DAY_OF_YEAR, 1);
        AppUtils.clearTimeFields(c, Calendar.DAY_OF_YEAR);

        Set<String> ids = AppPreferences.getCustomNotifications(context, market);
        Long[] times = parseSortedLongs(ids);
        for (long time : times) {
            // Strictly after the start of the current hour, so a time earlier within this same
            // hour is still returned. 0 means none is left.
            if (time > currentTime) {
                return time;
            }
        }

        return 0L;
    }

    private static Long[] parseSortedLongs(Set<String> ids) {
        List<Long> sortedTimes = new ArrayList<>(ids.size());
        for (String id : ids) {
            // Every stored id must parse as a long, or NumberFormatException is thrown.
            sortedTimes.add(Long.parseLong(id));
        }

        // Ascending order lets the caller take the first later time as the nearest. Duplicates are
        // kept.
        Collections.sort(sortedTimes, new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                return lhs.compareTo(rhs);
            }
        });
        return sortedTimes.toArray(new Long[0]);
    }

    public static float scaleUp(String unit, float number) {
        // Only the "emwh" unit is scaled by 1000, for example 0.12 becomes 120. Every other unit
        // passes through unchanged, and scaleDown reverses it.
        if (unit.equals("emwh")) {
            return number * 1000f;
        }
        return number;
    }

    public static float scaleDown(String unit, float number) {
        if (unit.equals("emwh")) {
            return number / 1000f;
        }
        return number;
    }

    public static float[] computeRanges(List<HourlyPrice> data, int market, boolean morePrices) {
        Calendar calCurrentHour = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calCurrentHour, Calendar.HOUR_OF_DAY);
        Calendar calNextDay = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calNextDay, Calendar.DAY_OF_YEAR);
        calNextDay.add(Calendar.DAY_OF_YEAR, 1);

        //value 0: current price
        //value 1: daily min
        //value 2: daily max
        //value 3: day min
        //value 4: day max
        //value 5: current price: index
        //value 6: daily min: index
        //value 7: daily max: index
        //value 8: tomorrow min
        //value 9: tomorrow max
        float[] result = new float[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        int index = 0;
        for (HourlyPrice item : data) {
            float price = item.getPrice(market);

            //determine current price
            if (item.date.getTime() == calCurrentHour.getTimeInMillis()) {
                result[0] = price;

                //Bookmark the index as well
                result[5] = index;
            }

            //daily Min/Max are computed once the current price is known
            boolean currentKnown = result[0] != -1;

            //determine Daily Min
            if (currentKnown && (result[1] == -1 || result[1] > price)) {
                result[1] = price;

                //Bookmark the index as well
                result[6] = index;
            }

            //determine Daily Max
            if (currentKnown && (result[2] == -1 || result[2] < price)) {
                result[2] = price;

                //Bookmark the index as well
                result[7] = index;
            }

            //determine Day Min & Max
            if (!morePrices && item.date.getTime() >= calNextDay.getTimeInMillis()) {
                if (result[8] == -1 || result[8] > price) {
                    result[8] = price;
                }

                if (result[9] == -1 || result[9] < price) {
                    result[9] = price;
                }
            } else {
                if (result[3] == -1 || result[3] > price) {
                    result[3] = price;
                }

                if (result[4] == -1 || result[4] < price) {
                    result[4] = price;
                }
            }

            index += 1;
        }

        return result;
    }

    /**
     * Extracts prices based from the given market from the given list of {@link HourlyPrice}
     *
     * @param data   a list of HourlyPrice
     * @param market the targeting market
     * @return an array of float
     * @see HourlyPrice
     */
    public static float[] extractPrices(List<HourlyPrice> data, int market) {
        float[] priceArray = new float[data.size()];
        int i = 0;

        for (HourlyPrice item : data) {
            // The order follows the list, so index i matches data.get(i).
            priceArray[i++] = item.getPrice(market);
        }

        return priceArray;
    }

    public static float[] buildForecastPrices(int market, String unit,
                                              Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>> data,
                                              int futureDays) {
        List<MarketForecastData> forecastData = data.second;

        //Calculate Hours to Skip Backward
        int skipHours = countLeadingHours(data);

        List<Float> remainingHourly = new ArrayList<>(skipHours);

        //Prefill skipped hours with -1
        for (int i = 0; i < skipHours; i++) {
            remainingHourly.add(-1f);
        }

        //Transform remaining forecast data
        int i = 0;
        int hourlySkipped = data.first.size();
        Calendar cal = AppUtils.getCalendar();
        for (MarketForecastData item : forecastData) {
            cal.setTime(item.date);

            //Increment days to forward if found
            if (skipHours >= hourlySkipped && cal.get(Calendar.HOUR_OF_DAY) == 0) {
                i += 1;
            }

            //Add hour prices if within days to forward
            if (i <= futureDays) {
                remainingHourly.add(scaleUp(unit, item.getTariff(market)));
            }

            skipHours += 1;
        }

        //Transform the list to array
        float[] forecastArray = new float[remainingHourly.size()];
        i = 0;
        for (float value : remainingHourly) {
            forecastArray[i++] = value;
        }

        return forecastArray;
    }

    static int daysBetween(long timeA, long timeB) {
        Calendar day1 = Calendar.getInstance();
        Calendar day2 = Calendar.getInstance();

        day1.setTimeInMillis(timeA);
        day2.setTimeInMillis(timeB);

        if (timeA > timeB) {
            day1.setTimeInMillis(timeB);
            day2.setTimeInMillis(timeA);
        }

        int day = 0;
        // Argument order does not matter. Any partial day rounds up; for example, 1 ms apart gives
        // 1 and 25 hours gives 2, while equal times give 0.
        while (day1.compareTo(day2) < 0) {
            day++;
            day1.add(Calendar.DAY_OF_YEAR, 1);
        }

        return day;
    }

    /**
     * Determines if an hourly price is marked as "good"
     *
     * @param mode      whether the reference price is used
     * @param deviation percent deviated from the center of the minimum to the maximum price,
     *                  or from the reference price when the reference price is used
     * @param range     threshold
     * @return whether the hourly price is marked good or not
     */
    public static boolean isPriceGood(boolean mode, float deviation, float range) {
        // With a reference price only deviations in (0, range] count as good, so prices at or
        // below the reference fall through to the OPTIMAL branch in the callers. Without one,
        // anything within ±range of the midpoint is good.
        return !mode ? (Math.abs(deviation) <= range) : (deviation > 0) && (deviation <= range);
    }

    /**
     * Gets the current day of month
     *
     * @return current day of month
     */
    public static int getTodayDayOfMonth() {
        Calendar calendar = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
        return calendar.get(Calendar.DATE);
    }

    /**
     * Gets the price of the current hour, scaled to the current price unit
     *
     * @param context context for getting the current settings
     * @param market  current tariff mode
     * @return current price, or null if there is none for the current hour
     */
    public static Float getCurrentPriceForMode(Context context, int market) {
        String unit = AppPreferences.getCurrentPriceUnit(context);
        Calendar calCurrentHour = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calCurrentHour, Calendar.HOUR_OF_DAY);

        ArrayList<HourlyPrice> data = getPriceData(context.getContentResolver()).first;

        // Get current price
        for (HourlyPrice item : data) {

            // Only an entry at exactly the start of the current hour matches, otherwise null is
            // returned.
            if (item.date.getTime() == calCurrentHour.getTimeInMillis()) {
                return scaleUp(unit, item.getPrice(market));
            }
        }

        return null;
    }

    private static int countLeadingHours(Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>> data) {
        int hoursToSkip = 0;
        if (data.first.size() >= 0 && data.second.size() > 0) {
            Date forecastFrom = data.second.get(0).date;
            for (HourlyPrice hourPrice : data.first) {
                // If no hourly entry matches the first forecast date, every hourly entry is
                // counted.
                if (hourPrice.date.compareTo(forecastFrom) != 0) {
                    hoursToSkip++;
                } else {
                    break;
                }
            }
        }
        return hoursToSkip;
    }

    /**
    * Resolves the string resource id for a tariff mode name.
    */
    public static int getTariffNameRes(int market) {
        switch (market) {
            case 1:
                return R.string.nightly_tariff;
            case 2:
                return R.string.electric_vehicle_tariff;
            // Any market other than 1 or 2 falls back to the general tariff.
            default:
                return R.string.general_tariff;
        }
    }

    public static int getAdvisoryColor(Context context, List<HourlyPrice> data) {
        if (data.size() > 0) {
            String unit = AppPreferences.getCurrentPriceUnit(context);
            boolean useReference = AppPreferences.isCurrentReferencePriceActive(context);
            float refPrice = AppPreferences.getCurrentConvertedReferencePrice(context);
            float refRange = AppPreferences.getCurrentEffectiveBand(context);
            int tariff = AppPreferences.getMarket(context);

            float min = 0, max = 0;
            int currentIndex = -1;
            int nextDayIndex = -1;

            Calendar calCurrentHour = AppUtils.getCalendar();
            AppUtils.clearTimeFields(calCurrentHour, Calendar.HOUR_OF_DAY);
            Calendar calNextDay = AppUtils.getCalendar();
            AppUtils.clearTimeFields(calNextDay, Calendar.DAY_OF_YEAR);
            calNextDay.add(Calendar.DAY_OF_YEAR, 1);

            HourlyPrice current = null;
            HourlyPrice dailyMin = null;
            HourlyPrice dailyMax = null;
            int i = 0;

            // get min and max price for the calendar day
            for (HourlyPrice item : data) {
                //find current price - extract from set
                if (item.date.getTime() == calCurrentHour.getTimeInMillis()) {
                    current = item;
                    currentIndex = i;
                }

                if (item.date.getTime() == calNextDay.getTimeInMillis()) {
                    nextDayIndex = i;
                }

                float value = item.getPrice(tariff);
                if (currentIndex != -1 && (dailyMin == null || dailyMin.getPrice(tariff) > value)) {
                    dailyMin = item;
                }
                if (currentIndex != -1 && (dailyMax == null || dailyMax.getPrice(tariff) < value)) {
                    dailyMax = item;
                }
                // 0 acts as "unset" here. Only entries before the first one at tomorrow's midnight
                // feed min and max, and that entry itself is excluded because nextDayIndex is set
                // just before this check.
                if (nextDayIndex == -1 && (min == 0 || min > value)) {
                    min = value;
                }
                if (nextDayIndex == -1 && (max == 0 || max < value)) {
                    max = value;
                }
                i++;
            }

            if (current != null) {
                float deviation = computeDeviation(scaleUp(unit, current.getPrice(tariff)), scaleUp(unit, max), scaleUp(unit, min), useReference, refPrice);
                if (isPriceGood(useReference, deviation, refRange))
                    return AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.GOOD, false);
                else if (deviation > 0)
                    return AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.BAD, false);
                else return AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.OPTIMAL, false);
            }
            // A list without an entry for the current hour still gets the OPTIMAL color.
            return AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.OPTIMAL, false);
        }

        // An empty list gets the theme color rather than an advisory color.
        return ContextCompat.getColor(context, R.color.theme_primary);
    }

    public static float computeDeviation(float current, float dayMax, float dayMin, boolean useReference, float refPrice) {
        if (!useReference) {
            // Without a reference price this maps the day's range onto -100..+100 around its
            // midpoint. For example, with min 10, max 30 and current 25, the result is (15 * 100 /
            // 10) - 100 = 50; min gives -100 and max gives +100.
            return ((current - dayMin) * 100F / ((dayMax - dayMin) / 2)) - 100F;
        }

        // With a reference price the result is the percent above or below it. For example, current
        // 20 with reference 16 gives 25, and current 12 gives -25.
        return ((current / refPrice) * 100f) - 100f;
    }

}
