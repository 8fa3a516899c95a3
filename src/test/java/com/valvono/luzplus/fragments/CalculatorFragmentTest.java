/*
 * Opens LuzPlusActivity on the calculator screen over one day of prices written by StoredPrices,
 * and checks the appliance list, the filter, the cost form, the action-bar tariff spinner and unit
 * handling. Prices rise through the day, so the current hour is the cheapest one left and hour 23
 * at 0.33 is the dearest. Expected costs are rebuilt here as hours × €/Wh × watts plus 21 % tax,
 * and formatted to three decimals in the default locale. Work runs inline, and prices are stored
 * before each test opens the screen.
 */
package com.valvono.luzplus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.LuzPlusActivity;
import com.valvono.luzplus.LuzPlusTestRunner;
import com.valvono.luzplus.R;
import com.valvono.luzplus.StoredPrices;
import com.valvono.luzplus.TestSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The appliance cost calculator as LuzPlusActivity shows it (extra "fragment" = "calc"). */
@RunWith(LuzPlusTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class CalculatorFragmentTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private LuzPlusActivity activity;
	/** Today's price of the current hour in €/kWh, as StoredPrices stores it for the general tariff. */
	private final float currentPrice = 0.10f + AppUtils.getCalendar().get(Calendar.HOUR_OF_DAY) / 100f;

	@Before
	public void setUp() throws Exception {
		// Switched to inline execution before anything is stored, so work triggered by the insert
		// runs at once.
		TestSetup.runWorkInline(context);
		StoredPrices.storeDay(context, 0);
	}

	private void open() {
		activity = Robolectric.buildActivity(LuzPlusActivity.class,
				new Intent(context, LuzPlusActivity.class).putExtra("fragment", "calc")).setup().visible().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on one of the screen's option buttons (built from calculator_menu). */
	private void option(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Three fixed decimals in the default locale, the way the screen's cost texts are compared
	 * below.
	 */
	private static String decimals(float value) {
		NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
		format.setMinimumFractionDigits(3);
		format.setMaximumFractionDigits(3);
		return format.format(value);
	}

	/** The rows of the list as the adapter binds them: name, best and worst cost. */
	private List<String[]> rows() {
		RecyclerView list = view(R.id.calculator_list);
		List<String[]> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// A fresh holder of view type 0 is bound for each position, so every row can be read
			// without layout or scrolling.
			RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
			list.getAdapter().bindViewHolder(holder, i);
			rows.add(new String[] {((TextView) holder.itemView.findViewById(R.id.appliance_name)).getText().toString(),
					((TextView) holder.itemView.findViewById(R.id.calculator_best)).getText().toString(),
					((TextView) holder.itemView.findViewById(R.id.calculator_worst)).getText().toString()});
		}
		return rows;
	}

	private void select(int spinnerId, int position) {
		((Spinner) view(spinnerId)).setSelection(position);
		idle();
	}

	private String calculate() {
		view(R.id.calc_fab_button).performClick();
		idle();
		return ((TextView) view(R.id.calculator_result)).getText().toString();
	}

	@Test
	public void listsAppliancesWithTheirCostsAndComputesTheForm() throws Exception {
		open();
		option(R.id.menu_calculator_list);
		// The flipper's child 1 is the list page, and child 0 is the form page.
		assertEquals(1, ((ViewFlipper) view(R.id.calculator_pager)).getDisplayedChild());

		// Every line of appliance_data, ordered by category and then by name
		List<String[]> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.appliance_data)))) {
			// Column 0 of each line is the category and column 1 is the name.
			for (String line; (line = reader.readLine()) != null; ) lines.add(line.split(";"));
		}
		Collator collator = Collator.getInstance();
		// Sorted with the locale's Collator, by category and then by name, to match the order of
		// the list.
		lines.sort((a, b) -> collator.compare(a[0], b[0]) != 0 ? collator.compare(a[0], b[0]) : collator.compare(a[1], b[1]));
		List<String[]> rows = rows();
		assertEquals(lines.size(), rows.size());
		for (int i = 0; i < rows.size(); i++) assertEquals(lines.get(i)[1], rows.get(i)[0]);

		// A 2000 W washing machine for one hour at the cheapest and dearest hour left today
		String euros = context.getString(R.string.euros_kwh);
		String[] washer = rows.get(rows.stream().map(r -> r[0]).toList().indexOf("Lavadora"));
		// One hour at 2 kW: the best is the current hour, e.g. 0.24 × 2 = 0.480, and the worst is
		// hour 23, 0.33 × 2 = 0.660.
		assertEquals(decimals(currentPrice * 2f) + " " + euros, washer[1]);
		assertEquals(decimals(0.33f * 2f) + " " + euros, washer[2]);
		Frames.picture(activity, "calculator_list");

		// The filter matches appliance names
		option(R.id.menu_calculator_filter);
		assertEquals(View.VISIBLE, view(R.id.calculator_list_filter_panel).getVisibility());
		((SearchView) view(R.id.calculator_list_filter)).setQuery("lava", false);
		idle();
		// "lava" matches exactly two appliance names.
		assertEquals(2, rows().size());

		// The form: that washing machine for a month at the current price, with 21 % taxes
		option(R.id.menu_calculator_calc);
		assertEquals(0, AppPreferences.getLastCalculatorPage(context));
		Spinner appliances = view(R.id.calculator_appliance);
		int washerPosition = 0;
		while (!appliances.getAdapter().getItem(washerPosition).equals("lavadora")) washerPosition++;
		select(R.id.calculator_appliance, washerPosition);
		assertEquals("2000", ((EditText) view(R.id.calculator_watts)).getText().toString());
		select(R.id.calculator_period, 3);
		select(R.id.calculator_price, 1);
		// Period 3 is 720 hours, or 30 days, at one hour a day. With a price of 0.24 that is 30 ×
		// 0.00024 × 2000 = 14.4, and 17.424 after 21 %.
		float cost = 720 / 24f * 1 * (currentPrice / 1000f) * 2000;
		cost += 21 / 100f * cost;
		assertEquals(context.getString(R.string.price_format, decimals(cost), context.getString(R.string.euros)), calculate());
		Frames.picture(activity, "calculator_form");

		// Restore clears the form
		option(R.id.menu_calculator_restore);
		assertEquals(0, appliances.getSelectedItemPosition());
		assertEquals(context.getString(R.string.calculator_watts_default), ((EditText) view(R.id.calculator_watts)).getText().toString());

		// The page shown last is the one the screen opens on
		option(R.id.menu_calculator_list);
		// Reopening shows the list page because it was the last page chosen.
		open();
		assertEquals(1, ((ViewFlipper) view(R.id.calculator_pager)).getDisplayedChild());
	}

	/** The tariff spinner that the screen puts in the action bar. */
	private static Spinner tariffSpinner(View view) {
		// Searches the view tree depth first and returns the first Spinner whose adapter is
		// ActionBarSpinnerAdapter, or null.
		if (view instanceof Spinner && ((Spinner) view).getAdapter() instanceof AppFragment.ActionBarSpinnerAdapter) return (Spinner) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Spinner found = tariffSpinner(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void typingAFilterKeepsTheKeyboardAndTariffRowsKeepTheirNames() {
		open();
		option(R.id.menu_calculator_list);
		option(R.id.menu_calculator_filter);
		SearchView filter = view(R.id.calculator_list_filter);
		// The query field taken with the keyboard up, then a query typed letter by letter
		View field = filter.findViewById(context.getResources().getIdentifier("android:id/search_src_text", null, null));
		assertTrue(field.requestFocus());
		// Robolectric tracks the activity's focus separately, so the field is also set as the
		// current focus there.
		shadowOf(activity).setCurrentFocus(field);
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(field, 0);
		for (String query : new String[] {"l", "la", "lav", "lava"}) {
			filter.setQuery(query, false);
			idle();
			// The keyboard is checked after every keystroke, so a list refresh that hid it would
			// fail at the first letter.
			assertTrue(query, shadowOf(keyboard).isSoftInputVisible());
		}
		assertEquals(2, rows().size());
		// The search key puts the keyboard away
		filter.setQuery("lava", true);
		idle();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());

		// The spinner hands a row back to be filled with another tariff, as it does when it measures them
		Spinner tariffs = tariffSpinner(activity.getWindow().getDecorView());
		SpinnerAdapter labels = tariffs.getAdapter();
		View row = null;
		for (int i = 0; i < labels.getCount(); i++) {
			// The previous row is passed back as the convertView, so each position must overwrite
			// the label left by the one before it.
			row = labels.getView(i, row, tariffs);
			assertEquals(labels.getItem(i), ((TextView) row.findViewById(R.id.subtitle_actionbar)).getText().toString());
		}
	}

	@Test
	public void currentPriceIsCostedInEurosWhateverUnitThePricesShowIn() {
		AppPreferences.setPriceUnit(context, "emwh");
		open();
		// One hour of a custom 1000 W appliance: the hours field does not count for a one-hour period
		((EditText) view(R.id.calculator_hours_per_day)).setText("5");
		select(R.id.calculator_price, 1);
		// The option's label shows the current price in €/kWh even though emwh is the chosen unit.
		assertEquals(context.getString(R.string.calculator_prices_current, decimals(currentPrice)),
				((Spinner) view(R.id.calculator_price)).getSelectedItem());
		assertEquals(context.getString(R.string.price_format, decimals(currentPrice * 1.21f), context.getString(R.string.euros)), calculate());

		// The reference price instead, with a day of use
		select(R.id.calculator_price, 0);
		select(R.id.calculator_period, 1);
		float reference = AppPreferences.getReferencePrice(context, 0);
		((EditText) view(R.id.calculator_hours_per_day)).setText("5");
		// Period 1 is 24 hours, or one day, at 5 hours. With a reference of 0.12 that is 5 ×
		// 0.00012 × 1000 = 0.6, and 0.726 with tax.
		float cost = 24 / 24f * 5 * (reference / 1000f) * 1000;
		cost += 21 / 100f * cost;
		assertEquals(context.getString(R.string.price_format, decimals(cost), context.getString(R.string.euros)), calculate());
		// A zero reference would make the expected cost 0 too, so this rules out the two sides
		// matching trivially.
		assertTrue(reference > 0);
	}
}
