/*
 * Shows electricity prices one day per page in a ViewPager, either as a swipeable range from at
 * most 30 days back to two days after today, or as the single day given by the launching intent's
 * "date" extra. Each page inflates a PricesView that loads its day and reports back through
 * onDataRequestFinished, which may start a DownloadTask that fetches the day's prices and then
 * refreshes that view. A floating options menu (today, download, search) opens and closes through
 * toggleMenu, whose prebuilt animators must be rebuilt whenever the page or the network state
 * changes which buttons apply. Receivers registered in onResume and removed in onPause refresh the
 * current page, close the menu or recompute the accent color that tints the status bar.
 */
package com.valvono.luzplus;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.valvono.luzplus.ui.MarketDataGraphView;
import com.valvono.luzplus.ui.PricesView;
import com.valvono.luzplus.workers.MarketDataUpdateWorker;
import com.valvono.luzplus.workers.MarketForecastDataUpdateWorker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryPricesActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener,
        PricesView.DataRequestListener, ViewPager.OnPageChangeListener {

    /**
     * Null in browsing mode; in single-day mode, the day from the intent's "date" extra, truncated
     * by AppUtils.clearTimeFields. Most mode switches in this class test this field.
     */
    private Calendar selectedDate;
    private ViewPager pager;
    private ImageView overflowButton;
    private View rootView;
    private FloatingActionButton todayButton, downloadButton, searchButton;
    private PricesPagerAdapter pagerAdapter;
    /**
     * Assigned by the download button and by the automatic download in onDataRequestFinished, but
     * never set back to null here, so the null check there lets only the first task be created
     * automatically.
     */
    private HistoryPricesActivity.DownloadTask downloadTask;
    private ViewGroup optionsMenu;
    private AnimatorSet menuAnimator;
    /**
     * Despite the names, collapseAnimators open the menu (buttons slide out and the overflow icon
     * turns), while expandAnimators are rebuilt on every close to move the buttons back.
     */
    private List<Animator> collapseAnimators, expandAnimators;
    /**
     * menuOpen flips only in onAnimationEnd, so it reflects the finished state; menuAnimating is
     * true from toggleMenu until the animation ends or is cancelled. The three registered flags
     * keep onPause from unregistering a receiver twice.
     */
    private boolean menuOpen, menuAnimating, marketReceiverRegistered, timeReceiverRegistered,
            connectivityReceiverRegistered;
    private final BroadcastReceiver marketDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.valvono.luzplus.action.MARKET_DATA_REFRESH_FINISHED".equals(intentAction)) {
                // A missing "refresh" extra counts as success; only a success refreshes the page
                // currently shown.
                boolean result = intent.getBooleanExtra("refresh", true);
                if (result) {
                    if (pager == null || pagerAdapter == null) return;
                    final int currentPage = pager.getCurrentItem();
                    // Only the visible page is refreshed; off-screen pages pick up new data when
                    // they are instantiated again.
                    final PricesView pricesView = pagerAdapter.getPricesView(currentPage);
                    if (pricesView == null) return;
                    try {
                        // An IllegalArgumentException from the refresh is swallowed so a late
                        // broadcast cannot crash the activity.
                        pricesView.refresh();
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

    };

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String intentAction = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction)) {
                // A change in connectivity can add or remove the download button, so an open menu
                // is closed rather than left showing a stale button set.
                if (!menuAnimating && menuOpen) {
                    toggleMenu();
                }
            }
        }

    };

    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // Time, date, locale, refresh and color scheme broadcasts all recompute the accent
            // color from fresh price data.
            loadVibrantColor(true);
        }

    };

    /**
     * Zero doubles as "no color yet": onCreate treats a zero vibrant_color extra as absent and
     * then asks loadVibrantColor to compute one.
     */
    private final int defaultColor = 0;

    private int vibrantColor = defaultColor;

    private final Animator.AnimatorListener menuAnimatorListener = new Animator.AnimatorListener
            () {

        @Override
        public void onAnimationStart(Animator animator) {
            menuAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The menu state is toggled only after a complete animation; a cancelled run clears
            // menuAnimating in onAnimationCancel without changing menuOpen here.
            menuOpen = !menuOpen;
            menuAnimating = false;
            //Rebuild the animators once the menu is closed
            if (!menuOpen) buildCollapseAnimators();
            // Giving the menu focus lets the focus listener set in initOptionsMenu close it once
            // focus moves elsewhere.
            optionsMenu.requestFocus();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            menuAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // While the menu is open any key closes it and is consumed; otherwise the menu key opens
        // it.
        if (menuOpen || keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity directly instead of going through the default back
            // handling.
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Used only to delay the tutorial screen until after the layout is set up.
        Handler handler = new Handler();
        LuzPlusApplication.getAnalytics(this).setCurrentScreen(this, "Prices", null);
        selectedDate = null;
        if (getIntent() != null) {
            // A missing "date" extra reads as -1, which keeps browsing mode.
            if (getIntent().getLongExtra("date", -1) != -1) {
                Calendar cal = AppUtils.getCalendar();
                cal.setTimeInMillis(getIntent().getLongExtra("date", -1));
                AppUtils.clearTimeFields(cal, Calendar.DAY_OF_YEAR);
                selectedDate = cal;
            }
        }
        // The split action bar is only requested in browsing mode, and before super.onCreate so
        // the window option is set before the window is built.
        if (selectedDate == null) {
            getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        }
        super.onCreate(savedInstanceState);
        //Set custom layout to action bar
        androidx.appcompat.app.ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setCustomView(R.layout.abc_action_bar_custom_view);
            aBar.setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            overflowButton = (ImageView) findViewById(R.id.abc_action_bar_moreoverflow);
            overflowButton.setOnClickListener(this);
            String[] markets = getResources().getStringArray(R.array.market_navigation_labels);
            // The title gets the label of the selected market, picked by using
            // AppPreferences.getMarket as an index into the navigation labels array.
            String title = getTitle() + " - " + markets[AppPreferences.getMarket(this)];
            setTitle(title);
            ((TextView) findViewById(R.id.abc_action_bar_title)).setText(title);
        }
        setContentView(R.layout.history_prices_layout);
        rootView = findViewById(R.id.history_prices_layout);
        // Must follow setContentView, since it looks up the menu and its buttons in the inflated
        // layout.
        initOptionsMenu();
        // restartForDate passes the current color here so the new instance can show it at once
        // instead of starting with no color.
        int vibrant = getIntent().getIntExtra("vibrant_color", 0);
        if (vibrant != 0) {
            vibrantColor = vibrant;
            AppUtils.setActionBarColor(this, vibrantColor);
        }
        // With a color from the intent the status bar is just reapplied with it; without one the
        // color is computed from the price data in the background.
        loadVibrantColor(vibrantColor == 0);
        pagerAdapter = new PricesPagerAdapter(this, selectedDate);
        pager = (ViewPager) findViewById(R.id.history_prices_pager);
        pager.setAdapter(pagerAdapter);
        if (selectedDate == null) {
            // The page pageCount - 3 is today, so browsing starts on today with two future pages
            // to its right.
            pager.setCurrentItem(pagerAdapter.getCount() - 3);
            pager.addOnPageChangeListener(this);
            // Three pages kept on each side of the current one, so neighbouring days stay loaded
            // while swiping.
            pager.setOffscreenPageLimit(3);
        } else {
            pager.setCurrentItem(0);
            pager.setOffscreenPageLimit(1);
        }
        // The swipe tutorial is shown once, only in browsing mode; onActivityResult records that
        // it was shown.
        if (selectedDate == null && !AppPreferences.getPricesClingShown(this)) {
            //Show tutorial
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(HistoryPricesActivity.this, SwipeClingActivity
                            .class);
                    // Request code 0 is the one onActivityResult checks.
                    startActivityForResult(intent, 0);
                }

            }, 450);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter marketFilter = new IntentFilter();
        marketFilter.addAction("com.valvono.luzplus.action.MARKET_DATA_REFRESH_FINISHED");
        // Registered here and removed in onPause, so broadcasts are only handled while the
        // activity is in the foreground.
        registerReceiver(marketDataReceiver, marketFilter);
        marketReceiverRegistered = true;
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);
        connectivityReceiverRegistered = true;
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
        timeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        timeFilter.addAction("com.valvono.luzplus.action.REFRESH_UI");
        timeFilter.addAction("com.valvono.luzplus.action.COLOR_SCHEME_CHANGED");
        registerReceiver(timeChangeReceiver, timeFilter);
        timeReceiverRegistered = true;
        // Rebuilt on each resume because the network state or the current day may have changed
        // while paused.
        buildCollapseAnimators();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes an open menu so the activity does not come back with it expanded.
        if (!menuAnimating && menuOpen) {
            toggleMenu();
        }
        if (marketReceiverRegistered) {
            unregisterReceiver(marketDataReceiver);
            marketReceiverRegistered = false;
        }
        if (connectivityReceiverRegistered) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiverRegistered = false;
        }
        if (timeReceiverRegistered) {
            unregisterReceiver(timeChangeReceiver);
            timeReceiverRegistered = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
        if (requestCode == 0) {
            // Any result, including cancellation, marks the tutorial as shown.
            AppPreferences.setPricesClingShown(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(overflowButton)) {
            // Taps during an animation are ignored so a running open or close is not interrupted.
            if (!menuAnimating) {
                toggleMenu();
            }
        } else {
            if (view.equals(todayButton)) {
                // pageCount - 3 is today's page, as set up in PricesPagerAdapter.
                pager.setCurrentItem(pagerAdapter.getCount() - 3);
            } else if (view.equals(downloadButton)) {
                // The download targets whichever day is on screen; the task refreshes that same
                // view when it succeeds.
                PricesView current = pagerAdapter.getPricesView(pager.getCurrentItem());
                downloadTask = new HistoryPricesActivity.DownloadTask(this, current);
                downloadTask.execute();
            } else if (view.equals(searchButton)) {
                // The picker opens on today's date.
                Calendar cal = AppUtils.getCalendar();
                AppUtils.clearTimeFields(cal, Calendar.DAY_OF_YEAR);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog
                        .OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The date is only applied while the picker is on screen.
                        if (datePicker.isShown()) {
                            Calendar cal = AppUtils.getCalendar();
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, month);
                            cal.set(Calendar.DAY_OF_MONTH, day);
                            AppUtils.clearTimeFields(cal, Calendar.DAY_OF_YEAR);
                            // Opens a new instance showing only the chosen day; this instance
                            // stays below it in the back stack.
                            restartForDate(cal.getTimeInMillis());
                        }
                    }
                };
                DatePickerDialog dialog = new DatePickerDialog(this, listener, year, month, day);
                // The picker is limited from the minimum date in resources up to tomorrow.
                dialog.getDatePicker().setMinDate(getMinDate());
                dialog.getDatePicker().setMaxDate(getMaxDate());
                dialog.show();
            }
            // After any menu action the menu closes, then the current color is reapplied without
            // reading price data.
            if (!menuAnimating && menuOpen) {
                toggleMenu();
            }
            loadVibrantColor(false);
        }
    }

    private void initOptionsMenu() {
        optionsMenu = (ViewGroup) findViewById(R.id.options_menu);
        // Losing focus closes an open menu; onAnimationEnd hands focus to the menu to make this
        // work.
        optionsMenu.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && !menuAnimating && menuOpen) {
                    toggleMenu();
                }
            }

        });
        todayButton = (FloatingActionButton) optionsMenu.findViewById(R.id.goto_today);
        todayButton.setOnClickListener(this);
        todayButton.setImageResource(R.drawable.ic_action_today);
        downloadButton = (FloatingActionButton) optionsMenu.findViewById(R.id.download);
        downloadButton.setOnClickListener(this);
        downloadButton.setImageResource(R.drawable.ic_action_download);
        searchButton = (FloatingActionButton) optionsMenu.findViewById(R.id.search);
        searchButton.setOnClickListener(this);
        searchButton.setImageResource(R.drawable.ic_action_search);
        // Created before any build call, since buildCollapseAnimators and toggleMenu clear and
        // fill these lists.
        collapseAnimators = new ArrayList<>();
        expandAnimators = new ArrayList<>();
        // In single-day mode the menu and overflow button are hidden, and buildCollapseAnimators
        // later returns early because the overflow button is not visible.
        if (selectedDate != null) {
            findViewById(R.id.abc_action_bar_moreoverflow).setVisibility(View.GONE);
            optionsMenu.setVisibility(View.GONE);
        } else {
            buildCollapseAnimators();
        }
    }

    public void toggleMenu() {
        // Set before the animator starts so callers' !menuAnimating checks block a second toggle
        // at once.
        menuAnimating = true;
        // A running animation is cancelled so two sets never animate the same properties together.
        if (menuAnimator != null && (menuAnimator.isStarted() || menuAnimator.isRunning())) {
            menuAnimator.cancel();
        }
        List<Animator> animatorList;
        //Use the prebuilt animators to open the menu, build the reverse ones to close it
        if (!menuOpen) {
            animatorList = collapseAnimators;
            // Opening also reapplies the current color without reading price data.
            loadVibrantColor(false);
        } else {
            expandAnimators.clear();
            List<FloatingActionButton> floatingActionButtons = new ArrayList<FloatingActionButton>
                    () {
                {
                    add(todayButton);
                    add(downloadButton);
                    add(searchButton);
                }
            };
            // Turns the overflow icon back from 450 degrees (one full turn plus a quarter) to
            // rest.
            expandAnimators.add(ObjectAnimator.ofFloat(overflowButton, "rotation", 450f, 0f));
            for (FloatingActionButton button : floatingActionButtons) {
                // Only buttons that were moved out by the open animation get a return animation;
                // the others are left alone.
                if (button.getTranslationY() > 0) {
                    expandAnimators.add(ObjectAnimator.ofFloat(button, "rotation", 360f, 0f));
                    expandAnimators.add(ObjectAnimator.ofFloat(button, "translationY", button
                            .getTranslationY(), 0));
                }
            }
            animatorList = expandAnimators;
        }
        menuAnimator = new AnimatorSet();
        menuAnimator.setInterpolator(new AccelerateInterpolator());
        // menuOpen still holds the state before this toggle, so closing takes 250 ms and opening
        // 350 ms.
        menuAnimator.setDuration(menuOpen ? 250 : 350);
        menuAnimator.addListener(menuAnimatorListener);
        menuAnimator.playTogether(animatorList);
        menuAnimator.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the up button is handled here: it closes an open menu, or goes back when the menu
        // is closed, and is ignored during an animation.
        if (itemId != android.R.id.home) return super.onOptionsItemSelected(item);
        if (!menuAnimating) {
            if (menuOpen) {
                toggleMenu();
            } else {
                onBackPressed();
            }
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Any swipe movement closes an open menu.
        if (!menuAnimating && menuOpen) {
            toggleMenu();
        }
    }

    @Override
    public void onPageSelected(int i) {
        if (!menuAnimating && menuOpen) {
            toggleMenu();
        } else {
            // The today button is left out on today's page, so the opening animators depend on the
            // page selected.
            buildCollapseAnimators();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onDataRequestFinished() {
        // Called by each page's PricesView once its data request ends, so it may come from any
        // loaded page, while the current page is looked up here.
        PricesView current = pagerAdapter.getPricesView(pager.getCurrentItem());
        //Download the missing data when a single day is shown
        if (selectedDate != null && !current.isFullDay()) {
            if (downloadTask == null) {
                downloadTask = new HistoryPricesActivity.DownloadTask(this, current);
                downloadTask.execute();
            }
        } else if (menuOpen && !menuAnimating) {
            toggleMenu();
        } else {
            buildCollapseAnimators();
        }
    }

    private long getMinDate() {
        // Parsed with the device locale; if the resource string cannot be parsed, min keeps the
        // current time, so the minimum becomes today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar min = AppUtils.getCalendar();
        try {
            Date date = sdf.parse(getString(R.string.default_min_pvpc_data));
            min.setTimeInMillis(date.getTime());
        } catch (Exception ignored) {
        }
        AppUtils.clearTimeFields(min, Calendar.DAY_OF_YEAR);
        return min.getTimeInMillis();
    }

    private long getMaxDate() {
        Calendar max = AppUtils.getCalendar();
        AppUtils.clearTimeFields(max, Calendar.DAY_OF_YEAR);
        // The start of tomorrow, so the picker can reach the next day.
        max.add(Calendar.DAY_OF_YEAR, 1);
        return max.getTimeInMillis();
    }

    /**
     * Configures options menu collapse animations set depending on the number of items to hide
     */
    private void buildCollapseAnimators() {
        // Returns early until the pager, its adapter and the current page's view exist, and in
        // single-day mode where the overflow button is hidden.
        if (pager == null || pagerAdapter == null) return;
        final int currentPage = pager.getCurrentItem();
        if (pagerAdapter.getPricesView(currentPage) == null) return;
        if (!(overflowButton.getVisibility() == View.VISIBLE)) return;
        collapseAnimators.clear();
        List<FloatingActionButton> floatingActionButtons = new ArrayList<>();
        // The today button is offered only when the current page is not today.
        if (pagerAdapter.getCount() - 3 != currentPage) {
            floatingActionButtons.add(todayButton);
        }
        // The download button is offered only while the network is available.
        if (AppUtils.isNetworkAvailable(this)) {
            floatingActionButtons.add(downloadButton);
        }
        // Search is always offered and, as the last in the list, is placed farthest along.
        floatingActionButtons.add(searchButton);
        // Turns the overflow icon from rest to 450 degrees, a full turn plus a quarter.
        collapseAnimators.add(ObjectAnimator.ofFloat(overflowButton, "rotation", 0f, 450f));
        // Spacing between buttons: the search icon's height plus the menu padding.
        float distance = searchButton.getDrawable().getBounds().height() +
                getResources().getDimension(R.dimen.options_menu_padding);
        // Each button slides from its resting place to offset, and each later button moves one
        // distance further. With a hide position of 200 px and a distance of 70 px, three buttons
        // move to -200, -130 and -60 px.
        float offset = getResources().getDimension(R.dimen.options_menu_hide_position) * -1;
        for (FloatingActionButton button : floatingActionButtons) {
            collapseAnimators.add(ObjectAnimator.ofFloat(button, "rotation", 0f, 360f));
            collapseAnimators.add(ObjectAnimator.ofFloat(button, "translationY", 0, offset));
            offset += distance;
        }
    }

    /**
     * The color travels in the intent so the new instance can skip computing it again.
     */
    private void restartForDate(long dateFilter) {
        Intent intent = new Intent(this, HistoryPricesActivity.class);
        intent.putExtra("date", dateFilter);
        intent.putExtra("vibrant_color", vibrantColor);
        startActivity(intent);
    }

    /**
     * With refresh true the color is recomputed from price data read through the content resolver;
     * with false the current vibrantColor is simply reapplied.
     */
    private void loadVibrantColor(boolean refresh) {
        new AsyncTask<Boolean, Void, Integer>() {

            @Override
            protected Integer doInBackground(Boolean... refresh) {
                // Runs off the main thread because reading price data queries the content
                // resolver.
                return resolveVibrantColor(refresh);
            }

            @Override
            protected void onPostExecute(Integer newColor) {
                // Runs on the main thread, where the status bar and task description can be
                // changed.
                applyVibrantColor(newColor);
            }

            @NonNull
            protected Integer resolveVibrantColor(@NonNull Boolean... refresh) {
                int newColor;
                if (refresh[0]) {
                    // The first element of the pair holds the price list that the advisory color
                    // is computed from.
                    Pair prices = PriceMath.getPriceData(getContentResolver());
                    newColor = PriceMath.getAdvisoryColor(HistoryPricesActivity.this, (List) prices
                            .first);
                } else {
                    newColor = vibrantColor;
                }
                return newColor;
            }

            protected void applyVibrantColor(@NonNull Integer newColor) {
                // The old color is kept so the status bar animates from it to the new one; if both
                // are equal the same color is applied again.
                int oldColor = vibrantColor;
                vibrantColor = newColor;
                AppUtils.animateStatusBarColor(HistoryPricesActivity.this, oldColor, vibrantColor);
                AppUtils.applyTaskDescription(HistoryPricesActivity.this, vibrantColor);
            }

        }.execute(refresh);
    }

    /**
     * One page per day, each a PricesView keyed by page position. In browsing mode the pages run
     * from the earlier bound up to two days after today; in single-day mode there is one page for
     * the fixed date.
     */
    private class PricesPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private final Handler handler;
        /**
         * Weak references let the activity ask for a page's view without keeping destroyed pages
         * alive; an entry is removed in destroyItem.
         */
        private final SparseArray<WeakReference<PricesView>> viewsByPosition;
        /**
         * startMillis holds the start of today and endMillis the earlier bound, the later of 30
         * days back and getMinDate; both are 0 in single-day mode.
         */
        private final long startMillis, endMillis;
        private final int pageCount;
        private final Calendar fixedDate;

        PricesPagerAdapter(@NonNull Context context, @Nullable Calendar fixedDate) {
            this.context = context;
            handler = new Handler();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.fixedDate = fixedDate;
            // Initial capacity: one page in single-day mode, five otherwise.
            viewsByPosition = new SparseArray<>(this.fixedDate != null ? 1 : 5);
            if (this.fixedDate == null) {
                Calendar end = AppUtils.getCalendar();
                AppUtils.clearTimeFields(end, Calendar.DAY_OF_YEAR);
                startMillis = end.getTimeInMillis();
                end.add(Calendar.DAY_OF_YEAR, -30);
                endMillis = Math.max(end.getTimeInMillis(), getMinDate());
                // The extra three pages lie after today, so today sits at index pageCount - 3. For
                // example, if daysBetween returns 30, pageCount is 33, today is index 30, index 0 is
                // 30 days back and index 32 is two days ahead.
                pageCount = PriceMath.daysBetween(startMillis, endMillis) + 3;
            } else {
                startMillis = 0;
                endMillis = 0;
                pageCount = 1;
            }
        }

        @NonNull
        @Override
        @SuppressLint("InflateParams")
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // Inflated with no parent, and instantiateItem adds the view to the container itself.
            final View pageView = inflater.inflate(R.layout.prices_listview_layout, null);
            final View header = pageView.findViewById(R.id.header);
            final View watermark = pageView.findViewById(R.id.prices_forecast_watermark);
            final MarketDataGraphView graph = (MarketDataGraphView) pageView.findViewById(R.id
                    .prices_graph);
            graph.setDrawHasNoDataMsg(true);
            final PricesView list = (PricesView) pageView.findViewById(R.id.prices_list);
            // Any change in a page's notifications closes the open menu.
            list.setNotificationCallback(new PricesView.NotificationCallback() {
                @Override
                public void onNotificationsChanged() {
                    if (!menuAnimating && menuOpen) {
                        toggleMenu();
                    }
                }
            });
            list.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (!menuAnimating && menuOpen) {
                        toggleMenu();
                    }
                    // Returning false lets the list handle the touch normally after the menu is
                    // closed.
                    return false;
                }

            });
            list.setProgressView(pageView.findViewById(android.R.id.empty));
            // Every page reports to the activity, which then looks at the current page.
            list.setOnDataRequestFinished(HistoryPricesActivity.this);
            if (fixedDate == null) {
                final Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(startMillis);
                // Position pageCount - 3 is today, so the offset gives the page's day. With
                // pageCount 33, position 28 shows two days back and position 32 two days ahead.
                cal.add(Calendar.DAY_OF_YEAR, position - (pageCount - 3));
                // Posted so that loading runs after this method has added the page to the
                // container.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        list.load(AppPreferences.getMarket(context), cal.getTimeInMillis(), header,
                                watermark, graph);
                    }
                });
            } else {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        list.load(AppPreferences.getMarket(context), fixedDate.getTimeInMillis(),
                                header, watermark, graph);
                    }
                });
            }
            container.addView(pageView, 0);
            // Registered so the activity can find this page's PricesView through getPricesView.
            viewsByPosition.put(position, new WeakReference<>(list));
            ((AppBarLayout) pageView.findViewById(R.id.prices_bar)).addOnOffsetChangedListener(new AppBarLayout
                    .OnOffsetChangedListener() {

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                    // Keeps the graph as tall as the visible part of the app bar. With a 600 px
                    // bar and an offset of -200 px, the graph is set to 400 px.
                    if (appBarLayout.getHeight() + offset != graph.getHeight()) {
                        ViewGroup.LayoutParams p = graph.getLayoutParams();
                        p.height = appBarLayout.getHeight() + offset;
                        graph.setLayoutParams(p);
                    }
                }

            });
            return pageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            ((PricesView) view.findViewById(R.id.prices_list)).cancelLoading();
            container.removeView(view);
            // Removes the entry so getPricesView returns null for pages no longer shown.
            viewsByPosition.remove(position);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public float getPageWidth(int position) {
            // In landscape browsing mode each page takes half the width, so two days show side by
            // side.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
                    fixedDate != null) {
                return 1f;
            } else {
                return 0.5f;
            }
        }

        @Nullable
        PricesView getPricesView(int position) {
            // Null when the page was never instantiated, was destroyed, or its view has been
            // collected.
            return viewsByPosition.get(position) != null ? viewsByPosition.get(position).get() :
                    null;
        }

    }

    /**
     * Downloads one day's prices behind a progress dialog and then refreshes the given PricesView,
     * or shows a Snackbar when every attempt fails.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final PricesView pricesView;
        private long day;
        private boolean manualUpdate;
        private final ProgressDialog progressDialog;

        DownloadTask(@NonNull Context context, PricesView view) {
            this.context = context;
            this.pricesView = view;
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.download_dialog_title);
            progressDialog.setMessage(context.getString(R.string.download_dialog_message, "PVPC"));
            progressDialog.setCancelable(false);
            // Cancelling the dialog cancels the task while it is still running; the second
            // setCancelable call below leaves the dialog cancellable.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (getStatus().equals(Status.RUNNING)) {
                        cancel(true);
                    }
                }

            });
            progressDialog.setCancelable(true);
        }

        @Override
        protected void onPreExecute() {
            // Read on the main thread before the background work starts. A view that already has
            // the full day counts as a manual update, which is limited to once a minute.
            manualUpdate = pricesView.isFullDay();
            day = pricesView.getDay();
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return downloadPrices(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadFinished(result);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            // Both cancel hooks only dismiss the dialog, so a cancelled download neither shows the
            // failure message nor refreshes the view.
            dismissProgress(aBoolean);
        }

        @Override
        protected void onCancelled() {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }

        @NonNull
        protected Boolean downloadPrices(Void... params) {
            // Stays false when no network is available, which later shows the failure Snackbar.
            Boolean result = Boolean.FALSE;
            if (!AppUtils.isNetworkAvailable(context)) {
                Log.d("HistoryPricesActivity", "No network connection available. Shouldn't " +
                        "download data");
            } else {
                long lastDownloadMillis = AppPreferences.getLastManualMarketDataDownload(context);
                long now = System.currentTimeMillis();
                // Automatic downloads always run, while manual ones need 60000 ms (one minute)
                // since the last manual price download.
                if (!manualUpdate || now - lastDownloadMillis >= 60000) {
                    // The attempt is timestamped before downloading, so a failed try still counts
                    // against the one-minute limit.
                    AppPreferences.setLastManualMarketDataDownload(context, System.currentTimeMillis());
                    Calendar date = AppUtils.getCalendar();
                    date.setTimeInMillis(day);
                    AppUtils.clearTimeFields(date, Calendar.DAY_OF_YEAR);
                    // The same date is both start and end, so only that day is requested.
                    result = MarketDataUpdateWorker.downloadPvpcData(context, date,
                            date);
                    // If the price download fails, forecast data for the day is tried under its
                    // own one-minute limit.
                    if (!result) {
                        lastDownloadMillis = AppPreferences.getLastManualMarketForecastDataDownload(context);
                        now = System.currentTimeMillis();
                        if (!manualUpdate || now - lastDownloadMillis >= 60000) {
                            AppPreferences.setLastManualMarketForecastDataDownload(context,
                                    System.currentTimeMillis());
                            result = MarketForecastDataUpdateWorker.downloadForecastData(context,
                                    date, date);
                        } else {
                            Log.d("HistoryPricesActivity", "Manual update not due yet");
                            // Inside the limit the result counts as success, so the view is
                            // refreshed with the data already stored instead of showing the
                            // failure message.
                            result = Boolean.TRUE;
                        }
                    }
                } else {
                    Log.d("HistoryPricesActivity", "Manual update not due yet");
                    result = Boolean.TRUE;
                }
            }
            return result;
        }

        protected void onDownloadFinished(@NonNull Boolean result) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (!result) {
                // Shown on the activity's root view.
                Snackbar.make(rootView, R.string.download_failed_message, Snackbar.LENGTH_LONG).show();
            } else {
                // On success, including a skipped manual update, the same view the task was
                // created with reloads its data.
                pricesView.refresh();
            }
        }

        protected void dismissProgress(@NonNull Boolean result) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }

    }
}
