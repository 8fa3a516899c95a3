/*
 * Shows hourly electricity prices for the market picked in the action bar: the price of the
 * current hour, the cheapest and dearest hours from now on, an advisory text that scrolls by
 * itself, and a bar chart with optional forecast values. Refreshes all go through requestRefresh,
 * which queues message 1 on the fragment's handler. The handler callback reads prices and
 * forecasts from the content resolver, passes them to updateUi and caches them in marketData,
 * which is also saved in and restored from instance state. Broadcasts trigger refreshes: worker
 * start/finish events, time, date and locale changes, and the app's own UI-refresh event. Two
 * inline settings wizards share toggle buttons with this fragment, which acts as their listener
 * and stores most of their values itself. The lifecycle order matters: onCreate builds the
 * handler, onCreateView inflates rootView, and onActivityCreated then finds every view and
 * registers the receivers that onDestroyView removes.
 */
package com.valvono.luzplus.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvono.luzplus.AboutActivity;
import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.ClingActivity;
import com.valvono.luzplus.HistoryPricesActivity;
import com.valvono.luzplus.LuzPlusApplication;
import com.valvono.luzplus.PriceMath;
import com.valvono.luzplus.R;
import com.valvono.luzplus.providers.HourlyPrice;
import com.valvono.luzplus.providers.MarketForecastData;
import com.valvono.luzplus.receivers.NotificationsReceiver;
import com.valvono.luzplus.ui.BarChartView;
import com.valvono.luzplus.ui.InlineSettingsWizard;
import com.valvono.luzplus.ui.MarketDataGraphView;
import com.valvono.luzplus.workers.MarketDataUpdateWorker;
import com.valvono.luzplus.workers.MarketForecastDataUpdateWorker;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Besides being the screen, the fragment is the click handler for the toggles, the expand button
 * and the chart, the pull-to-refresh listener, and the listener that converts, stores and supplies
 * defaults for wizard values.
 */
