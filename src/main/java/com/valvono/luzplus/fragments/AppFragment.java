/*
 * Supplies shared behavior for the app's fragments: a status bar color that follows a price
 * advisory, and an options menu drawn as floating action buttons instead of a standard overflow
 * list. On attach, a broadcast receiver is registered for clock, time zone, date, locale and two
 * app actions, and each broadcast recomputes the color off the main thread and animates the status
 * bar to it. When the action bar menu is built, the subclass's menu resource is parsed into
 * buttons inside a container the host must set beforehand. The overflow item and the menu key then
 * expand or collapse those buttons, and two flags are shared between the animations and their
 * listener.
 */
package com.valvono.luzplus.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.LuzPlusApplication;
import com.valvono.luzplus.PriceMath;
import com.valvono.luzplus.R;
import com.valvono.luzplus.ui.ActionBarOverflowDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Base class that provides several common behaviors for the app's fragments. */
public abstract class AppFragment extends Fragment implements View.OnClickListener {

    /**
     * Buttons in the order their items appear in the menu resource; cleared and refilled each time
     * the action bar menu is built.
     */
    private final List<FloatingActionButton> optionsMenuButtons = new ArrayList<FloatingActionButton>();

    /**
     * Flips only when an expand or collapse animation ends, so it stays false while the buttons
     * are still rising.
     */
    private boolean optionsMenuOpen;
    /**
     * True while an expand or collapse set runs; both methods return early while it is set, so a
     * second tap during an animation is ignored.
     */
    private boolean animating;
    /**
     * Must be set before onCreateOptionsMenu runs, which empties it without a null check.
     */
    private ViewGroup optionsMenuContainer;
    /**
     * May stay null; then menu items are never hidden for the drawer.
     */
    DrawerLayout drawerLayout;
    ActionBarOverflowDrawable overflowIcon;
    MenuItem overflowItem;
    /**
     * Holds the color the status bar was last animated to, so the next animation starts from it.
     */
    int themeColor;

    public int getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    public void setDrawerLayout(final DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public void setOptionsMenuContainer(final ViewGroup optionsMenuContainer) {
        this.optionsMenuContainer = optionsMenuContainer;
    }

    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        // Starts from the resource color; refreshThemeColor replaces it with the advisory color.
        themeColor = ContextCompat.getColor(activity, R.color.theme_primary);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction("com.valvono.luzplus.action.REFRESH_UI");
        filter.addAction("com.valvono.luzplus.action.COLOR_SCHEME_CHANGED");
        // Registered against the activity here and unregistered in onDetach, so the two calls stay
        // paired across these callbacks.
        getActivity().registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(screenReceiver);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Runs once the activity exists, since configureActionBar reads the activity's support
        // action bar.
        configureActionBar();
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null bundle means a fresh screen rather than a restore, so the screen is reported once
        // and not again when saved state is restored.
        if (savedInstanceState == null) {
            LuzPlusApplication.getAnalytics(getActivity().getBaseContext())
                    .setCurrentScreen(getActivity(), getScreenName(), null);
        }
    }

    public abstract String getScreenName();

    /**
     * While the button menu is open, any key closes it and is consumed; otherwise only the menu
     * key opens it, and other keys return false to the caller.
     */
    public boolean handleMenuKey(final int keyCode, final KeyEvent keyEvent) {
        if (optionsMenuOpen) {
            collapseOptionsMenu();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            expandOptionsMenu();
            return true;
        }

        return false;
    }

    public androidx.appcompat.app.ActionBar getSupportActionBar() {
        return ((AppCompatActivity) this.getActivity()).getSupportActionBar();
    }

    /** Fragments return a menu resource id here to use overflow options, or 0 for none. */
    public abstract int getMenuResId();

