/*
 * Stores every persisted setting of the app behind static getters and setters over two kinds of
 * SharedPreferences store: the shared default file and one private file per market index. A
 * market-scoped value is found by first reading the selected market from the default store and
 * then opening "market-N". Because of that, setMarket changes which file every "current" accessor
 * and setter uses from then on. Per-market numbers and booleans mostly travel as text and are
 * parsed on each read, so text that does not parse makes Float.parseFloat or Integer.parseInt
 * throw. Writes go through apply(), which updates memory at once and disk later.
 */
package com.valvono.luzplus;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The stored settings and state of the app, behind static accessors.
 * <p>
 * The general preferences, the app state and the wizard pages that are not per market live in
 * the default SharedPreferences, which the settings screen also uses. Each market (tariff) has its
 * own file "market-N" for what is set per market: the wizard pages marked isMarket store their
 * values there as strings (price_unit, reference_price, reference_price_percent_band,
 * percent_band, reference_price_active, graph_type, graph_base, graph_forecast_days,
 * graph_historical_forecast, invoice_month_day, invoice_periodicity), so the setters below store
 * strings too. The "current" accessors read the file of the market chosen in the action bar.
 */
public class AppPreferences {
	/** The colours of the price judgement: at or below the reference, good, and bad. */
	public enum ColorScheme {
		OPTIMAL(R.color.scheme_optimal),
		GOOD(R.color.scheme_good),
		BAD(R.color.scheme_bad);

		/**
		 * Default colour resource; getSchemeColor falls back to it while no colour is stored for
		 * the scheme.
		 */
		public final int colorResId;

		ColorScheme(int colorResId) {
			this.colorResId = colorResId;
		}

		/** Tab index 0, 1, 2 of the colour scheme screen. */
		public static ColorScheme fromIndex(int index) {
			// The order of the constants above is the tab order; an index outside 0..2 throws
			// ArrayIndexOutOfBoundsException.
			return values()[index];
		}
	}

	/** Markets 0 general, 1 nightly, 2 electric vehicle. */
	public static int[] marketIndices = {0, 1, 2};

	/**
	 * Indexed by market number, so the order must follow marketIndices. getReferencePrice falls
	 * back to the entry of a market that has no stored price, and a market outside 0..2 throws
	 * here.
	 */
	private static final int[] DEFAULT_PRICES = {
			R.string.default_price_general_tariff,
			R.string.default_price_nightly_tariff,
			R.string.default_price_electric_vehicle_tariff
	};

	/**
	 * Holds general settings, app state and download times; the settings screen writes to this
	 * same file through configurePreferences.
	 */
	public static SharedPreferences getDefaultPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Points the settings screen at the default SharedPreferences read here. */
	public static void configurePreferences(PreferenceManager manager) {
		// "<package>_preferences" is the file PreferenceManager.getDefaultSharedPreferences opens,
		// so values saved by the settings screen are the ones the getters below read.
		manager.setSharedPreferencesName(manager.getContext().getPackageName() + "_preferences");
		manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
	}