public class PVPCFragment extends AppFragment implements View.OnClickListener,
                                                         SwipeRefreshLayout.OnRefreshListener, InlineSettingsWizard.WizardListener {

    /**
     * Inflated in onCreateView; every findViewById in onActivityCreated goes through it, so it
     * must exist before that call.
     */
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private View loadingView;
    private View currentPriceFrame;
    private TextView currentPriceTitle;
    private TextView currentPriceText;
    private TextView currentPriceUnit;
    private View currentPriceSettingsButton;
    private View bestPriceIndicator;
    private TextView bestPriceText;
    private TextView bestPriceUnit;
    private TextView bestPriceHour;
    private TextView bestPriceDay;
    private View worstPriceIndicator;
    private TextView worstPriceText;
    private TextView worstPriceUnit;
    private TextView worstPriceHour;
    private TextView worstPriceDay;
    private View advisoryReportLayout;
    private TextView advisoryReportMsg;
    private TextView advisoryReportData;
    private TextView priceEvolutionMsg;
    private ImageView priceEvolutionSettingsButton;
    private ImageView priceEvolutionExpandButton;
    /**
     * Holds the two settings buttons in the same order as wizards; resetToggleButtons deselects
     * every entry without using the index.
     */
    private View[] toggleButtons;
    private InlineSettingsWizard currentPriceSettings;
    private InlineSettingsWizard priceEvolutionSettings;
    private MarketDataGraphView priceEvolutionGraph;
    private View priceEvolutionLayout;
    /**
     * Kept so that a second tap on the expand button cancels the animation still running before a
     * new one starts.
     */
    private ObjectAnimator expandAnimator;

    /**
     * first holds the hourly prices and second the forecast rows. The handler callback replaces it
     * after each read. onSaveInstanceState writes both lists, and onResume and onWizardFinished
     * redraw from it without querying again.
     */
    private Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>> marketData;
    /**
     * Built in onCreate around messageCallback on the thread that creates the fragment. Refresh
     * messages, the delayed checks, the scroller and the restore timer are all posted here.
     */
    private Handler handler;
    /**
     * The only scroller that may be scheduled; stopScrolling cancels it before a new one is
     * created.
     */
    private PriceTextScroller scrollRunnable;
    /**
     * Set while onViewStateRestored runs and cleared 500 ms later, so a navigation callback fired
     * during restore does not call applyMarket.
     */
    private boolean restoringState;

    /**
     * Set in onActivityCreated. It is cleared by the first navigation callback and by onPause.
     * While it is set, onResume skips its cached redraw, because onActivityCreated already queued
     * a refresh.
     */
    private boolean created;
    /**
     * Read by the delayed cling check so that no tutorial launches after the fragment has paused.
     */
    private boolean isPaused;

    /**
     * Handles only message 1, the price refresh. It returns false in every case.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.what == 1) {  // update prices
                // The fragment may be detached when a queued message runs. In that case nothing is
                // read or drawn and marketData keeps its old value.
                Activity activity = getActivity();
                if(activity == null)
                    return false;
                // Runs the query on the handler's thread each time a refresh is requested. There
                // is no cache check, so every message re-reads the database.
                Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>> updatedData =
                        PriceMath.getPriceData(activity.getContentResolver());

                // Defaults to true when the message has no bundle or no key. requestRefresh always
                // sets the key, so the default only applies to messages sent another way.
                boolean animate;
                Bundle extra = message.getData();
                if(extra != null)
                    animate = extra.getBoolean("animate", true);
                else
                    animate = true;
                // pass 'animate' to trigger transition animation
                updateUi(updatedData, animate);

                // Assigned after updateUi, which draws from its parameter. The field is only read
                // by later callers: onResume, the settings redraw and instance saving.
                marketData = updatedData;

                // Every refresh schedules this check 2500 ms later. showClingIfNeeded launches the
                // tutorial only on first run and otherwise hands over to the changelog helper. The
                // check is skipped when the fragment is paused.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isPaused)
                            showClingIfNeeded(false);
                    }
                }, 2500L);
                return false;
            }

            return false;
        }
    };

    /**
     * A STARTED action from either worker shows the loading view and the swipe spinner. A FINISHED
     * action stops the spinner and, unless the intent carries refresh=false, re-reads the data
     * with animation.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.valvono.luzplus.action.MARKET_DATA_REFRESH_STARTED".equals(action)
                    || "com.valvono.luzplus.action.MARKET_FORECAST_DATA_REFRESH_STARTED".equals(action)) {
                // overflowItem comes from the base class. The swipe spinner is switched only while
                // that item is non-null, but the loading view is shown either way.
                if(overflowItem != null) {
                    overflowItem.setVisible(false);
                    swipeRefresh.setRefreshing(true);
                }
                loadingView.setVisibility(View.VISIBLE);
            } else if ("com.valvono.luzplus.action.MARKET_DATA_REFRESH_FINISHED".equals(action)
                    || "com.valvono.luzplus.action.MARKET_FORECAST_DATA_REFRESH_FINISHED".equals(action)) {
                if(overflowItem != null) {
                    overflowItem.setVisible(true);
                    swipeRefresh.setRefreshing(false);
                }

                // A missing extra counts as true, so a finished broadcast without it always
                // triggers an animated re-read.
                if(intent.getBooleanExtra("refresh", true)) {
                    requestRefresh(true);
                }
            }
        }
    };

    /**
     * Registered for clock, time zone, date and locale changes plus the app's REFRESH_UI and
     * COLOR_SCHEME_CHANGED actions. Each one redraws without animation, since the current hour,
     * formats or colors may have changed.
     */
    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // disable animation
            requestRefresh(false);
        }
    };

    /**
     * The array order fixes the instance-state keys "wizards.0" and "wizards.1". Swapping entries
     * would restore each wizard with the other's state.
     */
    private InlineSettingsWizard[] wizards;
    private TextView pvpcDisableDownload;

    /**
     * The handler must exist before onActivityCreated, which sends it the first refresh and posts
     * the empty-data check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler(messageCallback);
    }

    /**
     * Looks up and styles every view, builds the wizard and toggle arrays, registers both
     * receivers and queues the first unanimated refresh. created is set first so the navigation
     * callback fired during this start does not apply the market again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        created = true;

        // Runs on each activity creation: it schedules the next market data update and reschedules
        // all notifications.
        startBackgroundUpdates();

        Context context = getActivity();

        Resources resources = context.getResources();

        // The best and worst blocks reuse one layout with the same child ids. Each lookup is
        // therefore scoped to its own container rather than rootView.
        View bestPriceContainer = rootView.findViewById(R.id.best_price);
        TextView bestPriceTitle = (TextView)bestPriceContainer.findViewById(R.id.price_description_title);
        AppUtils.setRegularFont(bestPriceTitle);
        bestPriceTitle.setText(R.string.best_price_title);

        View worstPriceContainer = rootView.findViewById(R.id.worst_price);
        TextView worstPriceTitle = (TextView)worstPriceContainer.findViewById(R.id.price_description_title);
        AppUtils.setRegularFont(worstPriceTitle);
        worstPriceTitle.setText(R.string.worst_price_title);

        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.gray, R.color.green, R.color.red, R.color.orange);

        loadingView = rootView.findViewById(R.id.loading);

        currentPriceFrame = rootView.findViewById(R.id.current_price_frame);
        currentPriceTitle = (TextView) rootView.findViewById(R.id.current_price_title);
        AppUtils.setRegularFont(currentPriceTitle);

        currentPriceText = (TextView)rootView.findViewById(R.id.current_price);
        AppUtils.setBoldFont(currentPriceText);

        currentPriceUnit = (TextView)rootView.findViewById(R.id.current_price_unit);
        AppUtils.setBoldFont(currentPriceUnit);

        currentPriceSettingsButton = rootView.findViewById(R.id.current_price_settings_button);
        currentPriceSettingsButton.setOnClickListener(this);

        bestPriceIndicator = bestPriceContainer.findViewById(R.id.price_description_indicator);
        bestPriceText = (TextView)bestPriceContainer.findViewById(R.id.price_description);
        AppUtils.setBoldFont(bestPriceText);
        bestPriceUnit = (TextView)bestPriceContainer.findViewById(R.id.price_description_unit);
        AppUtils.setRegularFont(bestPriceUnit);
        bestPriceHour = (TextView)bestPriceContainer.findViewById(R.id.price_description_hour);
        AppUtils.setRegularFont(bestPriceHour);
        bestPriceDay = (TextView)bestPriceContainer.findViewById(R.id.price_description_day);
        AppUtils.setRegularFont(bestPriceDay);

        worstPriceIndicator = worstPriceContainer.findViewById(R.id.price_description_indicator);
        worstPriceText = (TextView)worstPriceContainer.findViewById(R.id.price_description);
        AppUtils.setBoldFont(worstPriceText);
        worstPriceUnit = (TextView)worstPriceContainer.findViewById(R.id.price_description_unit);
        AppUtils.setRegularFont(worstPriceUnit);
        worstPriceHour = (TextView)worstPriceContainer.findViewById(R.id.price_description_hour);
        AppUtils.setRegularFont(worstPriceHour);
        worstPriceDay = (TextView)worstPriceContainer.findViewById(R.id.price_description_day);
        AppUtils.setRegularFont(worstPriceDay);

        advisoryReportLayout = rootView.findViewById(R.id.advisory_report_layout);
        AppUtils.setRegularFont((TextView)rootView.findViewById(R.id.advisory_report_title));
        advisoryReportMsg = (TextView)rootView.findViewById(R.id.advisory_report_msg);
        AppUtils.setBoldFont(advisoryReportMsg);
        advisoryReportData = (TextView)rootView.findViewById(R.id.advisory_report_data);
        AppUtils.setRegularFont(advisoryReportData);

        priceEvolutionLayout = rootView.findViewById(R.id.price_evolution_layout);
        AppUtils.setRegularFont((TextView)rootView.findViewById(R.id.price_evolution_title));

        priceEvolutionMsg = (TextView)rootView.findViewById(R.id.price_evolution_msg);
        AppUtils.setBoldFont(priceEvolutionMsg);

        priceEvolutionSettingsButton = (ImageView)rootView.findViewById(R.id.price_evolution_settings_button);
        priceEvolutionSettingsButton.setOnClickListener(this);

        priceEvolutionExpandButton = (ImageView)rootView.findViewById(R.id.price_evolution_expand_button);
        priceEvolutionExpandButton.setOnClickListener(this);
        AppUtils.setViewBackground(priceEvolutionExpandButton, resources.getDrawable(R.drawable.ic_action_expand));

        priceEvolutionGraph = (MarketDataGraphView)rootView.findViewById(R.id.price_evolution_graph);
        priceEvolutionGraph.setMode(AppPreferences.getCurrentGraphType(context));
        priceEvolutionGraph.setBase(AppPreferences.getCurrentGraphBase(context));
        priceEvolutionGraph.setShowForecast(AppPreferences.getCurrentGraphForecastDays(context) > 0);
        priceEvolutionGraph.setShowHistoricalForecast(AppPreferences.isCurrentHistoricalForecastShown(context));
        // The chart is not clickable until updateUi has data to show. updateUi then sets this
        // fragment as its listener.
        priceEvolutionGraph.setOnClickListener(null);

        currentPriceSettings = (InlineSettingsWizard)rootView.findViewById(R.id.current_price_settings);
        currentPriceSettings.setOnWizardEventListener(this);
        priceEvolutionSettings = (InlineSettingsWizard)rootView.findViewById(R.id.price_evolution_settings);
        priceEvolutionSettings.setOnWizardEventListener(this);

        pvpcDisableDownload = (TextView)rootView.findViewById(R.id.pvpc_disable_download);

        // Both arrays are built only after their views are found. Their order must stay paired
        // with the saved-state keys.
        wizards = new InlineSettingsWizard[] {currentPriceSettings, priceEvolutionSettings};
        toggleButtons = new View[] {currentPriceSettingsButton, priceEvolutionSettingsButton};

        // An empty placeholder so the field is never null before the first message.
        // onViewStateRestored runs after this method and replaces it when saved state exists.
        marketData = new Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>>(new
                ArrayList<HourlyPrice>(), new ArrayList<MarketForecastData>());

        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("com.valvono.luzplus.action.MARKET_DATA_REFRESH_STARTED");
        refreshFilter.addAction("com.valvono.luzplus.action.MARKET_DATA_REFRESH_FINISHED");
        refreshFilter.addAction("com.valvono.luzplus.action.MARKET_FORECAST_DATA_REFRESH_STARTED");
        refreshFilter.addAction("com.valvono.luzplus.action.MARKET_FORECAST_DATA_REFRESH_FINISHED");

        // Registered on the activity context. onDestroyView unregisters both receivers from the
        // same context.
        context.registerReceiver(refreshReceiver, refreshFilter);

        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
        timeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        timeFilter.addAction("com.valvono.luzplus.action.REFRESH_UI");
        timeFilter.addAction("com.valvono.luzplus.action.COLOR_SCHEME_CHANGED");
        context.registerReceiver(timeChangeReceiver, timeFilter);

        super.onActivityCreated(savedInstanceState);

        // Queued on the handler rather than run inline, so it executes after this method returns
        // with all views in place. The loading view stays visible until updateUi ends.
        requestRefresh(false);

        // Automatically request prices refresh if local database is empty
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The refresh message was sent 1000 ms earlier, so by now marketData holds what
                // the database had. An empty price list starts both download workers.
                if(marketData.first.isEmpty() && getActivity() != null)
                    requestMarketRefresh();
            }
        }, 1000L);

        setHasOptionsMenu(true);

    }

    /**
     * Inflates without attaching to the container, since the fragment manager adds the view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pvpc_fragment_layout, container, false);

	    // Close the action menu if user taps the screen
        rootView.findViewById(R.id.root_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so the touch still reaches the views underneath; the listener only
                // closes the menu.
                collapseOptionsMenu();
                return false;
            }
        });

        return rootView;
    }

    /**
     * Paired with the registrations in onActivityCreated. Each view creation registers once and
     * each destroy unregisters once.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        Context context = getActivity();
        context.unregisterReceiver(refreshReceiver);
        context.unregisterReceiver(timeChangeReceiver);
    }

    /**
     * Replaces the title with a list spinner of market labels. Every selection stores the market
     * and broadcasts MARKET_CHANGED, but redraws only in the cases tested below.
     */
    @Override
    protected void configureActionBar() {

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {

            actionBar.setDisplayShowTitleEnabled(false);

            String[] marketLabels = getResources().getStringArray(R.array.market_navigation_labels);
            ActionBarSpinnerAdapter adapter = new ActionBarSpinnerAdapter(getActivity(), marketLabels);

            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            int market = AppPreferences.getMarket(getActivity());
            int selectedMarket;
            // A "market" argument wins over the saved preference. It is removed once applied, so
            // later configurations follow the preference.
            if(hasMarketArgument()) {
                selectedMarket = getArguments().getInt("market");
            } else {
                selectedMarket = market;
            }

            actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {

                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {

                    collapseOptionsMenu();

                    Context context = getActivity();

                    AppPreferences.setMarket(context, itemPosition);

                    Intent marketChanged = new Intent();
                    marketChanged.setPackage(context.getPackageName());
                    marketChanged.setAction("com.valvono.luzplus.action.MARKET_CHANGED");
                    context.sendBroadcast(marketChanged);

                    // applyMarket runs for an explicit argument, or for a selection made outside
                    // restore and outside the first start. At start created is true, so the data
                    // is not redrawn twice. created is cleared below so later picks do apply.
                    if(hasMarketArgument() || (!restoringState && !created)) {

                        drawerLayout.closeDrawer(Gravity.START);

                        applyMarket(itemPosition);

                        if(hasMarketArgument()) {
                            getArguments().remove("market");
                        }
                    }

                    created = false;
                    return true;
                }
            });

            // Selects the stored or requested market in the spinner.
            actionBar.setSelectedNavigationItem(selectedMarket);
        }
    }

    /**
     * -1 marks the argument as absent, so market 0 still counts as given.
     */
    private boolean hasMarketArgument() {

        Bundle args = getArguments();
        return args != null && args.getInt("market", -1) != -1;
    }

    /**
     * Stops the advisory scroller and marks the fragment paused. created is cleared so the next
     * onResume redraws from the cached data.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(scrollRunnable != null) {
            scrollRunnable.cancelled = true;
            handler.removeCallbacks(scrollRunnable);
            scrollRunnable = null;
        }

        isPaused = true;
        created = false;
    }

    /**
     * After a pause, the cached data is redrawn without animation. The draw is posted, so it runs
     * after any messages already queued.
     */
    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;

        if(!created) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateUi(marketData, false);
                }
            });
        }
    }

    /**
     * Restores both data lists, each wizard's page, the selected state of the toggles and the
     * expand weight. It runs after onActivityCreated, so every view field is already set.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        if(savedInstanceState != null) {

            ArrayList<HourlyPrice> market = savedInstanceState.getParcelableArrayList("market_data");
            ArrayList<MarketForecastData>  forecast = savedInstanceState.getParcelableArrayList("market_forecast_data");

            marketData = new Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>>(market, forecast);

            // Restore the state of every settings wizard
            restoringState = true;
            // i must count the same way as in onSaveInstanceState for each wizard to get its own
            // parcel.
            int i = 0;
            for(InlineSettingsWizard wizard : wizards) {
                wizard.onRestoreInstanceState(savedInstanceState.getParcelable("wizards." + i++));
                if(wizard.isShowing()) {
                    if(wizard.equals(priceEvolutionSettings)) {
                        // Reached only when the wizard is showing, so the evolution toggle ends up
                        // selected and the expand button hidden, as after a tap.
                        priceEvolutionSettingsButton.setSelected(wizard.isShowing());
                        priceEvolutionExpandButton.setVisibility(wizard.isShowing() ? View.GONE : View.VISIBLE);
                    } else if(wizard.equals(currentPriceSettings)) {
                        currentPriceSettingsButton.setSelected(wizard.isShowing());
                    }
                }
            }

            // Keeps restoringState on for 500 ms, long enough for the navigation callback fired
            // during restore to be ignored.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoringState = false;
                }
            }, 500L);

            // A weight of 0.5 means expanded and 0 means collapsed. The icon follows the same
            // mapping that onAnimationEnd uses: expanded shows ic_action_expand.
            boolean expanded = savedInstanceState.getBoolean("price_evolution_expanded", false);
            LinearLayout.LayoutParams advisoryReportLayoutParams = (LinearLayout.LayoutParams)advisoryReportLayout.getLayoutParams();
            advisoryReportLayoutParams.weight = expanded ? 0.5f : 0.0f;
            advisoryReportLayout.setLayoutParams(advisoryReportLayoutParams);

            AppUtils.setViewBackground(priceEvolutionExpandButton, expanded ?
                    getResources().getDrawable(R.drawable.ic_action_expand) :
                    getResources().getDrawable(R.drawable.ic_action_collapse));

        }

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * The keys written here must match those read in onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("market_data", marketData.first);
        outState.putParcelableArrayList("market_forecast_data", marketData.second);

        int i = 0;
        for(InlineSettingsWizard wizard : wizards) {
            outState.putParcelable("wizards." + i++, wizard.onSaveInstanceState());
        }

        outState.putBoolean("price_evolution_expanded", isPriceEvolutionExpanded());
    }

    /**
     * Pull-to-refresh enqueues both download workers. The spinner is then driven by their STARTED
     * and FINISHED broadcasts. An analytics event records the gesture.
     */
    @Override
    public void onRefresh() {

        drawerLayout.closeDrawer(Gravity.START);

        Log.d("PVPCFragment", "Starting market service due user pull refresh");

        requestMarketRefresh();

        Bundle bundle = new Bundle();
        bundle.putString("content_type", "Click");
        bundle.putString("item_name", "PVPC");
        bundle.putString("item_id", "PullToRefreshPrices");
        LuzPlusApplication.getAnalytics(getContext()).logEvent("select_content", bundle);
    }

    /**
     * Converts the stored reference price into the current display unit before the wizard shows
     * it. transformSavedValue applies the inverse scaling, so a round trip gives back the stored
     * unit. Float.parseFloat throws on text that is not a number.
     */
    @Override
    public String filterValue(String key, String value) {
        if(key.equals("reference_price")) {
            return String.valueOf(PriceMath.scaleUp(AppPreferences.getCurrentPriceUnit(getActivity()), Float.parseFloat(value)));
        } else {
            return value;
        }
    }

    @Override
    public String transformSavedValue(String key, String value) {
        if(key.equals("reference_price")) {
            return String.valueOf(PriceMath.scaleDown(AppPreferences.getCurrentPriceUnit(getActivity()), Float.parseFloat(value)));
        } else {
            return value;
        }
    }

    /**
     * Five keys are written straight to AppPreferences and return false, so the wizard does not
     * store them again. Any other key returns true. Each handled key broadcasts REFRESH_UI, which
     * timeChangeReceiver turns into an unanimated redraw. A unit change reschedules only the
     * current market's notification, while the others reschedule all of them.
     */
    @Override
    public boolean shouldSave(String key, String currentValue, String newValue) {
        Context context = getActivity();
        switch(key) {
            case "price_unit":
                AppPreferences.setPriceUnit(context, newValue);
                broadcastRefreshUi();
                NotificationsReceiver.rescheduleNotification(context, AppPreferences.getMarket(context));
                return false;
            case "reference_price":
                AppPreferences.setReferencePrice(context, Float.parseFloat(newValue));
                broadcastRefreshUi();
                NotificationsReceiver.rescheduleAllNotifications(context);
                return false;
            case "reference_price_percent_band":
                AppPreferences.setReferencePricePercentBand(context, Float.parseFloat(newValue));
                broadcastRefreshUi();
                NotificationsReceiver.rescheduleAllNotifications(context);
                return false;
            case "percent_band":
                AppPreferences.setPercentBand(context, Float.parseFloat(newValue));
                broadcastRefreshUi();
                NotificationsReceiver.rescheduleAllNotifications(context);
                return false;
            case "reference_price_active":
                AppPreferences.setReferencePriceActive(context, Boolean.valueOf(newValue));
                broadcastRefreshUi();
                NotificationsReceiver.rescheduleAllNotifications(context);
                return false;
        }

        return true;
    }

    /**
     * The reference price default depends on the market index: 0, 1 and 2 each have a string
     * resource. Any other index falls through to null, as do unknown keys.
     */
    @Override
    public String getDefaultValue(String key) {
        Context context = getActivity();
        switch(key) {
            case "reference_price":
                int market = AppPreferences.getMarket(context);
                switch(market) {
                    case 0:
                        return getString(R.string.default_price_general_tariff);
                    case 1:
                        return getString(R.string.default_price_nightly_tariff);
                    case 2:
                        return getString(R.string.default_price_electric_vehicle_tariff);
                }
                break;
            case "reference_price_percent_band":
                return getString(R.string.default_reference_price_band);
            case "percent_band":
                return getString(R.string.default_percent_band);
        }
        return null;
    }

    /**
     * Any touch inside a wizard closes the options menu.
     */
    @Override
    public void onInteraction() {
        collapseOptionsMenu();
    }

    /**
     * Called by the wizard itself and by onClick when a toggle closes it. The evolution wizard
     * re-reads graph mode, base and forecast settings and redraws without animation. The
     * current-price wizard only resets the toggles, because its saves already broadcast
     * REFRESH_UI.
     */
    @Override
    public void onWizardFinished(InlineSettingsWizard wizard) {

        Context context = getActivity();

        resetToggleButtons();

        if(wizard.equals(priceEvolutionSettings)) {
            priceEvolutionGraph.setMode(AppPreferences.getCurrentGraphType(context));
            priceEvolutionGraph.setBase(AppPreferences.getCurrentGraphBase(context));
            priceEvolutionGraph.setShowHistoricalForecast(AppPreferences.isCurrentHistoricalForecastShown(context));
            priceEvolutionGraph.setShowForecast(AppPreferences.getCurrentGraphForecastDays(context) > 0);

            // Refresh price evolution chart without transitions
            if(marketData != null) {
                updateUi(marketData, false);
            }

            priceEvolutionGraph.invalidate();
        }
    }

    /**
     * The base class sees the click first. Opening either settings wizard hides the other, and
     * closing one calls onWizardFinished directly.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        if(view.equals(priceEvolutionSettingsButton)) {

            boolean visible = priceEvolutionSettings.isShowing();

            currentPriceSettings.hide();
            currentPriceSettingsButton.setSelected(false);
            currentPriceSettingsButton.bringToFront();

            priceEvolutionSettingsButton.setSelected(!visible);
            // The expand button is hidden while the evolution settings are open and shown again
            // when they close.
            priceEvolutionExpandButton.setVisibility(visible ? View.VISIBLE : View.GONE);

            if(!visible) {
                collapseOptionsMenu();
                priceEvolutionSettings.show();
            } else {
                priceEvolutionSettings.hide();
                onWizardFinished(priceEvolutionSettings);
            }
        } else if(view.equals(currentPriceSettingsButton)) {

            boolean visible = currentPriceSettings.isShowing();

            priceEvolutionSettings.hide();
            priceEvolutionSettingsButton.setSelected(false);
            priceEvolutionSettingsButton.bringToFront();

            priceEvolutionExpandButton.setVisibility(View.VISIBLE);

            currentPriceSettingsButton.setSelected(!visible);

            if(!visible) {
                currentPriceSettings.show();
            } else {
                currentPriceSettings.hide();
                onWizardFinished(currentPriceSettings);
            }
        } else if(view.equals(priceEvolutionExpandButton)) {

            // Direction depends on the current weight. Any weight above 0 counts as expanded and
            // animates from 0.5 down to 0, otherwise from 0 up to 0.5, so a cancelled animation
            // restarts from a fixed end point.
            if(expandAnimator != null)
                expandAnimator.cancel();

            // ObjectAnimator drives the "weight" property through the wrapper's setWeight, one
            // relayout per frame.
            WeightValueObjectWrapper weightWrapper = new WeightValueObjectWrapper(advisoryReportLayout);
            if(isPriceEvolutionExpanded()) {
                expandAnimator = ObjectAnimator.ofFloat(weightWrapper, "weight", 0.5f, 0.0f);
            } else {
                expandAnimator = ObjectAnimator.ofFloat(weightWrapper, "weight", 0.0f, 0.5f);
            }

            expandAnimator.setDuration(600L);
            expandAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            expandAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reads the weight after the animation ends, so the icon shows the new state.
                    AppUtils.setViewBackground(priceEvolutionExpandButton, !isPriceEvolutionExpanded() ?
                            getResources().getDrawable(R.drawable.ic_action_collapse) :
                            getResources().getDrawable(R.drawable.ic_action_expand));
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            expandAnimator.start();
        } else if(view.equals(priceEvolutionGraph)) {
            // Chart taps are ignored while its settings wizard is open, so taps meant for the
            // wizard do not open the history screen.
            if(priceEvolutionSettings.isShowing())
                return;

            drawerLayout.closeDrawer(Gravity.START);
            Intent intent = new Intent(getActivity(), HistoryPricesActivity.class);
            // Passes the current price color so the history screen can use the same tint.
            intent.putExtra("vibrant_color", themeColor);
            if(AppUtils.isLollipopOrLater()) {
                ActivityCompat.startActivity(getActivity(), intent, new Bundle());
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * Request code 0 comes from the forced tutorial and 1 from the first-run tutorial. After an OK
     * result the changelog helper runs. Only on first run, and only if it showed nothing, the
     * drawer opens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Activity activity = getActivity();

        switch(requestCode) {
            case 0:
            case 1:
                if(resultCode == Activity.RESULT_OK) {
                    if(!AppUtils.showChangeLog(activity, false, drawerLayout)) {
                        if(drawerLayout != null && requestCode == 1) {
                            drawerLayout.openDrawer(Gravity.START);
                        }
                    }
                }
                break;
        }
    }

    /**
     * If the base class does not consume the key, Back acts on the first showing wizard. On its
     * first page the wizard closes and the toggles reset, otherwise it steps back one page. Either
     * way the key is consumed.
     */
    @Override
    public boolean handleMenuKey(int keyCode, KeyEvent event) {

        if(super.handleMenuKey(keyCode, event)) {
            return true;
        } else {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                for (InlineSettingsWizard wizard : wizards) {
                    if (wizard.isShowing()) {
                        if (wizard.isAtFirstPage()) {
                            wizard.hide();
                            resetToggleButtons();
                        } else {
                            wizard.goPrevious();
                        }

                        priceEvolutionExpandButton.setVisibility(View.VISIBLE);

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps menu ids to actions; unknown ids return false so the caller can handle them.
     */
    @Override
    public boolean handleOptionId(int id) {

        Context context = getActivity();

        switch(id) {
            case R.id.refresh:
                drawerLayout.closeDrawer(Gravity.START);

                Log.d("PVPCFragment", "Starting market service due user click request");

                requestMarketRefresh();

                return true;
            case R.id.tutorial:
                showClingIfNeeded(true);
                return true;
            case R.id.changelog:
                drawerLayout.closeDrawer(Gravity.START);
                AppUtils.showChangeLog(context, true, null);
                return true;
            case R.id.about:
                drawerLayout.closeDrawer(Gravity.START);
                Intent aboutIntent = new Intent(context, AboutActivity.class);
                aboutIntent.putExtra("vibrant_color", themeColor);
                context.startActivity(aboutIntent);
                return true;
            default:
                return false;
        }
    }

    /**
     * Deselects both toggles and shows the expand button again. The wizards are not closed here.
     */
    private void resetToggleButtons() {

        for(View button : toggleButtons) {
            button.setSelected(false);
            button.bringToFront();
        }

        priceEvolutionExpandButton.setVisibility(View.VISIBLE);
    }

    /**
     * Used when the market changes, so no settings page stays open across markets.
     */
    private void hideAllWizards() {

        resetToggleButtons();

        for(InlineSettingsWizard wizard : wizards) {
            wizard.hide();
        }

        priceEvolutionExpandButton.setVisibility(View.VISIBLE);
    }

    /**
     * Message.obtain with the handler sets it as target. The loading view stays visible until
     * updateUi hides it at the end of the draw.
     */
    private void requestRefresh(boolean animate) {
        Message msg = Message.obtain(handler, 1);
        Bundle extra = new Bundle();
        extra.putBoolean("animate", animate);
        msg.setData(extra);
        handler.sendMessage(msg);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * The graph mode comes from the preference for the given market, but base and forecast days
     * use the current-market getters. The cached data is redrawn with animation, and only that
     * market's notification is rescheduled.
     */
    private void applyMarket(int market) {

        Activity activity = getActivity();

        hideAllWizards();

        priceEvolutionGraph.setMode(AppPreferences.getGraphType(activity, market));
        priceEvolutionGraph.setBase(AppPreferences.getCurrentGraphBase(activity));
        priceEvolutionGraph.setShowForecast(AppPreferences.getCurrentGraphForecastDays(activity) > 0);

        // Trigger transition animations
        if(marketData != null) {
            updateUi(marketData, true);
        }

        priceEvolutionGraph.invalidate();

        NotificationsReceiver.rescheduleNotification(activity, market);
    }

    /**
     * Redraws every price view from the given data, which may differ from the field. It finds the
     * current-hour entry, picks the best and worst prices from that hour on, colors each price
     * from its PriceMath deviation, and fills the chart. The theme color chosen along the way is
     * also used to animate the status bar.
     */
    private void updateUi(Pair<ArrayList<HourlyPrice>, ArrayList<MarketForecastData>> marketData,
                          boolean animateTransitions) {

        Context context = getActivity();
        if(context == null) {
            return;
        }

        // The previous color is kept so the status bar animates only when the new data changes it.
        int currentThemeColor = themeColor;

        Resources resources = context.getResources();

        String priceUnit = AppPreferences.getCurrentPriceUnit(context);
        boolean pricePercentage = AppPreferences.isCurrentReferencePriceActive(context);
        float lowerBound = AppPreferences.getCurrentConvertedReferencePrice(context);
        float higherBound = AppPreferences.getCurrentEffectiveBand(context);
        int selectedMarket = AppPreferences.getMarket(context);

        ArrayList<HourlyPrice> prices = marketData.first;

        SimpleDateFormat timeFormat = AppUtils.createDateFormat(getString(R.string.time_format));
        DecimalFormat decimalFormat = AppUtils.getDecimalFormatForMode(context, selectedMarket);

        // Empty data grays every block, shows placeholders and resets the chart. The download hint
        // appears only when automatic download is off.
        if(prices.size() == 0) {

            themeColor = ContextCompat.getColor(context, R.color.theme_primary);

            AppUtils.setViewBackground(currentPriceFrame, resources.getDrawable(R.drawable.grey_rounded_button));

            currentPriceTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_primary));
            currentPriceText.setText(R.string.no_data_price);

            AppUtils.setViewBackground(bestPriceIndicator, resources.getDrawable(R.drawable.grey_rounded_button));
            currentPriceText.setTextColor(ContextCompat.getColor(context, R.color.gray_primary));
            currentPriceUnit.setTextColor(ContextCompat.getColor(context, R.color.gray_primary));

            bestPriceText.setText(R.string.no_data_price);
            bestPriceHour.setText(R.string.no_data_hour);
            bestPriceHour.setTextColor(ContextCompat.getColor(context, R.color.gray_secondary));
            bestPriceDay.setVisibility(View.GONE);

            AppUtils.setViewBackground(worstPriceIndicator, resources.getDrawable(R.drawable.grey_rounded_button));

            worstPriceText.setText(R.string.no_data_price);
            worstPriceHour.setText(R.string.no_data_hour);
            worstPriceDay.setVisibility(View.GONE);

            advisoryReportMsg.setVisibility(View.VISIBLE);

            priceEvolutionGraph.reset();
            priceEvolutionMsg.setVisibility(View.VISIBLE);
            priceEvolutionGraph.setOnClickListener(null);

            pvpcDisableDownload.setVisibility(AppPreferences.isAutoDownloadEnabled(context) ? View.GONE : View.VISIBLE);

        } else {

            pvpcDisableDownload.setVisibility(View.GONE);

            // Prices are matched to these two calendars by exact millisecond equality, so each
            // must fall on the same boundary as the stored hourly dates.
            Calendar currentHourCalendar = AppUtils.getCalendar();
            AppUtils.clearTimeFields(currentHourCalendar, Calendar.HOUR_OF_DAY);

            Calendar tomorrowCalendar = AppUtils.getCalendar();
            AppUtils.clearTimeFields(tomorrowCalendar, Calendar.DAY_OF_YEAR);
            tomorrowCalendar.add(Calendar.DAY_OF_YEAR, 1);

            // Safe here because the list is non-empty. The chart uses this first date as the time
            // origin of its bars.
            long timestamp = prices.get(0).date.getTime();
            int selectedBestPriceDayVisibility = View.GONE;
            int selectedWorstPriceDayVisibility = View.GONE;

            HourlyPrice selectedCurrentOrDefaultPrice = null;
            HourlyPrice selectedBestPrice = null;
            HourlyPrice selectedWorstPrice = null;

            float priceArray[] = new float[prices.size()];
            float maxPrice = 0, minPrice = 0;
            int currentIndex = -1, tomorrowIndex = -1;
            int i = 0;
            // The best and worst prices are only searched from the current-hour entry onward in
            // list order. With 24 entries today, 24 tomorrow and the current hour at index 10,
            // indices 10 to 47 compete. A cheapest hour at index 30 comes after tomorrowIndex 24
            // has been set, so its day label becomes visible. Strict comparisons keep the earliest
            // of equal prices.
            for (HourlyPrice item : prices) {

                if (item.date.getTime() == currentHourCalendar.getTimeInMillis()) {
                    selectedCurrentOrDefaultPrice = item;
                    currentIndex = i;
                }
                if (item.date.getTime() == tomorrowCalendar.getTimeInMillis()) {
                    tomorrowIndex = i;
                }

                float price = item.getPrice(selectedMarket);

                if (currentIndex != -1 && (selectedBestPrice == null ||
                        selectedBestPrice.getPrice(selectedMarket) > price)) {
                    selectedBestPriceDayVisibility = tomorrowIndex != -1 ? View.VISIBLE : View.GONE;
                    selectedBestPrice = item;
                }

                if (currentIndex != -1 && (selectedWorstPrice == null ||
                        selectedWorstPrice.getPrice(selectedMarket) < price)) {
                    selectedWorstPriceDayVisibility = tomorrowIndex != -1 ? View.VISIBLE : View.GONE;
                    selectedWorstPrice = item;
                }

                // Calculate max and min prices based on today's only data
                if ((tomorrowIndex == -1) && (minPrice == 0 || minPrice > price))
                    minPrice = price;

                if ((tomorrowIndex == -1) && (maxPrice == 0 || maxPrice < price))
                    maxPrice = price;

                // Min/max stay in the stored unit and are scaled where prices are compared with them.
                // The chart values are converted to the display unit.
                priceArray[i] = PriceMath.scaleUp(priceUnit, price);

                ++i;
            }

            // The forecast values are already in the display unit and extend as many days as the
            // graph preference asks for.
            float[] forecastArray = PriceMath.buildForecastPrices(selectedMarket, priceUnit, marketData, AppPreferences.getCurrentGraphForecastDays(context));

            // Only when the current hour exists do the advisory text and the color logic run. A
            // good price uses the GOOD color with white text. Otherwise a positive deviation uses
            // BAD and anything else OPTIMAL, both with gray text.
            if (selectedCurrentOrDefaultPrice != null) {
                advisoryReportData.setText(PriceMath.getAdvisoryText(context, priceArray), TextView.BufferType.SPANNABLE);
                advisoryReportData.setVisibility(View.VISIBLE);
                advisoryReportMsg.setVisibility(View.GONE);

                float currentPrice = PriceMath.scaleUp(priceUnit, selectedCurrentOrDefaultPrice.getPrice(selectedMarket));
                currentPriceText.setText(decimalFormat.format(currentPrice));

                // Min and max are scaled here so they are in the same unit as currentPrice before
                // the deviation is computed.
                float currentPercentage = PriceMath.computeDeviation(currentPrice, PriceMath.scaleUp(priceUnit, maxPrice), PriceMath.scaleUp(priceUnit, minPrice),
                        pricePercentage, lowerBound);

                if (PriceMath.isPriceGood(pricePercentage, currentPercentage, higherBound)) {
                    themeColor = AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.GOOD, false);
                    currentPriceTitle.setTextColor(ContextCompat.getColor(context, R.color.white));
                    currentPriceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                    currentPriceUnit.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    themeColor = (currentPercentage > 0) ?
                            AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.BAD, false) :
                            AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.OPTIMAL, false);
                    currentPriceTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_primary));
                    currentPriceText.setTextColor(ContextCompat.getColor(context, R.color.gray_primary));
                    currentPriceUnit.setTextColor(ContextCompat.getColor(context, R.color.gray_primary));
                }
            } else {
                // Data without the current hour still draws best, worst and the chart, but the
                // current block gets the default theme color.
                themeColor = ContextCompat.getColor(context, R.color.theme_primary);

                currentPriceText.setText(R.string.no_data_price);
            }

            // The frame background is rebuilt from themeColor in every non-empty case.
            Drawable roundedBackground = AppUtils.createRoundedBackground(context, themeColor);
            AppUtils.setViewBackground(currentPriceFrame, roundedBackground);

            // Best price indicator and labels
            if (selectedBestPrice != null) {

                float bestPrice = PriceMath.scaleUp(priceUnit, selectedBestPrice.getPrice(selectedMarket));
                bestPriceText.setText(decimalFormat.format(bestPrice));

                float bestPercentage = PriceMath.computeDeviation(bestPrice, PriceMath.scaleUp(priceUnit, maxPrice), PriceMath.scaleUp(priceUnit, minPrice),
                        pricePercentage, lowerBound);

                // Same color rules as the current price, applied to the cheapest remaining hour.
                // The hour label also takes this color.
                final int bestBackgroundColor;
                if (PriceMath.isPriceGood(pricePercentage, bestPercentage, higherBound)) {
                    bestBackgroundColor = AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.GOOD, false);
                } else {
                    bestBackgroundColor = (bestPercentage > 0) ?
                            AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.BAD, false) :
                            AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.OPTIMAL, false);
                }

                Drawable bestPriceIndicatorDrawable = resources.getDrawable(R.drawable.rounded_button);
                bestPriceIndicatorDrawable.setColorFilter(bestBackgroundColor, PorterDuff.Mode.SRC_ATOP);

                AppUtils.setViewBackground(bestPriceIndicator, bestPriceIndicatorDrawable);

                bestPriceHour.setTextColor(bestBackgroundColor);
                bestPriceHour.setText(timeFormat.format(selectedBestPrice.date));
                bestPriceDay.setVisibility(selectedBestPriceDayVisibility);

            } else {

                AppUtils.setViewBackground(bestPriceIndicator, resources.getDrawable(R.drawable.grey_rounded_button));

                bestPriceText.setText(R.string.no_data_price);
                bestPriceHour.setText(R.string.no_data_hour);
                bestPriceHour.setTextColor(ContextCompat.getColor(context, R.color.gray_secondary));
                bestPriceDay.setVisibility(View.GONE);
            }

            // Worst price indicator and labels
            if (selectedWorstPrice != null) {

                float worstPrice = PriceMath.scaleUp(priceUnit, selectedWorstPrice.getPrice(selectedMarket));
                worstPriceText.setText(decimalFormat.format(worstPrice));

                float worstPercentage = PriceMath.computeDeviation(worstPrice, PriceMath.scaleUp(priceUnit, maxPrice), PriceMath.scaleUp(priceUnit, minPrice),
                        pricePercentage, lowerBound);

                // Same color rules again for the dearest remaining hour.
                final int worstBackgroundColor;
                if(PriceMath.isPriceGood(pricePercentage, worstPercentage, higherBound)) {
                    worstBackgroundColor = AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.GOOD, false);
                } else {
                    worstBackgroundColor = (worstPercentage > 0) ?
                            AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.BAD, false) :
                            AppPreferences.getSchemeColor(context, AppPreferences.ColorScheme.OPTIMAL, false);
                }

                Drawable worstPriceIndicatorDrawable = resources.getDrawable(R.drawable.rounded_button);
                worstPriceIndicatorDrawable.setColorFilter(worstBackgroundColor, PorterDuff.Mode.SRC_ATOP);

                AppUtils.setViewBackground(worstPriceIndicator, worstPriceIndicatorDrawable);

                worstPriceHour.setTextColor(worstBackgroundColor);
                worstPriceHour.setText(timeFormat.format(selectedWorstPrice.date));
                worstPriceDay.setVisibility(selectedWorstPriceDayVisibility);

            } else {

                AppUtils.setViewBackground(worstPriceIndicator, resources.getDrawable(R.drawable.grey_rounded_button));

                worstPriceText.setText(R.string.no_data_price);
                worstPriceHour.setText(R.string.no_data_hour);
                worstPriceDay.setVisibility(View.GONE);
            }

            priceEvolutionMsg.setVisibility(View.GONE);

            // currentIndex and tomorrowIndex stay -1 when their hour is not in the list. The chart
            // receives both bounds and the percentage flag so it can color bars the same way.
            BarChartView.ChartData data = new BarChartView.ChartData();
            data.values = priceArray;
            data.secondaryValues = forecastArray;
            data.percentage = pricePercentage;
            data.lowerBound = lowerBound;
            data.target = higherBound;
            data.timestamp = timestamp;
            data.currentIndex = currentIndex;
            data.tomorrowIndex = tomorrowIndex;
            priceEvolutionGraph.setGraphData(data, animateTransitions);
            // The chart becomes clickable only once it holds data; onClick then opens the history
            // screen.
            priceEvolutionGraph.setOnClickListener(this);
        }

        if(currentThemeColor != themeColor) {
            AppUtils.animateStatusBarColor(getActivity(), currentThemeColor, themeColor);
        }

        String finalPriceUnit;
        // "ekwh" selects the per-kWh label, and any other stored unit shows per-MWh.
        if(priceUnit.equals("ekwh")) {
            finalPriceUnit = getString(R.string.euros_kwh);
        } else {
            finalPriceUnit = getString(R.string.euros_mwh);
        }

        currentPriceUnit.setText(finalPriceUnit);
        bestPriceUnit.setText(finalPriceUnit);
        worstPriceUnit.setText(finalPriceUnit);

        // Hides the loading view that requestRefresh or the refresh broadcast made visible.
        loadingView.setVisibility(View.INVISIBLE);

        // Restart the scroll runnable after a delay
        stopScrolling();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 800 ms delay lets the new advisory text lay out before its height is
                // measured. The fragment's getResources throws IllegalStateException when the
                // fragment is no longer attached, and that case is ignored.
                try {
                    startScrolling();
                } catch(IllegalStateException ignored) {
                }
            }
        }, 800L);
    }

    /**
     * On first run or when forced, the first-run flag is cleared before the tutorial launches, so
     * later refreshes take the changelog path. The version code is stored at the same time.
     * Building the steps is posted so view positions are measured after pending layout.
     */
    private void showClingIfNeeded(boolean force) {

        final Context context = getActivity();
        if(AppPreferences.isFirstRun(context) || force) {

            AppPreferences.markFirstRunComplete(context);

            drawerLayout.closeDrawer(Gravity.START);

            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int versionCode = pInfo.versionCode;
                AppPreferences.setVersionCode(context, versionCode);
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            handler.post(new Runnable() {
                @Override
                public void run() {

                    ArrayList<ClingActivity.ClingStep> clingItems = new ArrayList<ClingActivity.ClingStep>();
                    clingItems.add(createClingItem(null, getString(R.string.cling_tariff_title),
                            getString(R.string.cling_tariff_summary)));

                    clingItems.add(createClingItem(currentPriceFrame, getString(R.string.cling_current_price_title),
                            getString(R.string.cling_current_price_summary)));

                    clingItems.add(createClingItem(advisoryReportLayout, getString(R.string.cling_advisory_report_title),
                            getString(R.string.cling_advisory_report_summary)));

                    clingItems.add(createClingItem(priceEvolutionLayout, getString(R.string.cling_price_evolution_title),
                            getString(R.string.cling_price_evolution_summary)));

                    Intent clingActivity = new Intent(context, ClingActivity.class);
                    clingActivity.putParcelableArrayListExtra("cling_script", clingItems);
                    // The request code tells onActivityResult whether the tutorial was forced (0)
                    // or the first-run one (1).
                    startActivityForResult(clingActivity, force ? 0 : 1);
                }
            });
        }
        else {
            AppUtils.showChangeLog(context, false, drawerLayout);
        }
    }

    /**
     * Builds one tutorial step with the screen area to highlight. A null view targets the action
     * bar market spinner. Any other view uses its visible bounds moved into window coordinates.
     */
    private ClingActivity.ClingStep createClingItem(View view, String title, String message) {

        Context context = getActivity();

        if(view == null) {

            // Reads the theme's action bar height, falling back to 0 when the attribute is
            // missing.
            TypedArray actionBarHeaderStyle = context.getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
            int actionBarHeight = (int)actionBarHeaderStyle.getDimension(0, 0);
            actionBarHeaderStyle.recycle();

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            // The margin is 48 dp. On a 2.0 density screen it is 96 px, and the highlight spans
            // x = 96 to screenWidth/2 + 96.
            int actionBarMenuMargin = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 48f, getResources().getDisplayMetrics());
            Rect actionBarRect = new Rect(actionBarMenuMargin, 0, (screenSize.x / 2) + actionBarMenuMargin, actionBarHeight);

            return new ClingActivity.ClingStep(title, message, actionBarRect, false);

        } else {

            Rect visibleWindowRect = new Rect();
            view.getWindowVisibleDisplayFrame(visibleWindowRect);
            Rect localRect = new Rect();
            view.getLocalVisibleRect(localRect);

            int[] position = new int[2];
            view.getLocationOnScreen(position);

            // getLocalVisibleRect gives coordinates relative to the view. Adding its screen
            // position and subtracting the visible frame's top measures from below the status bar.
            // A view at screen y 300 with a frame top of 72 gets its rect shifted down by 228.
            localRect.offset(position[0], position[1] - visibleWindowRect.top);

            return new ClingActivity.ClingStep(title, message, localRect, true);
        }
    }

    /**
     * Called on every activity creation; both calls reschedule rather than stack work.
     */
    private void startBackgroundUpdates() {
        Context context = getActivity();
        // Schedule market data updates and notifications
        MarketDataUpdateWorker.scheduleNextUpdate(context);
        NotificationsReceiver.rescheduleAllNotifications(context);
    }

    /**
     * removeCallbacks drops the pending post, and the cancelled flag makes any later run of this
     * instance return without rescheduling itself.
     */
    private void stopScrolling() {
        if(scrollRunnable != null) {
            scrollRunnable.cancelled = true;
            handler.removeCallbacks(scrollRunnable);
            scrollRunnable = null;
        }
    }

    /**
     * The scroll range is the top of the line past the last one, that is the full text height,
     * minus the visible height. With 400 px of text in a 240 px box the limit is 160. Text that
     * fits starts no scroller.
     */
    private void startScrolling() {

        if(advisoryReportData == null || advisoryReportData.getLayout() == null) {
            return;
        }

        int lineCount = advisoryReportData.getLineCount(), visibleHeight = advisoryReportData.getHeight();
        int scrollerLimit = (advisoryReportData.getLayout().getLineTop(lineCount) - visibleHeight);

        if(scrollerLimit <= 0)
            return;

        Resources resources = getResources();
        float onePixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, resources.getDisplayMetrics());

        scrollRunnable = new PriceTextScroller();
        scrollRunnable.scrollLimit = scrollerLimit;
        // The step is the pixel size of 1 dp, truncated, and at least 1 px. At density 2.625 it is
        // 2 px per tick, and at 0.75 it is 1 px.
        scrollRunnable.scrollStep = Math.max(1, (int) onePixel);
        scrollRunnable.handler = handler;
        scrollRunnable.textView = advisoryReportData;

        // The first scroll step waits 2000 ms so the top of the text is readable first.
        handler.postDelayed(scrollRunnable, 2000);
    }

    /**
     * Restricted to this app's package. timeChangeReceiver here, and any other receiver for the
     * action, redraws on it.
     */
    private void broadcastRefreshUi() {
        Context context = getActivity();
        Intent refreshUi = new Intent();
        refreshUi.setPackage(context.getPackageName());
        refreshUi.setAction("com.valvono.luzplus.action.REFRESH_UI");
        context.sendBroadcast(refreshUi);
    }

    /**
     * Enqueues both the price and the forecast workers. Their progress comes back through
     * refreshReceiver.
     */
    private void requestMarketRefresh() {
        MarketDataUpdateWorker.enqueueNow(true);
        MarketForecastDataUpdateWorker.enqueueNow(true);
    }

    /**
     * The advisory layout's weight is the value the expand animation changes; any weight above 0
     * counts as expanded.
     */
    private boolean isPriceEvolutionExpanded() {

        LinearLayout.LayoutParams marketMessageLayoutParams = (LinearLayout.LayoutParams)
                advisoryReportLayout.getLayoutParams();

        return marketMessageLayoutParams.weight > 0.0f;
    }

    /**
     * The name this screen reports.
     */
    @Override
    public String getScreenName() {
        return "pvpc";
    }

    /**
     * The menu resource for this fragment.
     */
    @Override
    public int getMenuResId() {
        return R.menu.pvpc_menu;
    }

    /**
     * Cycles the advisory text: one step every 150 ms until the limit is reached, a 2000 ms pause,
     * a jump to the top, another 2000 ms pause, then again. startScrolling fills every field
     * before the first post. Being static, it holds no reference to the fragment.
     */
    private static class PriceTextScroller implements Runnable {
        int scrollStep, scrollLimit;
        boolean atBottom, cancelled;
        TextView textView;
        Handler handler;

        @Override
        public void run() {
            // Stop if this runnable was cancelled
            if(cancelled)
                return;

            // If at bottom scroll to the top and schedule a new scroll run
            if(atBottom) {
                textView.scrollTo(0, 0);
                // Cool off
                handler.postDelayed(this, 2000);
                atBottom = false;
            } else if(textView.getScrollY() >= scrollLimit) {
                atBottom = true;
                // Cool off
                handler.postDelayed(this, 2000);
            } else {
                // Scroll and re-schedule
                textView.scrollTo(0, textView.getScrollY() + scrollStep);
                handler.postDelayed(this, 150);
            }
        }
    }

    /**
     * Exposes a LinearLayout child's weight as a float property named "weight" for ObjectAnimator.
     * Each setWeight call re-applies the layout params, which requests a new layout.
     */
    private class WeightValueObjectWrapper {
        private final View view;

        public WeightValueObjectWrapper(View view) {
            this.view = view;
        }

        /**
         * The cast assumes the wrapped view sits in a LinearLayout.
         */
        public float getWeight() {
            return ((LinearLayout.LayoutParams)view.getLayoutParams()).weight;
        }

        @Keep
        public void setWeight(float weight) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
            layoutParams.weight = weight;
            view.setLayoutParams(layoutParams);
        }
    }
}
