/*
 * Runs an electricity cost calculator on two pages of a ViewFlipper. The first page is a form: it
 * multiplies hours of use by a chosen price per kWh and by watts, then adds a tax percentage. The
 * second page lists appliances read from a raw semicolon-separated resource, each priced at the
 * best and worst of today's price ranges, and filtered by a search query. loadAppliances posts a
 * job that queries today's hourly prices, rebuilds the shared appliances list, refreshes the list
 * through applyFilter and refills the appliance spinner, where entry i+1 is appliances[i]. Views
 * are bound in onCreateView, and the other callbacks use pager != null as the sign that they
 * exist.
 */
package com.valvono.luzplus.fragments;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.Crc64;
import com.valvono.luzplus.PriceMath;
import com.valvono.luzplus.R;
import com.valvono.luzplus.providers.HourlyPrice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The fragment receives the three spinners' selections itself. Clicks on the inputs and the button
 * are passed as this to setOnClickListener, so they reach the onClick override below.
 */
public class CalculatorFragment extends AppFragment implements AdapterView.OnItemSelectedListener {
    /**
     * One row of the appliance list, stored entirely as text. Category, appliance, watts and
     * hoursPerDay come straight from the resource line. Best, worst and info are preformatted
     * display strings, and spacer rows set only category, appliance and info.
     */
    private static class ApplianceData {
        String category;
        String appliance;
        String watts;
        String hoursPerDay;
        String best;
        String worst;
        String info;

        @Override
        public String toString() {
            // Every field goes into this text, and getItemId hashes it. Two rows therefore get the
            // same id only when all of their fields match.
            return "DataHolder{" +
                    "mCategory=" + category +
                    ", mAppliance=" + appliance +
                    ", mWatts=" + watts +
                    ", mHoursPerDay=" + hoursPerDay +
                    ", mBest=" + best +
                    ", mWorst=" + worst +
                    ", mInfo=" + info +
                    '}';
        }
    }

    /**
     * Looks up the row's views and sets their fonts once, when the holder is created, so binding a
     * row only changes texts, visibility and colours.
     */
    private class ApplianceViewHolder extends RecyclerView.ViewHolder {
        private final TextView categoryView;
        private final TextView nameView;
        private final TextView infoView;
        private final TextView bestView;
        private final TextView slashView;
        private final TextView worstView;

        ApplianceViewHolder(View view) {
            super(view);

            categoryView = view.findViewById(R.id.appliance_category);
            nameView = view.findViewById(R.id.appliance_name);
            infoView = view.findViewById(R.id.appliance_info);
            bestView = view.findViewById(R.id.calculator_best);
            slashView = view.findViewById(R.id.calculator_slash);
            worstView = view.findViewById(R.id.calculator_worst);

            AppUtils.setBoldFont(categoryView);
            AppUtils.setBoldFont(nameView);
            AppUtils.setRegularFont(infoView);
        }
    }

    /**
     * Feeds the list page from its own copy of the row references. applyFilter replaces the whole
     * content and then notifies the view.
     */
    private class ApplianceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final List<CalculatorFragment.ApplianceData> items;

        private ApplianceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();