    public abstract boolean handleOptionId(int actionBarItemId);

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Emptying the container first keeps child indexes aligned with the buttons added below,
        // since addOptionsMenuButtons picks each new button by its index.
        optionsMenuContainer.removeAllViews();
        optionsMenuButtons.clear();
        // The shared menu holds the overflow item; it is removed again when the subclass has no
        // menu resource or the resource yields no items, including when parsing fails.
        inflater.inflate(R.menu.menu, menu);
        if (getMenuResId() != 0) {
            final List<MenuItemInfo> optionsMenuItems = readOptionsMenuItems();
            if (optionsMenuItems.size() == 0) {
                menu.removeItem(R.id.moreoverflow);
            } else {
                overflowItem = menu.findItem(R.id.moreoverflow);
                overflowIcon = new ActionBarOverflowDrawable(this.getResources());
                overflowIcon.setColor(ContextCompat.getColor(getContext(), R.color.white));
                overflowItem.setIcon(overflowIcon);
                addOptionsMenuButtons(optionsMenuItems);
            }
        }
        else{
            menu.removeItem(R.id.moreoverflow);
        }
        // Runs last so that an open drawer hides every item, overflow included, after the steps
        // above.
        hideMenuItemsIfDrawerOpen(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.moreoverflow:
                // The overflow item toggles between the two animations; a tap during an animation
                // is dropped by their guards.
                if (optionsMenuOpen) {
                    collapseOptionsMenu();
                }
                else {
                    expandOptionsMenu();
                }
                return true;
        }
        return false;
    }

    @Override
    public void onClick(final View view) {
        // Buttons carry the android:id of their menu items, so the subclass receives the same id
        // it declared in its menu resource; the menu starts closing before the option is handled.
        collapseOptionsMenu();
        handleOptionId(view.getId());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Starts closing the menu so it is not left open while the fragment is paused.
        collapseOptionsMenu();
    }

    void configureActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // The activity may have no support action bar; then only the color is refreshed.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_STANDARD);
        }
        refreshThemeColor();
    }

    /** Hides every menu item while the drawer at the start edge is shown. */
    void hideMenuItemsIfDrawerOpen(final Menu menu) {
        if (drawerLayout != null) {
            final boolean isDrawerOpen = drawerLayout.isDrawerOpen(Gravity.START);
            if (isDrawerOpen) {
                for (int i = 0, size = menu.size(); i < size; i++) {
                    menu.getItem(i).setVisible(false);
                }
            }
        }
    }

    /**
     * Every broadcast matched by the filter in onAttach triggers the same refresh, whatever its
     * action.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                refreshThemeColor();
            }
        }
    };

    void refreshThemeColor() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(final Void... params) {
                // The fragment may have detached by the time this runs; white is returned instead
                // of the advisory color then.
                final Context context = getActivity();
                if (context != null) {
                    final List items = PriceMath.getPriceData(context.getContentResolver()).first;
                    return PriceMath.getAdvisoryColor(context, items);
                }
                return Color.WHITE;
            }

            @Override
            protected void onPostExecute(final Integer newThemeColor) {
                // Keeps the previous color as the start of the status bar animation, so moving
                // from the resource color to a new advisory color fades between the two.
                int lastThemeColor = themeColor;
                themeColor = newThemeColor;
                AppUtils.animateStatusBarColor(getActivity(), lastThemeColor, themeColor);
            }
        }.execute();
    }

    /** Hides the soft keyboard of the view that has the focus, if any. */
    void hideKeyboard() {
        final View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            ((android.view.inputmethod.InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Data needed to render a menu item. */
    static class MenuItemInfo {
        int buttonId;
        int titleResId;
        int iconResId;
    }

    /** Parses the items of the menu resource returned by getMenuResId(). */
    @SuppressLint("PrivateResource")
    List<MenuItemInfo> readOptionsMenuItems() {
        final List<MenuItemInfo> list = new ArrayList<MenuItemInfo>();
        // getLayout opens the compiled menu XML as a pull parser, which the loop below walks event
        // by event.
        final XmlResourceParser parser = getResources().getLayout(getMenuResId());
        try {
            AttributeSet attrSet = Xml.asAttributeSet(parser);

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only item start tags are read; menu and group tags are skipped, but items nested
                // inside a group are still reached because every event is visited.
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    // The attribute set follows the parser's current tag, so these values belong
                    // to the item just reached.
                    TypedArray a = getActivity().obtainStyledAttributes(attrSet, R.styleable.MenuItem);
                    try {
                        final MenuItemInfo menuItemInfo = new MenuItemInfo();
                        // A missing attribute gives 0.
                        menuItemInfo.buttonId = a.getResourceId(R.styleable.MenuItem_android_id, 0);
                        menuItemInfo.titleResId = a.getResourceId(R.styleable.MenuItem_android_title, 0);
                        menuItemInfo.iconResId = a.getResourceId(R.styleable.MenuItem_android_icon, 0);
                        list.add(menuItemInfo);
                    }
                    finally {
                        a.recycle();
                    }
                }
            }
        }
        catch (final XmlPullParserException e) {
            // A malformed resource gives an empty list, which makes the caller drop the overflow
            // item.
            return new ArrayList<MenuItemInfo>();
        }
        catch (final IOException e) {
            return new ArrayList<MenuItemInfo>();
        }
        finally {
            // Closed on every path, including the early returns above.
            parser.close();
        }
        return list;
    }

    /** Add Floating Action Buttons (hidden by default) for menuItems. */
    private void addOptionsMenuButtons(final List<MenuItemInfo> items) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        int buttonIndex = 0;
        for (final MenuItemInfo item : items) {
            // With a parent given and attach left true, inflate returns the container rather than
            // the new view, so the button is taken from it at buttonIndex; this index matches only
            // while the container starts empty and each inflate adds a single child.
            FloatingActionButton button = (FloatingActionButton) ((ViewGroup) inflater.inflate(
                    R.layout.options_menu_item, optionsMenuContainer)).getChildAt(buttonIndex);
            // Reusing the menu id lets onClick pass it straight to handleOptionId.
            button.setId(item.buttonId);
            button.setContentDescription(getString(item.titleResId));
            button.setOnClickListener(this);
            button.setImageDrawable(ContextCompat.getDrawable(getActivity(), item.iconResId));
            optionsMenuButtons.add(button);
            buttonIndex += 1;
        }
    }

    public void expandOptionsMenu() {
        // Does nothing while animating, when already open, or when no buttons were built because
        // there is no menu resource or no items.
        if (animating || optionsMenuOpen || optionsMenuButtons.size() == 0) {
            return;
        }
        animating = true;

        final List<Animator> animators = new ArrayList<Animator>();

        // Spin the overflow button:
        final ObjectAnimator overflowSpinner = ObjectAnimator.ofFloat(overflowIcon,
                "rotation",
                0,
                450);
        // The overflow icon turns 450 degrees, one and a quarter turns, and collapse turns it back
        // from 450 to 0.
        animators.add(overflowSpinner);

        // Display and spin each action button:
        final float rise = optionsMenuButtons.get(0).getDrawable().getBounds().height()
                + getResources().getDimension(R.dimen.options_menu_padding);
        // The first button goes to the negated hide position and each later one sits one rise
        // further down; e.g. a hide position of 56 and a rise of 72 (icon 48 plus padding 24)
        // place three buttons at -56, 16 and 88.
        float desiredY = getResources().getDimension(R.dimen.options_menu_hide_position) * -1;

        for (final FloatingActionButton button : optionsMenuButtons) {
            final ObjectAnimator spin = ObjectAnimator.ofFloat(button,
                    "rotation",
                    0,
                    360);
            animators.add(spin);

            final ObjectAnimator rise_anim = ObjectAnimator.ofFloat(button,
                    "translationY",
                    0,
                    desiredY);
            animators.add(rise_anim);

            desiredY += rise;
        }

        final AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateInterpolator());
        // All animations run in parallel over 250 ms; collapse uses 350 ms.
        set.setDuration(250);
        set.addListener(animatorListener);
        set.playTogether(animators);
        set.start();
    }

    public void collapseOptionsMenu() {
        // Only an open, idle menu can be collapsed, so repeated calls from onPause, onClick or
        // touches return at once.
        if (animating || !optionsMenuOpen) {
            return;
        }
        animating = true;

        final List<Animator> animators = new ArrayList<Animator>();

        // Spin the overflow button:
        final ObjectAnimator overflowSpinner = ObjectAnimator.ofFloat(overflowIcon,
                "rotation",
                450,
                0);
        animators.add(overflowSpinner);

        // Hide and return to center each action button:
        for (final FloatingActionButton button : optionsMenuButtons) {
            // Only buttons with a positive translation are spun and dropped back to 0; a button at
            // zero or a negative translation keeps it, though the overflow icon still turns back.
            if (button.getTranslationY() > 0) {
                final ObjectAnimator spin = ObjectAnimator.ofFloat(button,
                        "rotation",
                        360,
                        0);
                animators.add(spin);

                final ObjectAnimator drop = ObjectAnimator.ofFloat(button,
                        "translationY",
                        button.getTranslationY(),
                        0);
                animators.add(drop);
            }
        }

        final AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateInterpolator());
        set.setDuration(350);
        set.addListener(animatorListener);
        set.playTogether(animators);
        set.start();
    }

    /**
     * Shared by both animation sets; toggling on end stays in step because expand starts only from
     * closed and collapse only from open.
     */
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(final Animator animator) {}

        @Override
        public void onAnimationEnd(final Animator animator) {
            // Toggle open/closed:
            optionsMenuOpen = !optionsMenuOpen;
            animating = false;
        }

        @Override
        public void onAnimationCancel(final Animator animator) {
            // A cancelled set clears the busy flag without toggling optionsMenuOpen.
            animating = false;
        }

        @Override
        public void onAnimationRepeat(final Animator animator) {}
    };

    /**
     * Spinner adapter whose views come from the actionbar_spinner layout, each showing one label
     * and reusing convertView when given.
     */
    class ActionBarSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
        private final Context context;
        private final String[] labels;

        ActionBarSpinnerAdapter(final Context context, String[] labels) {
            super(context, android.R.layout.simple_spinner_item, labels);
            this.context = context;
            this.labels = labels;
        }

        /** Inflates the action bar spinner view for the given position. */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflate = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // inflate the layout for the spinner
            if (convertView == null) {
                convertView = inflate.inflate(R.layout.actionbar_spinner, parent, false);
            }

            // Fill in the label_textview
            final TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle_actionbar);
            // position must lie within labels; an empty label leaves the subtitle hidden below.
            subtitle.setText(this.labels[position]);

            // Hide TextView if text is not filled
            subtitle.setVisibility("".equals(subtitle.getText().toString()) ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

}
