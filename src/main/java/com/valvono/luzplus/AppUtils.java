/*
 * Shared helpers, mostly stateless; the exception is the two typefaces, which loadTypefaces must
 * fill before setRegularFont or setBoldFont runs. Date and decimal formats are built anew on each
 * call, and since SimpleDateFormat and DecimalFormat are not thread-safe, an instance should not
 * be shared across threads. Price formatting and the changelog read and write AppPreferences. All
 * bar colouring goes through setActionBarColor, which animateStatusBarColor calls on every frame.
 */
package com.valvono.luzplus;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens, workers and providers: calendars, formats, fonts, colours
 * of the action and status bars, network state and the changelog dialog.
 */
public class AppUtils {
	/** Prices are published for the Spanish peninsular market, in its local time. */
	private static final TimeZone MARKET_TIME_ZONE = TimeZone.getTimeZone("Europe/Madrid");

	/** The time-of-day fields from the largest to the smallest. */
	private static final int[] TIME_FIELDS = {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

	/**
	 * Null until loadTypefaces runs; the two font setters apply these shared instances to every
	 * view they touch.
	 */
	public static Typeface regularTypeface;
	public static Typeface boldTypeface;

	public static void loadTypefaces(Context context) {
		// Both faces come from the system sans-serif family.
		regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
		boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
	}

	public static void setRegularFont(TextView view) {
		view.setTypeface(regularTypeface);
	}

	public static void setBoldFont(TextView view) {
		view.setTypeface(boldTypeface);
	}

	public static Calendar getCalendar() {
		// Uses the device's default time zone and locale, for local dates such as the invoice day.
		return Calendar.getInstance();
	}

	public static Calendar getMarketCalendar() {
		// Keeps day and hour boundaries on the market's clock whatever zone the device is in.
		return Calendar.getInstance(MARKET_TIME_ZONE);
	}

	/**
	 * Zeroes every time field below the given one: a day field (DAY_OF_YEAR, DATE) keeps the day
	 * and clears the time, so 14:37 becomes 00:00; HOUR_OF_DAY keeps the hour, so 14:37 becomes
	 * 14:00 (and 15:00 after adding one hour).
	 */
	public static void clearTimeFields(Calendar calendar, int field) {
		int first;
		// Picks the first index in TIME_FIELDS to zero. Fields not listed, such as DATE or
		// DAY_OF_YEAR, start at 0 and clear the whole time of day. HOUR is treated like
		// HOUR_OF_DAY.
		switch (field) {
			case Calendar.HOUR_OF_DAY:
			case Calendar.HOUR:
				first = 1;
				break;
			case Calendar.MINUTE:
				first = 2;
				break;
			case Calendar.SECOND:
				first = 3;
				break;
			default:
				first = 0;
				break;
		}
		// E.g. field MINUTE starts at index 2, clearing SECOND and MILLISECOND: 14:37:52.120
		// becomes 14:37:00.000.
		for (int i = first; i < TIME_FIELDS.length; i++) {
			calendar.set(TIME_FIELDS[i], 0);
		}
	}

	public static SimpleDateFormat createDateFormat(String pattern) {
		// Month and day names follow the default locale.
		return new SimpleDateFormat(pattern, Locale.getDefault());
	}

	public static SimpleDateFormat createDateFormat(CharSequence pattern, Locale locale) {
		return new SimpleDateFormat(pattern.toString(), locale);
	}

	/**
	 * The short date format chosen in the settings (pref_short_date_format), or the system's when
	 * none is chosen.
	 */
	public static DateFormat getDateFormat(Context context) {
		// A pattern that is missing or empty both count as not chosen.
		String pattern = AppPreferences.getDefaultPreferences(context).getString("pref_short_date_format", "");
		if (TextUtils.isEmpty(pattern)) {
			// The system format follows the device's own date settings.
			return android.text.format.DateFormat.getDateFormat(context);
		}
		return createDateFormat(pattern, Locale.getDefault());
	}

	public static DecimalFormat createDecimalFormat(String pattern) {
		// Uses the symbols of the default locale, e.g. a comma as decimal separator in Spanish.
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.getDefault()));
	}

	/** Whole numbers in the given locale, without grouping. */
	public static DecimalFormat createDecimalFormat(Locale locale) {
		// Rounds half-even to a whole number, e.g. 1234.6 gives "1235".
		return new DecimalFormat("0", DecimalFormatSymbols.getInstance(locale));
	}

	/** Whole numbers in the current locale. */
	public static DecimalFormat getDefaultDecimalFormat() {
		return createDecimalFormat(Locale.getDefault());
	}

	/** Decimal numbers in the given locale, up to six decimals (a price in euros per kWh). */
	public static DecimalFormat createDecimalFormat(Context context, Locale locale) {
		// '#' digits drop trailing zeros, so 0.120000 shows as "0.12".
		return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(locale));
	}

	/** Decimal numbers in the locale of the context's resources. */
	public static DecimalFormat getDecimalFormat(Context context) {
		// Takes the locale from the resources' configuration, which can differ from
		// Locale.getDefault().
		return createDecimalFormat(context, context.getResources().getConfiguration().locale);
	}

	/**
	 * Prices are scaled with the current price unit, so they are formatted for it: five decimals in
	 * euros per kWh, two in euros per MWh.
	 */
	public static DecimalFormat getDecimalFormatForMode(Context context, int market) {
		// E.g. 0.123456 shows as "0.12346" under "ekwh"; any other unit gets two decimals.
		return createDecimalFormat(AppPreferences.getCurrentPriceUnit(context).equals("ekwh") ? "0.00000" : "0.00");
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static boolean isTablet(Context context) {
		// A smallest width of 600 dp or more counts as a tablet.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isNetworkAvailable(Context context) {
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Only a connected Wi-Fi network counts; connected mobile data gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void setViewBackground(View view, Drawable background) {
		view.setBackground(background);
	}

	public static Drawable createRoundedBackground(Context context, int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		// Converts 4 dp to pixels for the display density, e.g. 8 px at density 2.
		drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()));
		return drawable;
	}

	/**
	 * Colours the action bar and, where the platform allows it, the status bar.
	 */
	public static void setActionBarColor(Activity activity, int color) {
		// Only AppCompat activities have a support action bar to colour; any other activity still
		// gets its status bar coloured below.
		if (activity instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(new ColorDrawable(color));
			}
		}
		// setStatusBarColor exists from API 21 (Lollipop); on older versions the status bar keeps
		// its colour.
		if (isLollipopOrLater()) {
			activity.getWindow().setStatusBarColor(color);
		}
	}

	/**
	 * Blends the action bar and status bar from one colour to the other in 250 ms. A fragment
	 * that is no longer attached passes a null activity: nothing happens then.
	 */
	public static void animateStatusBarColor(final Activity activity, int fromColor, int toColor) {
		if (activity == null) {
			return;
		}
		// ArgbEvaluator blends each channel separately, so the colours in between stay between the
		// two ends rather than interpolating the raw ints.
		ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame repaints both bars with the blended colour.
				setActionBarColor(activity, (Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	/** The colour of the task in the recent apps list, which must be opaque. */
	public static void applyTaskDescription(Activity activity, int color) {
		if (isLollipopOrLater()) {
			// OR with 0xFF000000 forces full alpha, e.g. 0x80336699 becomes 0xFF336699.
			activity.setTaskDescription(new ActivityManager.TaskDescription(null, null, 0xFF000000 | color));
		}
	}

	/** The home (navigation) button of the activity's action bar, or null. */
	public static ImageView findHomeButton(Activity activity) {
		View actionBar = activity.findViewById(R.id.action_bar);
		// Returns null when the action bar view is not a Toolbar.
		return actionBar instanceof Toolbar ? findHomeButton((Toolbar) actionBar) : null;
	}

	/** The toolbar's navigation button, or null while it shows no navigation icon. */
	public static ImageView findHomeButton(Toolbar toolbar) {
		Drawable navigationIcon = toolbar.getNavigationIcon();
		if (navigationIcon == null) {
			return null;
		}
		for (int i = 0, count = toolbar.getChildCount(); i < count; i++) {
			View child = toolbar.getChildAt(i);
			// Matches by drawable identity: the button whose drawable is the very object returned
			// as the navigation icon.
			if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == navigationIcon) {
				return (ImageView) child;
			}
		}
		return null;
	}

	/** The title view of the tab at index, or null when there is none of the AppCompat kind. */
	public static AppCompatTextView findTabView(TabLayout tabLayout, int index) {
		TabLayout.Tab tab = tabLayout.getTabAt(index);
		if (tab == null) {
			return null;
		}
		// Searches only the direct children of the tab's view for the title.
		ViewGroup tabView = tab.view;
		for (int i = 0, count = tabView.getChildCount(); i < count; i++) {
			View child = tabView.getChildAt(i);
			if (child instanceof AppCompatTextView) {
				return (AppCompatTextView) child;
			}
		}
		return null;
	}

	/**
	 * Shows the changes of this version once, the first time it runs, or always when forced. The
	 * drawer, if given, is closed under the dialog.
	 *
	 * @return whether the dialog was shown
	 */
	public static boolean showChangeLog(Context context, boolean force, DrawerLayout drawerLayout) {
		int versionCode;
		try {
			// The installed versionCode; if the package lookup fails, no dialog is shown.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// With stored version 0, any installed version passes; a forced call skips the check.
		if (!force && AppPreferences.getVersionCode(context) >= versionCode) {
			return false;
		}
		// Stored before the dialog appears, so the log shows once per version even if the dialog
		// is dismissed at once.
		AppPreferences.setVersionCode(context, versionCode);
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.changelog_title)
				.setMessage(R.string.changelog_text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		return true;
	}
}
