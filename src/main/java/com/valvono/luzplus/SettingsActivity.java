/*
 * Shows the general settings in a PreferenceActivity that skips the header list and opens one
 * fragment directly, wrapped in a layout with its own toolbar. The fragment lists each date-format
 * pattern as today's date rendered with it, opens the color-scheme screen, resets scheme colors
 * after a confirmation, and starts or cancels the background update workers when auto-download is
 * toggled. One shared change listener handles the date-format and auto-download preferences, told
 * apart by key.
 */
package com.valvono.luzplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;

import com.valvono.luzplus.workers.MarketDataUpdateWorker;
import com.valvono.luzplus.workers.MarketForecastDataUpdateWorker;
import com.valvono.luzplus.workers.NewsUpdateWorker;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras must be in place before super.onCreate, which reads them to show
		// GeneralPreferenceFragment straight away with no header list.
		getIntent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GeneralPreferenceFragment.class.getName());
		getIntent().putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Wraps whatever layout the superclass asks for: it goes into content_wrapper, and the
		// whole tree becomes the window content so the toolbar sits above the preferences. The
		// unattached LinearLayout only supplies layout params for the inflation.
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout linearLayout = new LinearLayout(this);
		ViewGroup rootLayout = (ViewGroup) inflater.inflate(R.layout.settings_activity, linearLayout, false);

		Toolbar toolbar = (Toolbar) rootLayout.findViewById(R.id.action_bar);

		if (toolbar != null) {
			toolbar.setTitle(R.string.drawer_menu_settings);
			// The toolbar's navigation button closes the screen, just like the home item in
			// onOptionsItemSelected.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		ViewGroup contentWrapper = (ViewGroup) rootLayout.findViewById(R.id.content_wrapper);
		inflater.inflate(layoutResID, contentWrapper, true);

		getWindow().setContentView(rootLayout);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// Headers are still built from XML even though EXTRA_NO_HEADERS keeps the list hidden.
		loadHeadersFromResource(R.xml.preferences_headers, target);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean isValidFragment(String fragmentName) {
		// Only this one fragment may be opened from an intent extra; any other name is rejected.
		return fragmentName.equals(GeneralPreferenceFragment.class.getName());
	}

	public static class GeneralPreferenceFragment extends PreferenceFragment {
		private ListPreference shortDateFormatPref;
		private CheckBoxPreference autoDownloadPref;

		@Override
		public void onCreatePreferences(Bundle bundle, String s) {
			AppPreferences.configurePreferences(getPreferenceManager());

			addPreferencesFromResource(R.xml.preferences_general);

			shortDateFormatPref = (ListPreference) findPreference("pref_short_date_format");
			// The entry values are date patterns; each visible entry becomes the current date
			// formatted with its pattern, and an empty pattern shows the system-defined label.
			CharSequence[] values = shortDateFormatPref.getEntryValues();
			CharSequence[] entries = new CharSequence[values.length];
			for (int i = 0, len = values.length; i < len; ++i) {
				entries[i] = formatDate(values[i].toString());
			}
			shortDateFormatPref.setEntries(entries);
			shortDateFormatPref.setOnPreferenceChangeListener(preferenceChangeListener);
			updateDateFormatSummary(shortDateFormatPref.getValue());


			autoDownloadPref = (CheckBoxPreference) findPreference("pref_auto_download_data");
			autoDownloadPref.setOnPreferenceChangeListener(preferenceChangeListener);

			findPreference("pref_color_scheme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getActivity(), ColorSchemeSettingsActivity.class));
					return true;
				}
			});

			findPreference("pref_restore_color_scheme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
					dlg.setTitle(R.string.pref_restore_color_scheme_title);
					dlg.setMessage(R.string.pref_restore_color_scheme_dlg_msg);
					dlg.setNegativeButton(R.string.cancel, null);
					dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							restoreColorScheme();
							dlg.dismiss();
						}
					});
					dlg.show();

					return true;
				}
			});
		}

		/**
		 * Writes each of the three schemes' default resource colors back, then sends a broadcast
		 * limited to this package so receivers can apply the reset.
		 */
		private void restoreColorScheme() {
			AppPreferences.setSchemeColor(getActivity(), AppPreferences.ColorScheme.OPTIMAL,
					ContextCompat.getColor(getActivity(), AppPreferences.ColorScheme.OPTIMAL.colorResId));
			AppPreferences.setSchemeColor(getActivity(), AppPreferences.ColorScheme.GOOD,
					ContextCompat.getColor(getActivity(), AppPreferences.ColorScheme.GOOD.colorResId));
			AppPreferences.setSchemeColor(getActivity(), AppPreferences.ColorScheme.BAD,
					ContextCompat.getColor(getActivity(), AppPreferences.ColorScheme.BAD.colorResId));

			Intent intent = new Intent();
			intent.setPackage(getActivity().getPackageName());
			intent.setAction("com.valvono.luzplus.action.COLOR_SCHEME_CHANGED");
			getActivity().sendBroadcast(intent);
		}

		private void updateDateFormatSummary(String pattern) {
			shortDateFormatPref.setSummary(formatDate(pattern));
		}

		/**
		 * A non-empty pattern formats today's date. Otherwise the label uses the system
		 * DATE_FORMAT setting, then today's date in the medium format, then a string resource,
		 * whichever is first non-empty.
		 */
		private String formatDate(CharSequence datePattern) {
			Date curDate = new Date();

			if (!TextUtils.isEmpty(datePattern)) {
				return AppUtils.createDateFormat(datePattern, Locale.getDefault()).format(curDate);
			} else {
				String dateFormat = Settings.System.getString(getActivity().getContentResolver(), Settings.System.DATE_FORMAT);
				if (TextUtils.isEmpty(dateFormat)) {
					dateFormat = DateFormat.getMediumDateFormat(getActivity()).format(curDate);
					if (TextUtils.isEmpty(dateFormat)) {
						dateFormat = getString(R.string.date_format);
					}
				}

				return getString(R.string.pref_short_date_format_system_defined, dateFormat);
			}
		}

		private final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object o) {
				String key = pref.getKey();
				if (key.equals("pref_auto_download_data")) {
					// For the checkbox, the new value arrives as a Boolean.
					boolean autoDownload = (Boolean) o;
					if (autoDownload) {
						// Stored first: NewsUpdateWorker.reschedule reads the setting.
						autoDownloadPref.setChecked(true);
						MarketDataUpdateWorker.scheduleNextUpdate(getActivity());
						MarketForecastDataUpdateWorker.scheduleNextUpdate(getActivity());
						NewsUpdateWorker.reschedule(getActivity());
					} else {
						// Turning auto-download off cancels pending work for all three workers.
						MarketDataUpdateWorker.cancelPending();
						MarketForecastDataUpdateWorker.cancelPending();
						NewsUpdateWorker.cancelUpdates();
					}
				} else if (key.equals("pref_short_date_format")) {
					updateDateFormatSummary((String) o);
				}

				// Returning true lets every change be stored, including the date pattern whose
				// summary was just updated.
				return true;
			}
		};
	}

}
