/*
 * Hosts the app's main screens. A navigation drawer lists entries from string arrays, and picking
 * one either swaps a fragment into the content frame or starts another activity, and the chosen
 * screen is remembered in preferences. Three parallel resource arrays drive this:
 * drawer_menu_labels for row text, drawer_menu_values for tags used to find rows and fragments,
 * and drawer_menu_fragments for class names loaded by reflection. The current fragment, its theme
 * color and the checked row are shared state, and the fragment and its color survive recreation
 * through the saved instance state. A broadcast, each drawer open or close, and onResume all start
 * a background count of unread news that sets the badge on the news row.
 */
package com.valvono.luzplus;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valvono.luzplus.fragments.AppFragment;
import com.valvono.luzplus.providers.NewsData;
import com.valvono.luzplus.ui.ColorSwatchDrawable;
import com.valvono.luzplus.ui.IotdView;

import java.util.Arrays;

public class LuzPlusActivity extends AppCompatActivity {

    /**
     * Registered in onStart and unregistered in onStop, so it only hears broadcasts while the
     * activity is started; any download-finished action recounts unread news.
     */
    private final BroadcastReceiver newsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valvono.luzplus.action.NEWS_DOWNLOAD_FINISHED".equals(intent.getAction())) {
                refreshNewsCount();
            }
        }
    };
    /**
     * Message 0, posted on each drawer open or close, refreshes the header image and the counts;
     * any other code returns false so it is not treated as handled.
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshDrawerHeader();
                    return true;
                default:
                    return false;
            }
        }
    };
    private DrawerLayout drawerLayout;
    private DrawerAdapter drawerAdapter;
    private View drawerView;
    private ListView drawerList;
    private IotdView iotdHeader;
    /**
     * Row of the last fragment actually selected through selectItem; the activity branch checks
     * this row again so a clicked activity entry does not stay checked.
     */
    private int currentPosition;
    private ColorSwatchDrawable navigationIcon;
    /**
     * Fragment shown in the content frame. Most callbacks null-check it, but onSaveInstanceState
     * and the activity branch of selectItem read it directly, so those paths expect a fragment to
     * be shown already.
     */
    private AppFragment currentFragment;
    private ViewGroup optionsMenuContainer;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Created in onCreate on the main thread without a looper argument, so it uses that
        // thread's looper and drawer messages run later on the UI thread.
        handler = new Handler(handlerCallback);

        setContentView(R.layout.main_layout);

        ViewGroup contentFrame = ((ViewGroup) findViewById(R.id.content_frame));
        // Touching the content area folds any expanded fragment options menu; returning false
        // leaves the touch to the views underneath.
        contentFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (currentFragment != null) {
                    currentFragment.collapseOptionsMenu();
                }
                return false;
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        optionsMenuContainer = (ViewGroup) findViewById(R.id.options_menu);

        int themeColor = ContextCompat.getColor(this, R.color.theme_primary);
        // After recreation the saved color replaces the default and recolors the action bar before
        // any fragment is restored; on a fresh start the primary theme color is used.
        if(savedInstanceState != null) {
            themeColor = savedInstanceState.getInt("vibrant_color", ContextCompat.getColor(this, R.color.theme_primary));
            AppUtils.setActionBarColor(this, themeColor);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer_layout);
        drawerView = findViewById(R.id.navigation_drawer);
        drawerList = (ListView) findViewById(R.id.navigation_drawer_list);

        drawerAdapter = new DrawerAdapter(this, buildDrawerItems());
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        iotdHeader = (IotdView) findViewById(R.id.navigation_drawer_header);
        iotdHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The slide offset animates the navigation icon between closed (0) and open (1); a NaN or
        // infinite offset is replaced by 0 so the drawable always gets a finite value.
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (currentFragment != null) {
                    currentFragment.collapseOptionsMenu();
                }
                if(Float.isNaN(slideOffset) || Float.isInfinite(slideOffset)) {
                    slideOffset = 0.0f;
                }
                navigationIcon.setOffset(slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (currentFragment != null) {
                    currentFragment.collapseOptionsMenu();
                }
                invalidateOptionsMenu();
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                handler.sendEmptyMessage(0);
            }
        });

        // The index is found in drawer_menu_values but applied to the adapter built from
        // drawer_menu_labels, so both arrays must list the entries in the same order.
        int i = Arrays.asList(getResources().getStringArray(R.array.drawer_menu_values)).indexOf("settings");
        if (i >= 0) {
            DrawerItem item = drawerAdapter.getItem(i);
            if (item != null) {
                item.icon = getResources().getDrawable(R.drawable.ic_action_settings);
            }
        }

        // Stays false without saved state or without a saved fragment, in which case the start
        // screen is chosen below.
        boolean themed = false;
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The theme color, drawer and options menu container are handed to the restored
            // fragment again, because the activity supplies them rather than the saved fragment
            // state.
            currentFragment = (AppFragment) fragmentManager.getFragment(savedInstanceState, "mContent");
            if (currentFragment != null) {
                themed = true;
                currentFragment.setThemeColor(themeColor);
                currentFragment.setDrawerLayout(drawerLayout);
                currentFragment.setOptionsMenuContainer(optionsMenuContainer);

                // An unmatched screen name gives position 0, so the first row is checked.
                int position = findPositionForTag(currentFragment.getScreenName());
                drawerList.setItemChecked(position, true);


                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, currentFragment, currentFragment.getScreenName())
                        .commit();

                // Runs the replace immediately instead of on a later pass, so the fragment is
                // attached by the time onCreate returns.
                fragmentManager.executePendingTransactions();
            }
        }

        if(!themed) {
            int position = findPositionForTag(getStartFragmentTag());
            drawerList.setItemChecked(position, true);
            // Example: an intent with the extra fragment="news" checks and shows the row whose
            // value is "news"; without the extra, the screen last saved in preferences is used.
            selectItem(position);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Done in onPostCreate so the home button view exists; its image becomes a swatch drawable
        // driven by the drawer offset, and tapping it toggles the drawer.
        ImageView view = AppUtils.findHomeButton(this);
        navigationIcon = new ColorSwatchDrawable(getResources(), true);
        navigationIcon.setColor(ContextCompat.getColor(this, R.color.white));
        view.setImageDrawable(navigationIcon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment != null) {
                    currentFragment.collapseOptionsMenu();
                }

                if (drawerLayout.isDrawerOpen(drawerView)) {
                    drawerLayout.closeDrawer(drawerView);
                } else {
                    drawerLayout.openDrawer(drawerView);
                }
            }
        });

        // Starting offset matches the drawer's current state, so an already open drawer shows the
        // open icon without waiting for a slide event.
        navigationIcon.setOffset(drawerLayout.isDrawerOpen(drawerView) ? 1.0f : 0.0f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshNewsCount();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key that onCreate reads back.
        outState.putInt("vibrant_color", currentFragment.getThemeColor());

        // putFragment throws IllegalStateException when the fragment is not held by the manager;
        // the color is already saved, so only the fragment is lost and onCreate then falls back to
        // the start screen.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.putFragment(outState, "mContent", currentFragment);
        } catch (IllegalStateException e) {
            Log.w("LuzPlusActivity", "Can't save state of the current fragment", e);
        }
    }

    /**
     * One item per label with no badge and no icon; icons and counts are filled in later by
     * position.
     */
    private DrawerItem[] buildDrawerItems() {
        String[] strings = getResources().getStringArray(R.array.drawer_menu_labels);
        DrawerItem[] items = new DrawerItem[strings.length];
        for (int i = 0, len = strings.length; i < len; ++i) {
            DrawerItem item = new DrawerItem();
            item.label = strings[i];
            items[i] = item;
        }
        return items;
    }

    /**
     * With the drawer open, any key only closes it and is consumed. Otherwise the fragment tagged
     * with the checked row's value may handle the key first; Back then finishes the activity and
     * any other unhandled key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawer(drawerView);
        } else {
            int selectedIdx = drawerList.getCheckedItemPosition();
            // Fragments are added under their screen name, which findPositionForTag matches
            // against this same array, so the checked row's value is the tag to look up.
            String fragmentTag = getResources().getStringArray(R.array.drawer_menu_values)[selectedIdx];
            FragmentManager fm = getSupportFragmentManager();
            AppFragment f = (AppFragment) fm.findFragmentByTag(fragmentTag);
            if (f != null) {
                if (f.handleMenuKey(keyCode, event)) {
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stored first because getStartFragmentTag and the arguments set in selectItem both read
        // getIntent().
        setIntent(intent);
        int position = findPositionForTag(getStartFragmentTag());
        drawerList.setItemChecked(position, true);
        selectItem(position);
    }

    @Override
    protected void onStart() {
        super.onStart();


        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvono.luzplus.action.NEWS_DOWNLOAD_FINISHED");

        registerReceiver(newsReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();


        unregisterReceiver(newsReceiver);
    }

    // The "fragment" extra of the launching intent wins over the last shown screen
    private String getStartFragmentTag() {
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                String fragment = extras.getString("fragment", null);

                if (fragment != null) {
                    return fragment;
                }
            }
        }

        // Reached when there is no intent, no extras or no "fragment" string in them.
        return AppPreferences.getLastFragment(this);
    }

    private void selectItem(int position) {
        // A null result means the entry's class is not a loadable fragment, which sends the
        // selection down the activity branch below.
        AppFragment fragment = (AppFragment) createFragment(position);
        if (fragment != null) {
            currentPosition = position;

            if(currentFragment != null) {
                // The new fragment inherits the previous theme color so the screen keeps its color
                // across the switch.
                fragment.setThemeColor(currentFragment.getThemeColor());
            }
            currentFragment = fragment;

            drawerLayout.closeDrawer(drawerView);
            drawerList.setItemChecked(position, true);

            String tag = currentFragment.getScreenName();

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment existingFragment = fragmentManager.findFragmentByTag(tag);
            // Selecting the screen that is already visible stops here, after the drawer call,
            // without a transaction, and keeps the shown fragment as the current one.
            if(existingFragment != null && existingFragment.isVisible()) {
                currentFragment = (AppFragment) existingFragment;
                return;
            }

            // The launching intent's extras become the fragment's arguments, so a "fragment" extra
            // and any other extras reach it too.
            currentFragment.setArguments(getIntent().getExtras());
            currentFragment.setDrawerLayout(drawerLayout);
            currentFragment.setOptionsMenuContainer(optionsMenuContainer);
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, currentFragment, tag)
                    .commit();

            fragmentManager.executePendingTransactions();

            // Only a fragment that was actually swapped in is remembered; reselecting the visible
            // screen returned before this.
            AppPreferences.setLastFragment(this, currentFragment.getScreenName());
        } else {
            // Entries that are not fragments name an activity to start instead
            String activityClassName = getResources().getStringArray(R.array.drawer_menu_fragments)[position];

            try {

                // The started activity receives the visible fragment's theme color, or the primary
                // theme color when that fragment is not visible.
                String tag = currentFragment.getScreenName();
                Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(tag);
                int color = ContextCompat.getColor(this, R.color.theme_primary);
                if(existingFragment != null && existingFragment.isVisible()) {
                    color = ((AppFragment) existingFragment).getThemeColor();
                }

                Class<?> clazz = Class.forName(activityClassName);
                Intent intent = new Intent(this, clazz);
                intent.putExtra("vibrant_color", color);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                // On an unknown class name nothing is started, and the checked row is still
                // restored below.
                Log.e("LuzPlusActivity", "Class not found: " + activityClassName);
            }

            drawerList.setItemChecked(currentPosition, true);
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Instantiates the class named at this position through its no-argument constructor; any
     * reflection failure or a class that is not a Fragment yields null.
     */
    private Fragment createFragment(int position) {
        try {
            String fragmentClassName = getResources().getStringArray(R.array.drawer_menu_fragments)[position];
            Class<?> fragmentClazz = Class.forName(fragmentClassName);
            return (Fragment) fragmentClazz.newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Linear search over drawer_menu_values that returns the first match; a null or unmatched tag
     * gives 0. Example: with values "news", "market", "settings", the tag "settings" gives 2.
     */
    private int findPositionForTag(String tag) {
        int res = 0;
        if (tag != null) {
            String[] tags = getResources().getStringArray(R.array.drawer_menu_values);
            int idx = 0;
            for (String t : tags) {
                if (t.equals(tag)) {
                    res = idx;
                    break;
                }
                ++idx;
            }
        }

        return res;
    }

    /**
     * Reloads the drawer header image, then recounts unread news for the badge.
     */
    private void refreshDrawerHeader() {
        iotdHeader.refresh();

        refreshNewsCount();
    }

    private void refreshNewsCount() {
        // Each call starts a new task; counting runs off the UI thread and the adapter is updated
        // in onPostExecute back on it.
        new NewsCountTask().execute();
    }

    /**
     * Mutable row model; getView reads these fields on every bind, so changes appear after
     * notifyDataSetChanged.
     */
    private static class DrawerItem {
        String label;
        int notificationCount;
        Drawable icon;
    }

    private class DrawerAdapter extends ArrayAdapter<DrawerItem> {
        DrawerAdapter(Context context, DrawerItem[] items) {
            super(context, R.layout.drawer_item_layout, R.id.label, items);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is given; the holder stored in the tag
            // caches the child lookups for later binds.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_item_layout, null);

                DrawerItemViewHolder viewHolder = new DrawerItemViewHolder();
                viewHolder.label = (TextView) convertView.findViewById(R.id.label);
                AppUtils.setRegularFont(viewHolder.label);
                viewHolder.notificationsBadge = (TextView) convertView.findViewById(R.id.notifications);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(viewHolder);
            }

            if(currentFragment != null) {
                // Each bind tints the row background with the current theme color; SRC_ATOP keeps
                // the background's own transparency while replacing its color.
                convertView.getBackground().setColorFilter(currentFragment.getThemeColor(), PorterDuff.Mode.SRC_ATOP);
            }

            DrawerItem item = getItem(position);
            DrawerItemViewHolder viewHolder = (DrawerItemViewHolder) convertView.getTag();

            if (item != null) {
                viewHolder.label.setText(item.label);
                // A count of 0 or less hides the badge; a count of 3 shows "3".
                if (item.notificationCount > 0) {
                    viewHolder.notificationsBadge.setText(String.valueOf(item.notificationCount));
                    viewHolder.notificationsBadge.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.notificationsBadge.setVisibility(View.GONE);
                }

                if (item.icon != null) {
                    viewHolder.icon.setImageDrawable(item.icon);
                    viewHolder.icon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.icon.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        private class DrawerItemViewHolder {
            private TextView label;
            private TextView notificationsBadge;
            private ImageView icon;
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Counts unread news in the background and writes the result into the drawer rows on the UI
     * thread.
     */
    private class NewsCountTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return queryUnreadCount(params);
        }

        @Override
        protected void onPostExecute(Integer unreadCount) {
            updateDrawerCounts(unreadCount);
        }

        protected Integer queryUnreadCount(Void... voids) {
            return NewsData.countUnread(LuzPlusActivity.this);
        }

        protected void updateDrawerCounts(Integer unreadCount) {
            Resources res = getResources();
            String[] tags = res.getStringArray(R.array.drawer_menu_values);
            // Only the row whose value is "news" carries the count; if no such value exists, the
            // count is dropped.
            int i = Arrays.asList(tags).indexOf("news");
            if (i >= 0) {
                DrawerItem item = drawerAdapter.getItem(i);
                if (item != null) {
                    item.notificationCount = unreadCount;
                }
            }

            // Sets the settings icon again by the same lookup onCreate uses.
            int settingsIndex = Arrays.asList(tags).indexOf("settings");
            if (settingsIndex >= 0) {
                DrawerItem item = drawerAdapter.getItem(settingsIndex);
                if (item != null) {
                    item.icon = res.getDrawable(R.drawable.ic_action_settings);
                }
            }

            // Redraws the rows so the new count and icon are shown.
            drawerAdapter.notifyDataSetChanged();
        }
    }
}
