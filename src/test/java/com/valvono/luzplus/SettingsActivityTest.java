/*
 * Tests SettingsActivity's general preference fragment by tapping rows on screen as a user would,
 * then reading AppPreferences, WorkManager, started activities, dialogs and broadcasts. open()
 * builds and shows the activity and returns the first fragment of its framework FragmentManager.
 * tap() scrolls the list to a preference and clicks the row whose title text matches, and fails
 * when no such row is laid out. Each tap idles the main looper, so click handlers and any dialog
 * they open have run before the assertions.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(LuzPlusTestRunner.class)
public class SettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** SettingsActivity as the drawer starts it, with its general preferences. */
	private SettingsActivity.GeneralPreferenceFragment open() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(app, SettingsActivity.class)).setup().visible().get();
		ShadowLooper.idleMainLooper();
		// The cast expects the first fragment to be GeneralPreferenceFragment; any other fragment
		// there throws ClassCastException.
		return (SettingsActivity.GeneralPreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	/** Taps the row that shows the preference's title. */
	private static void tap(SettingsActivity.GeneralPreferenceFragment fragment, String key) {
		Preference preference = fragment.findPreference(key);
		// A RecyclerView only has children for rows in view, so the preference is scrolled into
		// view and the layout is idled before the search.
		fragment.scrollToPreference(preference);
		ShadowLooper.idleMainLooper();
		RecyclerView list = fragment.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = row.findViewById(android.R.id.title);
			// The match is on title text, so of two preferences with the same title the first one
			// laid out is clicked.
			if (title != null && title.getText().toString().equals(preference.getTitle().toString())) {
				row.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail(key + " is not shown");
	}

	@Test
	public void settingsShowAndStoreWhatIsChanged() {
		SettingsActivity.GeneralPreferenceFragment fragment = open();
		assertFalse(AppPreferences.isDataOverWifiOnly(app));
		tap(fragment, "pref_data_over_wifi_only");
		// The same tap helper works for switches: one tap turns the Wi-Fi-only setting on, and one
		// tap turns the picture of the day off, which shows it starts enabled.
		assertTrue(AppPreferences.isDataOverWifiOnly(app));
		tap(fragment, "pref_iotd_enabled");
		assertFalse(AppPreferences.isIotdEnabled(app));

		tap(fragment, "pref_color_scheme");
		assertEquals(ColorSchemeSettingsActivity.class.getName(),
				shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
	}

	private boolean pending(String tag) throws Exception {
		// get() blocks on WorkManager's future. A tag counts as pending while any of its work is
		// not in a finished state (succeeded, failed or cancelled).
		for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(tag).get()) {
			if (!info.getState().isFinished()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void autoDownloadOffCancelsTheUpdatersAndOnSchedulesThem() throws Exception {
		SettingsActivity.GeneralPreferenceFragment fragment = open();
		// The first tap turns automatic downloads off, which shows they start on, and cancels the
		// market, fmarket and news work. The second tap schedules all three again.
		tap(fragment, "pref_auto_download_data");
		assertFalse(AppPreferences.isAutoDownloadEnabled(app));
		assertFalse(pending("market") || pending("fmarket") || pending("news"));

		tap(fragment, "pref_auto_download_data");
		assertTrue(AppPreferences.isAutoDownloadEnabled(app));
		assertTrue(pending("market") && pending("fmarket") && pending("news"));
	}

	@Test
	public void dateFormatsAreLabelledWithTodayAndTheChoiceIsStored() {
		SettingsActivity.GeneralPreferenceFragment fragment = open();
		ListPreference formats = fragment.findPreference("pref_short_date_format");
		CharSequence[] labels = formats.getEntries();
		// The entry labels are built at runtime: the first names the system format, and the fifth
		// is today's date in yyyy-MM-dd.
		assertTrue(labels[0].toString().startsWith("Del sistema ("));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()), labels[4].toString());

		tap(fragment, "pref_short_date_format");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the fifth entry in the dialog. Its stored value and the preference summary are
		// then checked.
		dialog.getListView().performItemClick(null, 4, 4);
		ShadowLooper.idleMainLooper();
		assertEquals("yyyy-MM-dd", AppPreferences.getDefaultPreferences(app).getString("pref_short_date_format", ""));
		assertEquals(labels[4], formats.getSummary());
	}

	@Test
	public void restoreColorSchemeAsksThenResetsTheThreeColours() {
		for (AppPreferences.ColorScheme scheme : AppPreferences.ColorScheme.values()) {
			// Every scheme colour is set to blue first, so a reset to the resource colours is
			// visible.
			AppPreferences.setSchemeColor(app, scheme, Color.BLUE);
		}
		SettingsActivity.GeneralPreferenceFragment fragment = open();
		tap(fragment, "pref_restore_color_scheme");
		// Nothing is reset until the dialog's positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(app.getColor(R.color.scheme_optimal), AppPreferences.getSchemeColor(app, AppPreferences.ColorScheme.OPTIMAL));
		assertEquals(app.getColor(R.color.scheme_good), AppPreferences.getSchemeColor(app, AppPreferences.ColorScheme.GOOD));
		assertEquals(app.getColor(R.color.scheme_bad), AppPreferences.getSchemeColor(app, AppPreferences.ColorScheme.BAD));
		boolean broadcast = false;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Any broadcast with the colour-scheme action counts, whatever else was sent.
			broadcast |= "com.valvono.luzplus.action.COLOR_SCHEME_CHANGED".equals(intent.getAction());
		}
		assertTrue(broadcast);
	}
}
