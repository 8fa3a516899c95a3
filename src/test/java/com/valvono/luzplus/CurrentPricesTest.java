/*
 * Runs the main activity on its PVPC fragment, first with prices written straight into the content
 * provider and then with prices downloaded after a pull to refresh. storePrices builds 48 hourly
 * rows whose tariffs are all cheapest at the current hour, so the best, worst and current figures
 * are known in advance. start() builds the activity and advances the main looper so the fragment,
 * found by its "pvpc" tag, has shown its data. The helpers read text views by panel and id, and
 * they click with a fixed idle so each wizard step settles before the next.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvono.luzplus.fragments.PVPCFragment;
import com.valvono.luzplus.providers.HourlyPrice;
import com.valvono.luzplus.providers.MarketForecastData;
import com.valvono.luzplus.ui.InlineSettingsWizard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.StandInServer;

/** The PVPC screen on stored prices, its wizards, tariffs and options, and its refresh. */
@RunWith(LuzPlusTestRunner.class)
public class CurrentPricesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private LuzPlusActivity activity;
	private PVPCFragment fragment;

	/**
	 * Today's and tomorrow's hours; each tariff's price rises with the distance from the current
	 * hour, so now is the day's cheapest hour and tomorrow's last hour the dearest still to come.
	 */
	static List<HourlyPrice> storePrices(Context context) throws Exception {
		// The hour is read before the cut, because clearTimeFields zeroes it and the loop must
		// start from today's midnight.
		Calendar hour = AppUtils.getCalendar();
		int current = hour.get(Calendar.HOUR_OF_DAY);
		AppUtils.clearTimeFields(hour, Calendar.DAY_OF_YEAR);
		List<HourlyPrice> prices = new ArrayList<>();
		for (int i = 0; i < 48; i++) {
			// For example, at 14:00 hour 14 gets no rise, while hour 47 (tomorrow at 23:00) rises
			// by 0.033, the most of any hour still to come.
			float rise = 0.001f * Math.abs(i - current);
			// All three prices of an hour get the same rise, so the cheapest and dearest hours
			// agree in every tariff.
			prices.add(new HourlyPrice(hour.getTime(), 0.1f + rise, 0.06f + rise, 0.04f + rise));
			hour.add(Calendar.HOUR_OF_DAY, 1);
		}
		HourlyPrice.insert(context.getContentResolver(), prices);
		return prices;
	}

	@Before
	public void setUp() {
		// Neither the first-run tutorial nor the changelog comes up by itself here.
		AppPreferences.markFirstRunComplete(context);
		AppPreferences.setVersionCode(context, Integer.MAX_VALUE);
	}

	private void start() {
		activity = Robolectric.buildActivity(LuzPlusActivity.class).setup().get();
		// Advances the paused main looper 100 ms so that posted loading work runs before the
		// fragment is looked up.
		idle(100);
		fragment = (PVPCFragment) activity.getSupportFragmentManager().findFragmentByTag("pvpc");
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int panel, int id) {
		// Panel 0 stands for the fragment's root. Any other value is a sub-view id, needed because
		// best_price and worst_price each hold a price_description.
		View root = panel == 0 ? fragment.getView() : fragment.getView().findViewById(panel);
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void click(View root, int id) {
		root.findViewById(id).performClick();
		// Half a second of looper time after each click lets the wizard change pages and store its
		// settings before the next step.
		idle(500);
	}

	@Test
	public void showsStoredPricesFollowsWizardAndTariffAndOpensItsScreens() throws Exception {
		List<HourlyPrice> prices = storePrices(context);
		int now = AppUtils.getCalendar().get(Calendar.HOUR_OF_DAY);
		start();

		// Until the wizard changes the unit, tariff 0 shows in €/kWh with five decimals.
		assertEquals(String.format("%.5f", prices.get(now).getPrice(0)), text(0, R.id.current_price));
		assertEquals(context.getString(R.string.euros_kwh), text(0, R.id.current_price_unit));
		assertEquals(String.format("%.5f", prices.get(now).getPrice(0)), text(R.id.best_price, R.id.price_description));
		// Index 47 is tomorrow's last hour, the dearest one still to come, so its day label must
		// be visible.
		assertEquals(String.format("%.5f", prices.get(47).getPrice(0)), text(R.id.worst_price, R.id.price_description));
		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.worst_price).findViewById(R.id.price_description_day).getVisibility());
		assertTrue(text(0, R.id.advisory_report_data).contains(context.getString(R.string.advisory_great)));
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.price_evolution_msg).getVisibility());

		// The current-price wizard: €/MWh, no reference price, the band restored to its default
		View wizard = fragment.getView().findViewById(R.id.current_price_settings);
		// Opens the wizard and steps it with its second button until the band page shows 25. The
		// third button and then the second close it, and each effect is read back from
		// AppPreferences below.
		click(fragment.getView(), R.id.current_price_settings_button);
		click(wizard, R.id.inline_settings_button2);
		click(wizard, R.id.inline_settings_button2);
		assertEquals("25", ((TextView) wizard.findViewById(R.id.inline_settings_page_edit)).getText().toString());
		click(wizard, R.id.inline_settings_button3);
		click(wizard, R.id.inline_settings_button2);
		// The wizard view is itself the InlineSettingsWizard, so isShowing tells whether it
		// closed.
		assertFalse(((InlineSettingsWizard) wizard).isShowing());
		assertEquals("emwh", AppPreferences.getCurrentPriceUnit(context));
		assertFalse(AppPreferences.isCurrentReferencePriceActive(context));
		assertEquals(25f, AppPreferences.getCurrentEffectiveBand(context), 0f);
		// In €/MWh the same price is multiplied by 1000 and shown with two decimals, for example
		// 0.1 becomes 100.00.
		assertEquals(String.format("%.2f", prices.get(now).getPrice(0) * 1000), text(0, R.id.current_price));
		assertEquals(context.getString(R.string.euros_mwh), text(0, R.id.current_price_unit));
		// The day's cheapest hour takes the optimal colour in any unit
		assertEquals(AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.OPTIMAL, false), fragment.getThemeColor());

		// The nightly tariff chosen in the action bar: stored, and its prices in its own unit
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		// The new navigation item reaches the fragment only after the looper runs.
		idle(500);
		assertEquals(1, AppPreferences.getMarket(context));
		// The fragment now reads tariff index 1 of the same stored hour.
		assertEquals(String.format("%.5f", prices.get(now).getPrice(1)), text(0, R.id.current_price));

		// The expand button gives the graph the advisory's room
		click(fragment.getView(), R.id.price_evolution_expand_button);
		// A weight of 0 leaves the advisory none of the shared space.
		assertEquals(0f, ((LinearLayout.LayoutParams) fragment.getView().findViewById(R.id.advisory_report_layout).getLayoutParams()).weight, 0f);

		fragment.getView().findViewById(R.id.price_evolution_graph).performClick();
		// The graph's click starts the history screen, which is read from the shadow's queue of
		// started intents.
		assertEquals(HistoryPricesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The options menu's buttons
		View options = activity.findViewById(R.id.options_menu);
		assertEquals(4, ((android.view.ViewGroup) options).getChildCount());
		click(options, R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(options, R.id.tutorial);
		Intent cling = shadowOf(activity).getNextStartedActivity();
		// The tutorial receives its steps in the "cling_script" extra, and four are expected.
		assertEquals(4, cling.getParcelableArrayListExtra("cling_script").size());
		click(options, R.id.changelog);
		// The changelog opens as a dialog, not as an activity.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pullToRefreshDownloadsThePrices() throws Exception {
		// Started before the activity so the download made on refresh gets an answer.
		StandInServer.start();
		// Called before start() so that the work the refresh queues can finish within the test's
		// looper idles.
		TestSetup.runWorkInline(context);
		start();
		// Nothing is stored in this test, so the placeholder shows until the refresh.
		assertEquals(context.getString(R.string.no_data_price), text(0, R.id.current_price));

		fragment.onRefresh();
		idle(500);

		// The expected figure is read back from what the download stored, so the test does not
		// depend on the prices served.
		Float current = PriceMath.getCurrentPriceForMode(context, 0);
		assertNotNull(current);
		assertTrue(MarketForecastData.count(context.getContentResolver()) > 0);
		assertEquals(String.format("%.5f", current), text(0, R.id.current_price));
		// The loading view ends INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.loading).getVisibility());
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.price_evolution_msg).getVisibility());
	}
}