            // Stable ids make RecyclerView match rows across notifyDataSetChanged by getItemId.
            // Ids must stay the same for an unchanged row, which the content hash provides.
            setHasStableIds(true);
        }

        /**
         * This does not notify the view, so it must be followed by addItems and
         * notifyDataSetChanged, as applyFilter does.
         */
        protected void clearItems() {
            items.clear();
        }

        /**
         * Adds all items to the list.
         *
         * @param applianceData the items to add
         */
        void addItems(Collection<CalculatorFragment.ApplianceData> applianceData) {
            // Only references are added, so the adapter shares the same ApplianceData objects as
            // the appliances and filtered lists.
            items.addAll(applianceData);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.calculator_item_layout, parent, false);
            return new ApplianceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The previous row decides whether this row repeats its category. Because the list is
            // sorted by category, a header appears only on the first row of each run. For example,
            // rows A, A, B show headers at positions 0 and 2.
            CalculatorFragment.ApplianceData data = items.get(position);
            CalculatorFragment.ApplianceData prev = position > 0 ? items.get(position - 1) : null;

            ApplianceViewHolder viewHolder = (ApplianceViewHolder) holder;
            // Position 0 always shows its header. Spacer rows carry their group's category, so
            // they always take the hidden branch.
            if (prev != null && data.category.equals(prev.category)) {
                // Same category. Hide category field; in landscape it still occupies space.
                viewHolder.categoryView.setVisibility(landscape ? View.INVISIBLE : View.GONE);
            } else {
                viewHolder.categoryView.setText(data.category);
                viewHolder.categoryView.setVisibility(View.VISIBLE);
            }

            // Spacer rows have an empty name and null best and worst. Setting every text to empty
            // also clears what a recycled holder showed before.
            if (TextUtils.isEmpty(data.appliance)) {
                // Spacer row
                viewHolder.nameView.setText("");
                viewHolder.infoView.setText("");
                viewHolder.bestView.setText("");
                viewHolder.slashView.setVisibility(View.INVISIBLE);
                viewHolder.worstView.setText("");
            } else {
                viewHolder.nameView.setText(data.appliance);
                viewHolder.infoView.setText(data.info);
                viewHolder.bestView.setText(data.best);
                viewHolder.slashView.setVisibility(View.VISIBLE);
                viewHolder.worstView.setText(data.worst);
            }

            // The colours are read on every bind, so a changed colour scheme shows on rows as soon
            // as they are bound again.
            viewHolder.bestView.setTextColor(AppPreferences.getSchemeColor(getActivity(),
                    AppPreferences.ColorScheme.OPTIMAL, false));
            viewHolder.worstView.setTextColor(AppPreferences.getSchemeColor(getActivity(),
                    AppPreferences.ColorScheme.BAD, false));
        }

        @Override
        public long getItemId(int position) {
            // The id is Crc64.checksum of the row's toString text. It depends only on content, not
            // on position, so filtering keeps a row's id.
            CalculatorFragment.ApplianceData applianceData = items.get(position);
            return Crc64.checksum(applianceData.toString());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * -1 stands for "nothing loaded". Markets are action bar list positions, which are never
     * negative, so the first loadAppliances call always loads.
     */
    private int marketId = -1;
    /**
     * Created in onCreate and used by loadAppliances to run the price query as a later message on
     * this thread's looper.
     */
    private Handler handler;
    /**
     * The original data. Used to compute the filter array.
     */
    private final List<CalculatorFragment.ApplianceData> appliances = new ArrayList<>();
    /**
     * The filtered data.
     */
    private final List<CalculatorFragment.ApplianceData> filtered = new ArrayList<>();
    /**
     * Created in onCreateView. applyFilter uses it, so applyFilter must not run before the view
     * exists.
     */
    private CalculatorFragment.ApplianceAdapter adapter;
    /**
     * Reference price in €/kWh. It is set by updatePriceSpinner and stays 0 until that method
     * runs.
     */
    private float referencePrice = 0f;
    /**
     * Current price in €/kWh, or 0 when none is available. It is used only when price spinner
     * position 0 is not selected.
     */
    private float currentPrice = 0f;

    // UI references
    private ViewFlipper pager;
    private EditText wattsInput;
    private EditText hoursInput;
    private EditText taxesInput;
    private Spinner periodSpinner;
    private Spinner priceSpinner;
    private Spinner applianceSpinner;
    private TextView resultText;
    /**
     * A coloured overlay that is shown only while startRippleAnimation runs.
     */
    private ImageView rippleView;
    private ViewGroup filterPanel;
    private SearchView filterSearch;
    private RecyclerView resultList;
    /**
     * Set at the end of onCreateView. onBindViewHolder reads it to choose how headers are hidden,
     * and addSpacers reads it to decide whether to pad groups.
     */
    private boolean landscape;

    /*
     * ****************
     * fragment methods
     * ****************
     */

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The handler is bound to the thread that runs onCreate, so posted loads later run on that
        // same thread.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.calculator_layout, container, false);

        // configure ViewFlipper
        pager = view.findViewById(R.id.calculator_pager);
        // The page index comes back from preferences; handleOptionId stores it on each page
        // switch, so the calculator reopens on the last page used.
        int lastPage = AppPreferences.getLastCalculatorPage(getActivity());
        pager.setDisplayedChild(lastPage);
        // Returning false leaves the touch to the children; the listener only closes the keyboard
        // on the way.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        // configure UI elements
        AppUtils.setBoldFont((TextView) view.findViewById(R.id.calc_title));

        AppUtils.setRegularFont((TextView) view.findViewById(R.id.calculator_period_label));
        periodSpinner = view.findViewById(R.id.calculator_period);

        AppUtils.setRegularFont((TextView) view.findViewById(R.id.calculator_price_label));
        priceSpinner = view.findViewById(R.id.calculator_price);

        AppUtils.setRegularFont((TextView) view.findViewById(R.id.calculator_appliance_label));
        applianceSpinner = view.findViewById(R.id.calculator_appliance);

        AppUtils.setRegularFont((TextView) view.findViewById(R.id.calculator_watts_label));
        wattsInput = view.findViewById(R.id.calculator_watts);

        AppUtils.setRegularFont((TextView) view.findViewById(R.id.calculator_hours_per_day_label));
        hoursInput = view.findViewById(R.id.calculator_hours_per_day);

        AppUtils.setRegularFont((TextView) view.findViewById(R.id.calculator_taxes_label));
        taxesInput = view.findViewById(R.id.calculator_taxes);

        AppUtils.setRegularFont((TextView) view.findViewById(R.id.calculator_result_label));
        resultText = view.findViewById(R.id.calculator_result);
        AppUtils.setBoldFont(resultText);
        rippleView = view.findViewById(R.id.calculator_result_ripple);

        FloatingActionButton button = view.findViewById(R.id.calc_fab_button);

        // clear all fields
        resetForm();

        // setup listeners
        periodSpinner.setOnItemSelectedListener(this);
        priceSpinner.setOnItemSelectedListener(this);
        applianceSpinner.setOnItemSelectedListener(this);
        // These clicks reach onClick, where only the button id recalculates; super.onClick
        // receives every click first.
        wattsInput.setOnClickListener(this);
        hoursInput.setOnClickListener(this);
        taxesInput.setOnClickListener(this);
        button.setOnClickListener(this);

        filterPanel = view.findViewById(R.id.calculator_list_filter_panel);
        filterSearch = view.findViewById(R.id.calculator_list_filter);
        // This fires when the search view is expanded from its icon, so the list is refiltered
        // with whatever query it holds.
        filterSearch.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilter();
            }
        });
        // Every edit refilters at once; submitting also closes the keyboard. Returning true marks
        // both events as handled.
        filterSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                hideKeyboard();
                applyFilter();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyFilter();
                return true;
            }
        });

        resultList = view.findViewById(R.id.calculator_list);
        adapter = new CalculatorFragment.ApplianceAdapter(getActivity());
        resultList.setAdapter(adapter);
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A layout reports 0, 0 here, as after each change of the filter query
                if (dx != 0 || dy != 0) {
                    hideKeyboard();
                }
            }
        });
        resultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                hideKeyboard();
                return false;
            }
        });
        RecyclerView.LayoutManager manager;
        // The column counts 3 and 2 must match getColumnCount, because addSpacers pads each group
        // to a multiple of that count.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            manager = new StaggeredGridLayoutManager(AppUtils.isTablet(getContext()) ? 3 : 2,
                    StaggeredGridLayoutManager.VERTICAL);
        } else {
            manager = new LinearLayoutManager(getContext());
        }
        resultList.setLayoutManager(manager);

        // This is computed with the same test as above, so the landscape flag always agrees with
        // the layout manager chosen.
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        // The spinner is filled from whatever appliances holds now, which may be only the custom
        // entry. loadAppliances fills it again after loading.
        populateApplianceSpinner();
    }

    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);

        // restore state
        if (savedState != null && pager != null) {
            // Missing keys read as 0 or null, which selects the first entry of each spinner.
            int periodValue = savedState.getInt("period");
            int priceValue = savedState.getInt("price");
            int applianceValue = savedState.getInt("appliance");
            String wattsValue = savedState.getString("watts");
            String hoursPerDayValue = savedState.getString("hoursperday");
            String taxesValue = savedState.getString("taxes");
            periodSpinner.setSelection(periodValue);
            priceSpinner.setSelection(priceValue);
            applianceSpinner.setSelection(applianceValue);
            wattsInput.setText(wattsValue);
            hoursInput.setText(hoursPerDayValue);
            taxesInput.setText(taxesValue);

            // configure filter, if available
            int filterValue = savedState.getInt("filter");
            String queryValue = savedState.getString("query");
            // When submit is true, a non-empty query may also run the query listener. The explicit
            // applyFilter below refreshes the list in every case.
            filterSearch.setQuery(queryValue, true);
            // 1 means the filter panel was visible, matching the value written in
            // onSaveInstanceState.
            filterPanel.setVisibility(filterValue == 1 ? View.VISIBLE : View.GONE);
            applyFilter();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save state
        if (pager != null) {
            // These keys must stay identical to the ones read in onViewStateRestored.
            outState.putInt("period", periodSpinner.getSelectedItemPosition());
            outState.putInt("price", priceSpinner.getSelectedItemPosition());
            outState.putInt("appliance", applianceSpinner.getSelectedItemPosition());
            outState.putString("watts", wattsInput.getText().toString());
            outState.putString("hoursperday", hoursInput.getText().toString());
            outState.putString("taxes", taxesInput.getText().toString());
            outState.putInt("filter", filterPanel.getVisibility() == View.VISIBLE ? 1 : 0);
            outState.putString("query", filterSearch.getQuery().toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Pan mode shifts the window so the focused input stays visible instead of resizing the
        // layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Loads the list for the current market and shows a first result. The prices stay 0 until
        // updatePriceSpinner has run.
        loadAppliances();
        updateResult(false);

        setHasOptionsMenu(true);
    }

    @Override
    List<MenuItemInfo> readOptionsMenuItems() {
        // Entries are removed by index, so the base list must hold at least four items.
        List<MenuItemInfo> result = super.readOptionsMenuItems();
        if (pager != null) {
            // The higher index is removed first so the lower one still points at the same entry.
            // On page 0, entries 0 and 3 remain; on page 1, entries 1 and 2 remain.
            if (pager.getDisplayedChild() == 0) {
                // calculator view
                result.remove(2);
                result.remove(1);
            } else if (pager.getDisplayedChild() == 1) {
                // list view
                result.remove(3);
                result.remove(0);
            }
        }
        return result;
    }

    @Override
    public boolean handleOptionId(int id) {
        switch (id) {
            case R.id.menu_calculator_calc: {
                // swipe calculator view
                if (pager.getDisplayedChild() != 0) {
                    AppPreferences.setLastCalculatorPage(getActivity(), 0);
                    pager.setInAnimation(getActivity(), R.anim.slide_in_from_left);
                    pager.setOutAnimation(getActivity(), R.anim.slide_out_to_right);
                    // With two children, showPrevious moves from page 1 to page 0, sliding in from
                    // the left.
                    pager.showPrevious();
                    // Rebuilds the menu, so readOptionsMenuItems runs again for the new page.
                    getActivity().invalidateOptionsMenu();
                }
                break;
            }
            case R.id.menu_calculator_list: {
                // swipe calculator list
                if (pager.getDisplayedChild() != 1) {
                    AppPreferences.setLastCalculatorPage(getActivity(), 1);
                    pager.setInAnimation(getActivity(), R.anim.slide_in_from_right);
                    pager.setOutAnimation(getActivity(), R.anim.slide_out_to_left);
                    // With two children, showNext moves from page 0 to page 1, sliding in from the
                    // right.
                    pager.showNext();
                    getActivity().invalidateOptionsMenu();
                }
                break;
            }
            // Only the panel's visibility is toggled. The query and the filtered list stay as they
            // are.
            case R.id.menu_calculator_filter: {
                // display/hide filter
                if (filterPanel.getVisibility() == View.VISIBLE) {
                    filterPanel.setVisibility(View.GONE);
                } else {
                    filterPanel.setVisibility(View.VISIBLE);
                }
                break;
            }
            // As the last case, it needs no break; it resets the inputs and the result text.
            case R.id.menu_calculator_restore: {
                // restore calculator view
                resetForm();
            }
        }
        // This returns false for every id, including the ones handled above.
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the floating button recalculates, and it passes true so the ripple runs even when
        // the inputs are incomplete.
        if (v.getId() == R.id.calc_fab_button) {
            // update result
            updateResult(true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Period positions 1 and up are manual, and appliance position 0 is the custom entry.
        // Hours are editable only when both hold, for example period 1 with appliance 0.
        boolean manualPeriod = periodSpinner.getSelectedItemPosition() >= 1;
        boolean manualAppliance = applianceSpinner.getSelectedItemPosition() < 1;

        // only reset hours if not manual
        if (parent.equals(periodSpinner) && !manualPeriod) {
            hoursInput.setText(getString(R.string.calculator_hours_per_day_default));
        }

        // if custom appliance, reset values
        if (parent.equals(applianceSpinner)) {
            if (manualAppliance) {
                wattsInput.setText(getString(R.string.calculator_watts_default));
                hoursInput.setText(getString(R.string.calculator_hours_per_day_default));
            } else {
                // Spinner position p maps to appliances[p - 1], because position 0 is the custom
                // entry.
                ApplianceData data = appliances.get(applianceSpinner.getSelectedItemPosition() - 1);
                wattsInput.setText(data.watts);

                NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
                formatter.setMaximumFractionDigits(3);
                // hoursPerDay is reformatted in the device locale with up to three decimals. For
                // example, "0.5" shows as "0,5" where the decimal separator is a comma;
                // updateResult turns the comma back into a dot.
                hoursInput.setText(formatter.format(Float.parseFloat(data.hoursPerDay)));
            }
        }

        // Watts are editable only for the custom appliance, since a chosen appliance supplies its
        // own.
        wattsInput.setEnabled(manualAppliance);
        hoursInput.setEnabled(manualPeriod && manualAppliance);
        // Every selection change recalculates without forcing the ripple.
        updateResult(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // When no entry is selected, the result is recomputed from the inputs as they stand.
        updateResult(false);
    }

    /*
     * ***************
     * private methods
     * ***************
     */

    private void loadAppliances() {
        // only refresh if market has changed
        int market = AppPreferences.getMarket(getActivity());
        // Lists are reloaded only when the market differs from the last one loaded. The first call
        // always loads because marketId starts at -1.
        if (marketId == market) {
            return;
        }
        // The market is recorded before the posted job runs, so a second call in between does not
        // post another load.
        marketId = market;

        // load all prices for today
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The job runs later and may find the fragment detached; it needs an activity for
                // the content resolver and the resources.
                if (getActivity() == null) {
                    // inactive fragment
                    return;
                }

                // begin is today with its time fields cleared by AppUtils.clearTimeFields, and end
                // is one day later, so the query covers today's prices.
                Calendar begin = AppUtils.getCalendar();
                AppUtils.clearTimeFields(begin, Calendar.DAY_OF_YEAR);

                Calendar end = (Calendar) begin.clone();
                end.add(Calendar.DAY_OF_YEAR, 1);

                List<HourlyPrice> daily = HourlyPrice.queryByDateRange(getActivity().getContentResolver(),
                        begin.getTime(), end.getTime());

                // update color scheme if necessary
                float[] stats = PriceMath.computeRanges(daily, AppPreferences.getMarket(getActivity()), true);
                // themeColor is kept by AppFragment. The status bar is animated only when the
                // advisory colour for today's prices has changed.
                int prevColor = themeColor;
                themeColor = PriceMath.getAdvisoryColor(getActivity(), daily);
                if (prevColor != themeColor) {
                    AppUtils.animateStatusBarColor(getActivity(), prevColor, themeColor);
                }

                // Without a bound list view the appliances are not rebuilt here, and marketId
                // still holds the new market.
                if (resultList != null) {
                    appliances.clear();
                    // stats[1] and stats[2] from PriceMath.computeRanges become the best and worst
                    // prices used for each row.
                    appliances.addAll(buildApplianceList(stats[1], stats[2]));
                    applyFilter();

                    // populate UI
                    populateApplianceSpinner();
                }
            }
        });
    }

    /**
     * Rebuilds the appliance spinner from the appliances list, with the custom entry first, so
     * indices line up with onItemSelected.
     */
    private void populateApplianceSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);

        // add 'custom appliance'
        adapter.add(getString(R.string.calculator_appliance_custom));

        // add all appliances
        for (CalculatorFragment.ApplianceData data : appliances) {
            // Names are shown in lower case in the default locale. The list page shows them as
            // read.
            adapter.add(data.appliance.toLowerCase());
        }

        // add config to current spinner, keeping selection
        int selected = applianceSpinner.getSelectedItemPosition();
        applianceSpinner.setAdapter(adapter);
        // The same index is selected again, so after a reload it may point at a different
        // appliance.
        applianceSpinner.setSelection(selected);
    }

    /**
     * Reads every "category;appliance;watts;hours" line and computes per-hour costs at the best
     * and worst price, then sorts the rows.
     */
    private List<CalculatorFragment.ApplianceData> buildApplianceList(float best, float worst) {
        Context context = getActivity();
        Resources resources = context.getResources();
        String euros = context.getString(R.string.euros_kwh);
        String kwh = context.getString(R.string.kwh);

        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        formatter.setMinimumFractionDigits(3);
        formatter.setMaximumFractionDigits(3);

        List<CalculatorFragment.ApplianceData> result = new ArrayList<>();
        BufferedReader reader = null;

        try {
            // openRawResource gives a byte stream, and InputStreamReader decodes it with the
            // platform default charset.
            reader = new BufferedReader(new InputStreamReader(resources.openRawResource(R.raw.appliance_data)));
            String line;

            while ((line = reader.readLine()) != null) {
                // Only the first four fields are read; any extra fields are ignored.
                String[] values = line.split(";");
                CalculatorFragment.ApplianceData data = new CalculatorFragment.ApplianceData();

                // read original data
                data.category = values[0];
                data.appliance = values[1];
                data.watts = values[2];
                data.hoursPerDay = values[3];

                // calculate extra data (kWh and euros)
                float kw = Integer.parseInt(data.watts) / 1000f;
                data.best = String.format("%s %s", formatter.format(best * kw), euros);
                data.worst = String.format("%s %s", formatter.format(worst * kw), euros);
                // Info is the rate in kW, shown with the kwh label and three decimals, for example
                // 2.000 for 2000 W.
                data.info = String.format("%s %s", formatter.format(kw), kwh);
                result.add(data);
            }

            // order by category and name
            final Collator collator = Collator.getInstance();
            // The collator sorts by category, then by name, in a locale-aware way. The header
            // hiding in onBindViewHolder and the grouping in addSpacers both depend on this order.
            Collections.sort(result, new Comparator<CalculatorFragment.ApplianceData>() {
                @Override
                public int compare(CalculatorFragment.ApplianceData app1, CalculatorFragment.ApplianceData app2) {
                    int cat = collator.compare(app1.category, app2.category);
                    return cat == 0 ? collator.compare(app1.appliance, app2.appliance) : cat;
                }
            });
        } catch (IOException ex) {
            // Any read failure discards the rows parsed so far and returns an empty list.
            Log.w("calc", "Failed to read consumption data", ex);
            result = new ArrayList<>();
        } finally {
            // Close failures are swallowed so they do not replace the result or the original
            // exception.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignore) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Reads the reference and current prices for the current market, then gives the price spinner
     * two entries: position 0 for the reference price and position 1 for the current price.
     */
    private void updatePriceSpinner() {
        // This method is called from refreshThemeColor and from the market listener, which may run
        // without an activity.
        if (getActivity() == null) {
            // inactive fragment
            return;
        }

        // refresh price spinner with current data
        int market = AppPreferences.getMarket(getActivity());
        // The reference price is read directly in €/kWh for the current market.
        referencePrice = AppPreferences.getReferencePrice(getActivity(), market);
        // Null means no current price is known, which the next statement maps to 0.
        Float current = PriceMath.getCurrentPriceForMode(getActivity(), market);
        // With no current price the option shows 0, and choosing it yields a zero result.
        // The price comes in the display unit and is taken back to €/kWh, as updateResult expects.
        currentPrice = current != null ? PriceMath.scaleDown(AppPreferences.getCurrentPriceUnit(getActivity()), current) : 0f;

        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        formatter.setMinimumFractionDigits(3);
        formatter.setMaximumFractionDigits(3);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item);
        // The order of these entries is what getSelectedPrice relies on: index 0 is the reference
        // price, and any other index is the current price.
        adapter.add(getString(R.string.calculator_prices_reference, formatter.format(referencePrice)));
        adapter.add(getString(R.string.calculator_prices_current, formatter.format(currentPrice)));

        // add config to current spinner
        priceSpinner.setAdapter(adapter);
    }

    private void resetForm() {
        // Everything returns to its first entry and the default texts, and the result shows its
        // default text without being recomputed.
        hideKeyboard();

        // clear all fields
        periodSpinner.setSelection(0);
        // Position 0 of the price spinner is the reference price, and position 0 of the appliance
        // spinner is the custom entry, which keeps watts editable.
        priceSpinner.setSelection(0);
        applianceSpinner.setSelection(0);
        wattsInput.setText(getString(R.string.calculator_watts_default));
        hoursInput.setText(getString(R.string.calculator_hours_per_day_default));
        taxesInput.setText(getString(R.string.calculator_taxes_default));
        // The result text is reset directly; no calculation or ripple runs.
        resultText.setText(getString(R.string.calculator_result_default));
    }

    private void updateResult(boolean animate) {
        // Every recalculation closes the keyboard, including recalculations caused by spinner
        // selections.
        hideKeyboard();

        // read input values
        float hours = 0;
        // These zeros stand for "not entered". Watts or hours of 0 fail the check below, and taxes
        // of 0 add nothing.
        int watts = 0;
        int taxes = 0;

        try {
            // Parsing stops at the first field that fails, so every later value stays 0: without
            // watts or hours the result falls back to zero, and without taxes none are added.
            // Watts and taxes must be whole numbers.
            watts = Integer.valueOf(wattsInput.getText().toString());
            // Commas become dots so that locale-formatted hours such as "0,5" parse; any other
            // separator makes parsing fail.
            hours = Float.valueOf(hoursInput.getText().toString().replace(",", "."));
            taxes = Integer.valueOf(taxesInput.getText().toString());
        } catch (NumberFormatException ignore) {
            // nothing set
        }

        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
        formatter.setMinimumFractionDigits(3);
        formatter.setMaximumFractionDigits(3);

        // The result keeps 0 unless all three checks pass.
        float result = 0;
        boolean didCalculate = false;

        // check all data has been provided
        if (watts > 0 && hours > 0 && taxes >= 0) {
            // periods longer than an hour are scaled by the hours of use per day
            int periodLength = Integer.valueOf(getResources().getStringArray(R.array.calculator_periods_values)[
                    periodSpinner.getSelectedItemPosition()]);
            // The period value is the number of hours in the period. A value above 1 is scaled by
            // use per day: for example, 48 with 3 hours gives 48/24*3 = 6. A value of 1 stays as
            // one hour.
            result = periodLength > 1 ? periodLength / 24f * hours : periodLength;
            // Price per kWh divided by 1000 is the price per Wh. For example, 6 h at 0.15 €/kWh
            // and 2000 W gives 6*0.00015*2000 = 1.8.
            result = result * (getSelectedPrice() / 1000f) * watts;
            // Taxes are a percentage added on top. For example, 21 turns 1.8 into 1.8 + 0.21*1.8 =
            // 2.178, shown with three decimals.
            result += taxes / 100f * result;

            resultText.setText(getString(R.string.price_format, formatter.format(result), getString(R.string.euros)));
            didCalculate = true;
        } else {
            // Incomplete input shows zero euros in the same format, rather than an error.
            resultText.setText(getString(R.string.price_format, formatter.format(0), getString(R.string.euros)));
            didCalculate = false;
        }

        // The ripple marks each successful calculation, and each button press even when the input
        // is incomplete.
        if (didCalculate || animate) {
            startRippleAnimation();
        }
    }

    private float getSelectedPrice() {
        // Position 0 selects the reference price. Any other position, including none selected,
        // selects the current price.
        return priceSpinner.getSelectedItemPosition() != 0 ? currentPrice : referencePrice;
    }

    @Override
    void refreshThemeColor() {
        // After the theme refresh, the prices are read again and the result is recomputed, so a
        // price change also updates the form.
        super.refreshThemeColor();
        updatePriceSpinner();
        updateResult(false);
    }

    private void applyFilter() {
        // compute filtered array
        String query = filterSearch.getQuery().toString().toLowerCase();
        // filtered is rebuilt from appliances every time, so it never keeps rows from an earlier
        // query.
        filtered.clear();
        // An empty query shows every appliance.
        if (query.length() == 0) {
            // all items
            filtered.addAll(appliances);
        } else {
            // filtered items
            for (CalculatorFragment.ApplianceData applianceData : appliances) {
                // The match is a case-insensitive substring of the name only; categories are not
                // searched.
                if (applianceData.appliance.toLowerCase().contains(query)) {
                    this.filtered.add(applianceData);
                }
            }
        }

        // apply adapter
        adapter.clearItems();
        // Spacers are added after filtering, so the groups are padded again for whatever rows
        // remain.
        adapter.addItems(addSpacers(filtered));
        // A full refresh is needed because clearItems and addItems do not notify; the stable ids
        // let the view match unchanged rows.
        adapter.notifyDataSetChanged();

        // scroll to top
        resultList.scrollToPosition(0);
    }

    /**
     * In landscape, pads each category with empty items so the next category starts on a new row.
     */
    private List<CalculatorFragment.ApplianceData> addSpacers(List<CalculatorFragment.ApplianceData> dataSet) {
        // The capacity is sized for the unpadded rows; spacers grow the list as needed.
        List<CalculatorFragment.ApplianceData> result = new ArrayList<>(dataSet.size());
        if (landscape) {
            // The same 2 or 3 columns as the staggered grid in onCreateView.
            int columns = getColumnCount();
            int count = 0;
            int clearAmount;

            for (int i = 0, size = dataSet.size(); i < size; i++) {
                CalculatorFragment.ApplianceData data = dataSet.get(i);
                result.add(data);
                count++;

                // The last row, or a row whose next row has another category, closes a group.
                if ((i + 1) >= size || !data.category.equals(dataSet.get(i + 1).category)) {
                    // count includes earlier spacers, so each group starts at a multiple of
                    // columns. For example, with 3 columns a group of 4 gives 3 - 4 % 3 = 2
                    // spacers, and count becomes 6.
                    clearAmount = columns - count % columns;
                    // A group that already fills whole rows gives clearAmount equal to columns and
                    // gets no spacers; for example, 6 rows in 3 columns.
                    if (clearAmount < columns) {
                        // add spacers
                        for (int j = 0; j < clearAmount; j++) {
                            // add dummy
                            CalculatorFragment.ApplianceData spacer = new CalculatorFragment.ApplianceData();
                            // The spacer keeps the category of its group, so onBindViewHolder
                            // hides its header as a repeat, and TextUtils.isEmpty on the empty
                            // name marks it as a spacer row. Its index keeps its id apart from
                            // the group's other spacers.
                            spacer.category = data.category;
                            spacer.appliance = "";
                            spacer.info = String.valueOf(j);
                            result.add(spacer);
                            count++;
                        }
                    }
                }
            }
        } else {
            // In portrait there is one column, so rows are passed through unpadded.
            result.addAll(dataSet);
        }

        return result;
    }

    private void startRippleAnimation() {
        // The overlay fades from ripple_from to ripple_to over 450 ms and then hides.
        int from = ContextCompat.getColor(getActivity(), R.color.ripple_from);
        int to = ContextCompat.getColor(getActivity(), R.color.ripple_to);
        // ArgbEvaluator blends the alpha, red, green and blue channels separately between the two
        // colours.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (Integer) animation.getAnimatedValue();
                // Each frame installs a new ColorDrawable in the current blended colour.
                AppUtils.setViewBackground(rippleView, new ColorDrawable(color));
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The overlay is visible only while the animation runs.
                rippleView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                rippleView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled animation hides the overlay as well, so it is not left on screen.
                rippleView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // nothing to do
            }
        });
        animator.setDuration(450);
        animator.start();
    }

    /**
     * Returns the column count to apply.
     *
     * @return the column count
     */
    private int getColumnCount() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // These counts must match the StaggeredGridLayoutManager spans set in onCreateView.
            return AppUtils.isTablet(getContext()) ? 3 : 2;
        }
        // Portrait uses one column, although addSpacers only asks for the count in landscape.
        return 1;
    }

    @Override
    public String getScreenName() {
        // Returns "calc" as this page's screen name.
        return "calc";
    }

    @Override
    public int getMenuResId() {
        // The base list that readOptionsMenuItems trims by index comes from this menu.
        return R.menu.calculator_menu;
    }

    @Override
    protected void configureActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is hidden because the market spinner takes its place in the action bar.
            actionBar.setDisplayShowTitleEnabled(false);

            // add spinner
            String[] labels = getResources().getStringArray(R.array.market_navigation_labels);
            // There is one label per market, and a label's position is the market value stored by
            // AppPreferences.setMarket.
            AppFragment.ActionBarSpinnerAdapter adapter = new AppFragment.ActionBarSpinnerAdapter(getActivity(), labels);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

            // configure action bar spinner
            actionBar.setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_LIST);
            // The stored market is selected below, so the spinner opens on the current market.
            int market = AppPreferences.getMarket(getActivity());
            actionBar.setListNavigationCallbacks(adapter, new androidx.appcompat.app.ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int position, long id) {
                    // change app market
                    hideKeyboard();
                    Context context = getActivity();
                    // The chosen position is stored directly as the new market.
                    AppPreferences.setMarket(context, position);

                    // notify market change
                    Intent i = new Intent();
                    // setPackage limits delivery of the broadcast to receivers in this app.
                    i.setPackage(context.getPackageName());
                    i.setAction("com.valvono.luzplus.action.MARKET_CHANGED");
                    // Other parts of the app are notified of the new market through this
                    // broadcast.
                    context.sendBroadcast(i);

                    // reset calculator
                    loadAppliances();
                    // loadAppliances only posts its job, so the prices and the result below are
                    // refreshed before the list and the appliance spinner are rebuilt.
                    updatePriceSpinner();
                    updateResult(false);

                    // Returning true marks the navigation selection as handled.
                    return true;
                }
            });
            actionBar.setSelectedNavigationItem(market);
        }
    }
}
