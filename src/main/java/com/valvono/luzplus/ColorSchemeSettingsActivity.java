/*
 * Lets the user edit three color schemes, one per tab, with red, green and blue seek bars. The
 * overridden setContentView wraps any content layout in a frame holding a toolbar, the tab strip
 * and the bars. Selecting a tab loads that scheme's stored color into the bars and animates the
 * toolbar, tabs and status bar to it; dragging a bar recolors them live through applyColor.
 * Releasing a bar stores the color for the selected scheme and broadcasts a scheme change within
 * the app's package, and selectedTab survives recreation through the saved instance state.
 */
package com.valvono.luzplus;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.valvono.luzplus.ui.ColorSwatchDrawable;

import java.util.ArrayList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class ColorSchemeSettingsActivity extends PreferenceActivity {
    private DiscreteSeekBar blueSeekBar;
    private DiscreteSeekBar greenSeekBar;
    /**
     * Shared by all three bars; each callback reads all three, so it does not matter which bar
     * fired.
     */
    private final DiscreteSeekBar.OnProgressChangeListener progressListener = new DiscreteSeekBar.OnProgressChangeListener() {
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            // Progress set by code, as in refreshFromScheme, reports fromUser false and so does
            // not recolor here.
            if (fromUser) {
                ColorSchemeSettingsActivity.this.applyColor(255, ColorSchemeSettingsActivity.this.redSeekBar.getProgress(), ColorSchemeSettingsActivity.this.greenSeekBar.getProgress(), ColorSchemeSettingsActivity.this.blueSeekBar.getProgress());
            }
        }

        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            // The color is saved only when the user lets go, not on every step of the drag.
            AppPreferences.ColorScheme scheme = AppPreferences.ColorScheme.fromIndex(ColorSchemeSettingsActivity.this.selectedTab);
            AppPreferences.setSchemeColor(ColorSchemeSettingsActivity.this, scheme, Color.argb(255, ColorSchemeSettingsActivity.this.redSeekBar.getProgress(), ColorSchemeSettingsActivity.this.greenSeekBar.getProgress(), ColorSchemeSettingsActivity.this.blueSeekBar.getProgress()));
            Intent intent = new Intent();
            // setPackage limits delivery of the broadcast to this app's own package.
            intent.setPackage(ColorSchemeSettingsActivity.this.getPackageName());
            intent.setAction("com.valvono.luzplus.action.COLOR_SCHEME_CHANGED");
            ColorSchemeSettingsActivity.this.sendBroadcast(intent);
        }
    };
    private DiscreteSeekBar redSeekBar;
    private int selectedTab;
    private ColorSwatchDrawable swatchDrawable;
    private TabLayout tabLayout;
    private List<AppCompatTextView> tabViews;
    private Toolbar toolbar;

    public void setContentView(int layoutResId) {
        // The frame is inflated against a throwaway LinearLayout for its layout params without
        // attaching to it; the requested layout then goes into content_wrapper, and the frame
        // becomes the window content.
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.color_scheme_setting_activity, new LinearLayout(this), false);
        this.toolbar = (Toolbar) contentView.findViewById(R.id.action_bar);
        if (this.toolbar != null) {
            this.toolbar.setTitle(R.string.pref_color_scheme_title);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ColorSchemeSettingsActivity.this.finish();
                }
            });
        }
        this.tabLayout = (TabLayout) contentView.findViewById(R.id.action_bar_tab_host);
        this.tabLayout.addTab(this.tabLayout.newTab().setText(R.string.pref_color_scheme_tab_1));
        this.tabLayout.addTab(this.tabLayout.newTab().setText(R.string.pref_color_scheme_tab_2));
        this.tabLayout.addTab(this.tabLayout.newTab().setText(R.string.pref_color_scheme_tab_3));
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                // The old color is read before selectedTab changes, so the animation starts from
                // the scheme being left.
                int oldColor = ColorSchemeSettingsActivity.this.schemeColorForTab(ColorSchemeSettingsActivity.this.selectedTab);
                ColorSchemeSettingsActivity.this.selectedTab = ColorSchemeSettingsActivity.this.tabIndexOf(tab);
                ColorSchemeSettingsActivity.this.refreshFromScheme();
                ColorSchemeSettingsActivity.this.animateColor(oldColor, ColorSchemeSettingsActivity.this.schemeColorForTab(ColorSchemeSettingsActivity.this.selectedTab));
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }

            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        this.redSeekBar = (DiscreteSeekBar) contentView.findViewById(R.id.color_scheme_1);
        this.redSeekBar.setOnProgressChangeListener(this.progressListener);
        this.greenSeekBar = (DiscreteSeekBar) contentView.findViewById(R.id.color_scheme_2);
        this.greenSeekBar.setOnProgressChangeListener(this.progressListener);
        this.blueSeekBar = (DiscreteSeekBar) contentView.findViewById(R.id.color_scheme_3);
        this.blueSeekBar.setOnProgressChangeListener(this.progressListener);
        ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
        LayoutInflater.from(this).inflate(layoutResId, contentWrapper, true);
        getWindow().setContentView(contentView);
    }

    private void refreshFromScheme() {
        // Makes the tab strip match selectedTab, which can differ after a restore because
        // TabLayout selects its first added tab.
        TabLayout.Tab selectedTab = this.tabLayout.getTabAt(this.selectedTab);
        if (selectedTab != null) {
            selectedTab.select();
        }
        // The bars are set from the stored color; its alpha is not shown on any bar.
        int color = AppPreferences.getSchemeColor(this, AppPreferences.ColorScheme.fromIndex(this.selectedTab));
        this.redSeekBar.setProgress(Color.red(color));
        this.greenSeekBar.setProgress(Color.green(color));
        this.blueSeekBar.setProgress(Color.blue(color));
    }

    protected void onResume() {
        super.onResume();
        // onRestoreInstanceState runs before onResume, so a restored tab is loaded here.
        refreshFromScheme();
        // Colors the chrome directly, because the setProgress calls in refreshFromScheme report
        // fromUser false and do not.
        applySelectedColor();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to the first tab when the key is missing.
        this.selectedTab = savedInstanceState.getInt("selected_tab", 0);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_tab", this.selectedTab);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.empty_preferences_headers, target);
    }

    public void onBackPressed() {
        // Back finishes directly, as do the toolbar navigation and the home item.
        finish();
    }

    private int schemeColorForTab(int tab) {
        return AppPreferences.getSchemeColor(this, AppPreferences.ColorScheme.fromIndex(tab));
    }

    private void applySelectedColor() {
        int color = schemeColorForTab(this.selectedTab);
        applyColor(255, Color.red(color), Color.green(color), Color.blue(color));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyColor(int alpha, int red, int green, int blue) {
        // Perceived brightness with weights 299, 587 and 114, which sum to 1000, so the range is 0
        // to 255000 and the 190000 cutoff is about three quarters of it. Example: yellow (255,
        // 255, 0) scores 225930 and gets black text, while pure red scores 76245 and gets white.
        int perceivedLum = ((red * 299) + (green * 587)) + (blue * 114);
        int color = Color.argb(alpha, red, green, blue);
        int foreColor = ContextCompat.getColor(this, perceivedLum >= 190000 ? android.R.color.black : android.R.color.white);
        if (this.toolbar != null) {
            this.toolbar.setBackgroundColor(color);
            this.toolbar.setTitleTextColor(foreColor);
            // The swatch is created once and placed in the toolbar's home button; later calls only
            // recolor it.
            if (this.swatchDrawable == null) {
                this.swatchDrawable = new ColorSwatchDrawable(getResources(), true);
                this.swatchDrawable.setStrokeWidth(1.0f);
                ImageView homeButton = AppUtils.findHomeButton(this.toolbar);
                if (homeButton != null) {
                    homeButton.setImageDrawable(this.swatchDrawable);
                }
            }
            // The swatch takes the foreground color, not the scheme color, so it contrasts with
            // the toolbar background.
            this.swatchDrawable.setColor(foreColor);
        }
        if (this.tabLayout != null) {
            this.tabLayout.setBackgroundColor(color);
            int i;
            // Tab text views are looked up once and cached; a tab whose view is not found on that
            // first call is never recolored.
            if (this.tabViews == null) {
                this.tabViews = new ArrayList<>();
                int count = this.tabLayout.getTabCount();
                for (i = 0; i < count; i++) {
                    AppCompatTextView tabView = AppUtils.findTabView(this.tabLayout, i);
                    if (tabView != null) {
                        this.tabViews.add(tabView);
                    }
                }
            }
            i = 0;
            int tabViewCount = this.tabViews.size();
            while (i < tabViewCount) {
                this.tabViews.get(i).setTextColor(foreColor);
                i++;
            }
        }
        // Status bar coloring is applied only from Lollipop on; earlier versions keep their status
        // bar color.
        if (AppUtils.isLollipopOrLater()) {
            getWindow().setStatusBarColor(color);
        }
    }

    private int tabIndexOf(TabLayout.Tab tab) {
        int count = this.tabLayout.getTabCount();
        for (int i = 0; i < count; i++) {
            TabLayout.Tab iterTab = this.tabLayout.getTabAt(i);
            if (iterTab != null && iterTab.equals(tab)) {
                return i;
            }
        }
        // A tab that is not in the strip maps to the first scheme.
        return 0;
    }

    private void animateColor(int colorFrom, int colorTo) {
        // ArgbEvaluator blends each channel, alpha included, between the two colors.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                int color = (Integer) animator.getAnimatedValue();
                // Every frame goes through applyColor, so the text color can switch between black
                // and white partway through the animation.
                ColorSchemeSettingsActivity.this.applyColor(255, Color.red(color), Color.green(color), Color.blue(color));
            }
        });
        colorAnimation.setDuration(250);
        colorAnimation.start();
    }
}