	private static SharedPreferences getMarketPreferences(Context context, int market) {
		// One private file per market, e.g. market 2 opens "market-2". No range check is made, so
		// any int gets a file of its own.
		return context.getSharedPreferences("market-" + market, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getCurrentMarketPreferences(Context context) {
		// Reads the selected market again on every call, so the result follows the latest
		// setMarket.
		return getMarketPreferences(context, getMarket(context));
	}

	private static void putString(SharedPreferences preferences, String key, String value) {
		// apply() puts the value in memory at once, so a read right after this on the same store
		// already sees it.
		preferences.edit().putString(key, value).apply();
	}

	private static void putLong(Context context, String key, long value) {
		// Download times and the last article date always go to the default store, never to a
		// market file.
		getDefaultPreferences(context).edit().putLong(key, value).apply();
	}

	// General preferences (settings screen)

	public static boolean isAutoDownloadEnabled(Context context) {
		return getDefaultPreferences(context).getBoolean("pref_auto_download_data", true);
	}

	public static boolean isDataOverWifiOnly(Context context) {
		return getDefaultPreferences(context).getBoolean("pref_data_over_wifi_only", false);
	}

	public static boolean isIotdEnabled(Context context) {
		return getDefaultPreferences(context).getBoolean("pref_iotd_enabled", true);
	}

	public static boolean isNotificationsInWearablesEnabled(Context context) {
		return getDefaultPreferences(context).getBoolean("pref_notifications_in_wearables", true);
	}

	// Colour scheme

	public static int getSchemeColor(Context context, ColorScheme scheme) {
		// The key is the constant name lower-cased with Locale.US, e.g. GOOD gives
		// "color_scheme_good"; a fixed locale keeps the key the same under locales with special
		// casing rules such as Turkish.
		return getDefaultPreferences(context).getInt("color_scheme_" + scheme.name().toLowerCase(Locale.US),
				ContextCompat.getColor(context, scheme.colorResId));
	}

	/** With fill, the half-transparent colour that fills the areas under the graph's lines. */
	public static int getSchemeColor(Context context, ColorScheme scheme, boolean fill) {
		int color = getSchemeColor(context, scheme);
		// Replaces the alpha byte with 0x80 and keeps the RGB bytes, e.g. 0xFF336699 becomes
		// 0x80336699.
		return fill ? (color & 0x00FFFFFF) | 0x80000000 : color;
	}

	public static void setSchemeColor(Context context, ColorScheme scheme, int color) {
		// Uses the same key as getSchemeColor, so from then on a stored colour replaces the
		// resource default.
		getDefaultPreferences(context).edit().putInt("color_scheme_" + scheme.name().toLowerCase(Locale.US), color).apply();
	}

	// App state

	public static int getMarket(Context context) {
		// 0 until a market is chosen; every "current" accessor and setter goes through this value.
		return getDefaultPreferences(context).getInt("market", 0);
	}

	public static void setMarket(Context context, int market) {
		// Changes which market file all later "current" reads and the setters such as setPriceUnit
		// and setReferencePrice use.
		getDefaultPreferences(context).edit().putInt("market", market).apply();
	}

	/** The drawer value of the last screen shown; the PVPC screen at first. */
	public static String getLastFragment(Context context) {
		return getDefaultPreferences(context).getString("last_fragment", "pvpc");
	}

	public static void setLastFragment(Context context, String screenName) {
		putString(getDefaultPreferences(context), "last_fragment", screenName);
	}

	public static boolean isFirstRun(Context context) {
		// Stays true until markFirstRunComplete stores false; no method here sets it back.
		return getDefaultPreferences(context).getBoolean("first_run", true);
	}

	public static void markFirstRunComplete(Context context) {
		getDefaultPreferences(context).edit().putBoolean("first_run", false).apply();
	}

	/** The version whose changes were last shown; 0 before any. */
	public static int getVersionCode(Context context) {
		// showChangeLog compares this with the installed version to decide whether to show the
		// dialog.
		return getDefaultPreferences(context).getInt("version_code", 0);
	}

	public static void setVersionCode(Context context, int versionCode) {
		getDefaultPreferences(context).edit().putInt("version_code", versionCode).apply();
	}

	public static boolean getPricesClingShown(Context context) {
		return getDefaultPreferences(context).getBoolean("prices_cling_shown", false);
	}

	public static void setPricesClingShown(Context context) {
		// Only ever stores true; no method here clears the flag.
		getDefaultPreferences(context).edit().putBoolean("prices_cling_shown", true).apply();
	}

	public static int getLastCalculatorPage(Context context) {
		return getDefaultPreferences(context).getInt("last_calculator_page", 0);
	}

	public static void setLastCalculatorPage(Context context, int page) {
		getDefaultPreferences(context).edit().putInt("last_calculator_page", page).apply();
	}

	/** The publish date of the newest article seen in the news list. */
	public static long getLastViewedArticle(Context context) {
		// Returns 0 until setLastViewedArticle is first called.
		return getDefaultPreferences(context).getLong("last_viewed_article", 0);
	}

	public static void setLastViewedArticle(Context context, long publishDate) {
		putLong(context, "last_viewed_article", publishDate);
	}

	// Download times (0 = never)

	public static long getLastMarketDataDownload(Context context) {
		// Automatic and manual downloads keep separate timestamps, each 0 until its own setter
		// runs.
		return getDefaultPreferences(context).getLong("last_market_data_download", 0);
	}

	public static void setLastMarketDataDownload(Context context, long time) {
		putLong(context, "last_market_data_download", time);
	}

	public static long getLastManualMarketDataDownload(Context context) {
		return getDefaultPreferences(context).getLong("last_manual_market_data_download", 0);
	}

	public static void setLastManualMarketDataDownload(Context context, long time) {
		putLong(context, "last_manual_market_data_download", time);
	}

	public static void setLastMarketDataDownloadFile(Context context, String fileName) {
		putString(getDefaultPreferences(context), "last_market_data_download_file", fileName);
	}

	public static long getLastMarketForecastDataDownload(Context context) {
		return getDefaultPreferences(context).getLong("last_market_forecast_data_download", 0);
	}

	public static void setLastMarketForecastDataDownload(Context context, long time) {
		putLong(context, "last_market_forecast_data_download", time);
	}

	public static long getLastManualMarketForecastDataDownload(Context context) {
		return getDefaultPreferences(context).getLong("last_manual_market_forecast_data_download", 0);
	}

	public static void setLastManualMarketForecastDataDownload(Context context, long time) {
		putLong(context, "last_manual_market_forecast_data_download", time);
	}

	public static void setLastMarketForecastDataDownloadFile(Context context, String fileName) {
		putString(getDefaultPreferences(context), "last_market_forecast_data_download_file", fileName);
	}

	public static long getLastNewsDataDownload(Context context) {
		return getDefaultPreferences(context).getLong("last_news_data_download", 0);
	}

	public static void setLastNewsDataDownload(Context context, long time) {
		putLong(context, "last_news_data_download", time);
	}

	public static long getLastManualNewsDataDownload(Context context) {
		return getDefaultPreferences(context).getLong("last_manual_news_data_download", 0);
	}

	public static void setLastManualNewsDataDownload(Context context, long time) {
		putLong(context, "last_manual_news_data_download", time);
	}

	// Prices, per market

	/** "ekwh" (euros per kWh) or "emwh" (euros per MWh). */
	public static String getCurrentPriceUnit(Context context) {
		// Read from the selected market's file, so each market keeps its own unit.
		return getCurrentMarketPreferences(context).getString("price_unit", "ekwh");
	}

	public static void setPriceUnit(Context context, String unit) {
		// Writes only to the selected market; to change another market, call setMarket first.
		putString(getCurrentMarketPreferences(context), "price_unit", unit);
	}

	/** The reference price in euros per kWh. */
	public static float getReferencePrice(Context context, int market) {
		// The value is stored as text and parsed with Float.parseFloat, which expects a dot as
		// decimal separator whatever the locale. With nothing stored, the DEFAULT_PRICES text of
		// that market is parsed instead. Text that does not parse throws NumberFormatException.
		return Float.parseFloat(getMarketPreferences(context, market).getString("reference_price",
				context.getString(DEFAULT_PRICES[market])));
	}

	public static void setReferencePrice(Context context, float price) {
		// String.valueOf writes the dot form that getReferencePrice parses back, e.g. 0.12f is
		// stored as "0.12".
		putString(getCurrentMarketPreferences(context), "reference_price", String.valueOf(price));
	}

	/** The current market's reference price in the current price unit. */
	public static float getCurrentConvertedReferencePrice(Context context) {
		// Passes the unit text and the selected market's per-kWh price to PriceMath.scaleUp.
		return PriceMath.scaleUp(getCurrentPriceUnit(context), getReferencePrice(context, getMarket(context)));
	}

	public static boolean isCurrentReferencePriceActive(Context context) {
		// Stored as the text "true" or "false"; Boolean.parseBoolean gives false for any other
		// text, and the default makes it true while unset.
		return Boolean.parseBoolean(getCurrentMarketPreferences(context).getString("reference_price_active", "true"));
	}

	public static void setReferencePriceActive(Context context, boolean active) {
		putString(getCurrentMarketPreferences(context), "reference_price_active", String.valueOf(active));
	}

	public static void setReferencePricePercentBand(Context context, float band) {
		// Kept apart from percent_band, so each band keeps its own value while the reference price
		// is switched on and off.
		putString(getCurrentMarketPreferences(context), "reference_price_percent_band", String.valueOf(band));
	}

	public static void setPercentBand(Context context, float band) {
		putString(getCurrentMarketPreferences(context), "percent_band", String.valueOf(band));
	}

	/**
	 * The percent band in effect: around the reference price when it is active, otherwise around
	 * the middle of the day's prices.
	 */
	public static float getCurrentEffectiveBand(Context context) {
		// Both bands stay stored; the active flag only picks which one is read, e.g. with
		// reference_price_active "false" the percent_band value is returned.
		SharedPreferences preferences = getCurrentMarketPreferences(context);
		if (isCurrentReferencePriceActive(context)) {
			// Each branch falls back to its own resource default and throws NumberFormatException
			// on text that is not a float.
			return Float.parseFloat(preferences.getString("reference_price_percent_band",
					context.getString(R.string.default_reference_price_band)));
		}
		return Float.parseFloat(preferences.getString("percent_band", context.getString(R.string.default_percent_band)));
	}

	// Price graph, per market

	/** "bars" or "lines". */
	public static String getGraphType(Context context, int market) {
		// Takes a market argument, so callers can read a market other than the selected one.
		return getMarketPreferences(context, market).getString("graph_type", "bars");
	}

	public static String getCurrentGraphType(Context context) {
		return getGraphType(context, getMarket(context));
	}

	/** "zero" or "zoom". */
	public static String getCurrentGraphBase(Context context) {
		return getCurrentMarketPreferences(context).getString("graph_base", "zero");
	}

	/** 0, 1 or 2 days of forecast after the known prices. */
	public static int getCurrentGraphForecastDays(Context context) {
		// Integer.parseInt on the stored text, "1" while unset; text that is not an integer throws
		// NumberFormatException.
		return Integer.parseInt(getCurrentMarketPreferences(context).getString("graph_forecast_days", "1"));
	}

	public static boolean isCurrentHistoricalForecastShown(Context context) {
		return Boolean.parseBoolean(getCurrentMarketPreferences(context).getString("graph_historical_forecast", "true"));
	}

	// Notifications, per market

	/** The start times (epoch milliseconds as strings) of the hours chosen for a notification. */
	public static Set<String> getCustomNotifications(Context context, int market) {
		// Returns a new HashSet because the set from getStringSet must not be modified. Callers
		// can change the copy and pass it back to setCustomNotifications.
		return new HashSet<>(getMarketPreferences(context, market).getStringSet("custom_notifications", new HashSet<String>()));
	}

	public static void setCustomNotifications(Context context, Set<String> notifications, int market) {
		// Saves a fresh copy, so later changes to the caller's set do not touch what is stored.
		getMarketPreferences(context, market).edit().putStringSet("custom_notifications", new HashSet<>(notifications)).apply();
	}

	public static void setLastGoodPriceNotification(Context context, long time, int market) {
		// Stored as a long with putLong, unlike the text-typed wizard values in the same file.
		getMarketPreferences(context, market).edit().putLong("last_good_price_notification", time).apply();
	}

	// Invoice, per market

	/** The day of the month the invoice period ends; today's when none is set. */
	public static String getInvoiceMonthDay(Context context, int market) {
		// With no stored day, the default is computed on each read, so it moves with the date: on
		// the 14th it returns "14". The day comes from AppUtils.getCalendar, in the device time
		// zone, not the market's.
		return getMarketPreferences(context, market).getString("invoice_month_day",
				String.valueOf(AppUtils.getCalendar().get(Calendar.DAY_OF_MONTH)));
	}

	/** "monthly" or "bimonthly". */
	public static String getInvoicePeriodicity(Context context, int market) {
		return getMarketPreferences(context, market).getString("invoice_periodicity", "monthly");
	}

	public static void setInvoicePeriodicity(Context context, String periodicity) {
		// Writes only to the selected market, while the getter takes any market.
		putString(getCurrentMarketPreferences(context), "invoice_periodicity", periodicity);
	}

	/** The contracted potency in kW as text; empty when none was entered. */
	public static String getInvoicePotency(Context context, int market) {
		return getMarketPreferences(context, market).getString("invoice_potency", "");
	}

	public static void setInvoicePotency(Context context, String potency) {
		putString(getCurrentMarketPreferences(context), "invoice_potency", potency);
	}

	public static boolean getSocialBonus(Context context, int market) {
		// Stored as a real boolean, not as text. Reading this key with another type, e.g.
		// getString, throws ClassCastException.
		return getMarketPreferences(context, market).getBoolean("social_bonus", false);
	}

	public static void setSocialBonus(Context context, boolean socialBonus) {
		getCurrentMarketPreferences(context).edit().putBoolean("social_bonus", socialBonus).apply();
	}

	/** The position chosen in the taxes list. */
	public static int getCurrentInvoiceTaxes(Context context) {
		// An int position whose meaning depends on the order of the taxes list.
		return getCurrentMarketPreferences(context).getInt("invoice_taxes", 0);
	}

	public static void setInvoiceTaxes(Context context, int taxes) {
		getCurrentMarketPreferences(context).edit().putInt("invoice_taxes", taxes).apply();
	}

	/** The meter rental for a whole year (365 days). */
	public static float getCurrentDayRentalMeter(Context context) {
		// Read with getFloat, so the key must have been written by setDayRentalMeter; a value of
		// another type throws ClassCastException.
		return getCurrentMarketPreferences(context).getFloat("day_rental_meter", 0);
	}

	public static void setDayRentalMeter(Context context, float value) {
		getCurrentMarketPreferences(context).edit().putFloat("day_rental_meter", value).apply();
	}
}
