package com.valvono.luzplus.fragments;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentActivity;

import com.dd.CircularProgressButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.LuzPlusApplication;
import com.valvono.luzplus.PriceMath;
import com.valvono.luzplus.R;
import com.valvono.luzplus.SignedDownloader;
import com.valvono.luzplus.ui.InlineSettingsWizard;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click handler for every button and field wired in onCreateView and as the listener
 * for the period settings wizard, whose value callbacks are the filterValue, transformSavedValue,
 * shouldSave and getDefaultValue overrides below.
 */
public class InvoiceFragment extends AppFragment implements View.OnClickListener, InlineSettingsWizard.WizardListener {

    private Context context;
    private View rootView;
    private TextView fromDateText;
    private TextView toDateText;
    private EditText rentalField;
    private EditText othersField;
    private EditText potencyField;
    private TextView amountText;

    private ViewGroup resultLayout;
    private ViewGroup resultGroup;
    private TextView teuAmount;

    private TextView periodResult;
    private TextView contractResult;
    private TextView potencyResult;

    private TextView tariffResult;
    private TextView breakdownConcept;
    private TextView breakdownAmount;
    private TextView tpuAmount;
    private TextView socialBonusAmount;

    private TextView electricTaxAmount;
    private TextView rentalMeterAmount;
    private TextView regularizationAmount;
    private TextView taxesResult;
    private TextView taxesAmount;
    private Spinner taxesSpinner;
    private CheckBox socialBonusCheck;
    private InlineSettingsWizard periodSettings;
    /**
     * Start and end of the billing period in epoch millis; set by resetPeriod and the two date
     * listeners, and read when bounding the date pickers, naming the printed document and counting
     * the estimate note's days.
     */
    private long startMillis;
    private long endMillis;
    /**
     * Market index 0, 1 or 2; it is also the index of the last visible consumption period in
     * selectTariff.
     */
    private int tariff;
    /**
     * True while the result panel is on screen; the back key and the done button both check it
     * before acting.
     */
    private boolean resultVisible;
    /**
     * Day count last shown under the dates and reused in the result's period text; countPeriodDays
     * re-parses the date texts instead of reading this.
     */
    private int periodDays;
    private View tariffGroup;
    private TextView tariffDescription;
    private ImageView tariffIcon;
    private CircularProgressButton progressButton;
    private TextView invoiceTitle;
    private ImageView periodSettingsButton;
    private EditText[] consumptionFields;
    private View[] periodViews;
    private View[] periodHoursViews;
    private FloatingActionButton printButton;
    /**
     * Page the wizard buttons were last laid out for, or -1 right after resetForm;
     * updateWizardButtons compares it with the new page to decide whether the done button
     * animates.
     */
    private int currentWizardPage = -1;
    /**
     * Created in onCreateView on the main thread, so runnables posted from the background task,
     * such as the error Snackbar in fetchInvoice, run back on that thread.
     */
    private Handler handler;
    private ViewFlipper wizardFlipper;
    private FloatingActionButton nextButton;
    private FloatingActionButton doneButton;
    private FloatingActionButton prevButton;
    private TextView noteText;
    private View closeButton;
    /**
     * wizards and wizardButtons are parallel arrays, each holding only the period settings entry;
     * saved-state keys are numbered by position in wizards.
     */
    private InlineSettingsWizard[] wizards;
    private View[] wizardButtons;
    /**
     * Set while a saved state is being put back; the market navigation callback skips its form
     * reset while it is true, and it is cleared after 500 ms, in onPause and at onActivityCreated.
     */
    private boolean restoringState;

    @Override
    public int getMenuResId() {
        return R.menu.invoice_menu;
    }

    /**
     * Only the new-invoice item is handled: it clears all inputs and results and hides the result
     * panel with its animation; any other id returns false.
     */
    @Override
    public boolean handleOptionId(int id) {
        switch (id) {
            case R.id.menu_invoice_new:
                resetForm();
                hideResult(true);
                return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each activity creation starts with the flag cleared; onViewStateRestored, which runs
        // afterwards, sets it again when there is saved state.
        restoringState = false;
        super.onActivityCreated(savedInstanceState);
        // In portrait the window pans to keep the focused field above the keyboard; in landscape
        // the window is left as it is when the keyboard opens.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            this.getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything needed to redraw the form and the result is stored as plain strings or ints,
        // including the already formatted result texts, so a restore rebuilds the screen without
        // calling the service again. The keys must match the ones read in onViewStateRestored.
        super.onSaveInstanceState(outState);

        outState.putInt("tariff", AppPreferences.getMarket(context));
        int wi = 0;
        for (InlineSettingsWizard wizard : wizards) {
            // Each wizard's state is stored under its index, e.g. "wizards.0" for periodSettings.
            outState.putParcelable("wizards." + wi, wizard.onSaveInstanceState());
            wi++;
        }
        // The keyboard is hidden, and the focused view's id and caret position are kept so the
        // same field can regain focus after recreation; nothing is stored when no view has focus.
        View focus = getActivity().getCurrentFocus();
        hideKeyboard(focus);
        int cursorLoc = 0;
        if (focus != null) {
            int id = focus.getId();
            if (focus instanceof EditText) {
                cursorLoc = ((EditText) focus).getSelectionStart();
            }
            outState.putInt("focusID", id);
            outState.putInt("cursorLoc", cursorLoc);
        }
        int i = 0;
        for (EditText consumptionField : consumptionFields) {
            outState.putString("p" + i, consumptionField.getText().toString());
            i++;
        }

        outState.putString("rentalAmount", rentalField.getText().toString());
        outState.putString("othersAmount", othersField.getText().toString());
        // The visibility int (VISIBLE, INVISIBLE or GONE) is stored raw and turned back into a
        // view state by setVisibilityFromCode.
        outState.putInt("visibleResult", resultGroup.getVisibility());
        outState.putString("invoice_title", invoiceTitle.getText().toString());
        outState.putInt("invoice_title_color", invoiceTitle.getCurrentTextColor());
        outState.putString("note", noteText.getText().toString());
        outState.putInt("visible_note", noteText.getVisibility());

        outState.putString("contract", contractResult.getText().toString());
        outState.putString("potency", potencyField.getText().toString());
        outState.putString("periodResult", periodResult.getText().toString());
        outState.putString("tpu", tpuAmount.getText().toString());
        outState.putString("teu", teuAmount.getText().toString());
        outState.putString("BreakdownConcept", breakdownConcept.getText().toString());
        outState.putString("BreakdownAmount", breakdownAmount.getText().toString());
        outState.putString("socialbonus", socialBonusAmount.getText().toString());
        outState.putString("othercharges", regularizationAmount.getText().toString());
        outState.putString("rental", rentalMeterAmount.getText().toString());
        outState.putString("electrictax", electricTaxAmount.getText().toString());
        outState.putString("tax_text", taxesResult.getText().toString());
        outState.putString("tax", taxesAmount.getText().toString());
        outState.putString("amount", amountText.getText().toString());

        // The wizard page index lets the restore show the same ViewFlipper child and rebuild its
        // buttons for it.
        outState.putInt("wizard_page", wizardFlipper.getDisplayedChild());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs only for a real restore; a fresh start keeps the defaults written by onCreateView.
        if (savedInstanceState != null) {
            restoringState = true;
            // The form is reset and the tariff reapplied first, so the saved texts written
            // afterwards replace the defaults those calls fill in.
            resetForm();
            selectTariff(tariff);
            int wi = 0;
            for (InlineSettingsWizard wizard : wizards) {
                wizard.onRestoreInstanceState(savedInstanceState.getParcelable("wizards." + wi));
                // Only the period settings button tracks its wizard's open state, so it is shown
                // as selected when that wizard was open.
                if (wizard.isShowing()) {
                    if (wizard.equals(periodSettings)) {
                        periodSettingsButton.setSelected(wizard.isShowing());
                    }
                }
                wi++;
            }
            int i = 0;
            for (EditText consumptionField : consumptionFields) {
                consumptionField.setText(savedInstanceState.getString("p" + i));
                i++;
            }
            rentalField.setText(savedInstanceState.getString("rentalAmount"));
            othersField.setText(savedInstanceState.getString("othersAmount"));

            // A missing id reads as View.NO_ID, for which findViewById returns null and no focus
            // is requested.
            int focusId = savedInstanceState.getInt("focusID", View.NO_ID);
            View focusView = rootView.findViewById(focusId);
            if (focusView != null) {
                focusView.requestFocus();

                if (focusView instanceof EditText) {
                    int cursorLoc = savedInstanceState.getInt("cursorLoc", 0);
                    // The caret is clamped to the restored text length, e.g. a saved position 8 in
                    // a 5-character field becomes 5, because setSelection past the end throws.
                    cursorLoc = Math.min(cursorLoc, ((EditText) focusView).getText().toString().length());
                    ((EditText) focusView).setSelection(cursorLoc);
                }
            }
            invoiceTitle.setText(savedInstanceState.getString("invoice_title"));
            invoiceTitle.setTextColor(savedInstanceState.getInt("invoice_title_color"));
            noteText.setText(savedInstanceState.getString("note"));
            setVisibilityFromCode(noteText, savedInstanceState.getInt("visible_note"));

            contractResult.setText(savedInstanceState.getString("contract"));
            // The tariff code label is derived from the tariff field rather than read from the
            // Bundle.
            tariffResult.setText(getTariffCodeRes(tariff));
            potencyResult.setText(savedInstanceState.getString("potency"));

            tpuAmount.setText(savedInstanceState.getString("tpu"));
            teuAmount.setText(savedInstanceState.getString("teu"));
            breakdownConcept.setText(savedInstanceState.getString("BreakdownConcept"));
            breakdownAmount.setText(savedInstanceState.getString("BreakdownAmount"));
            socialBonusAmount.setText(savedInstanceState.getString("socialbonus"));
            regularizationAmount.setText(savedInstanceState.getString("othercharges"));
            rentalMeterAmount.setText(savedInstanceState.getString("rental"));
            electricTaxAmount.setText(savedInstanceState.getString("electrictax"));
            taxesResult.setText(savedInstanceState.getString("tax_text"));
            taxesAmount.setText(savedInstanceState.getString("tax"));

            // Rebuilds which optional result rows are visible from the saved texts, since the
            // float values that first decided it are no longer available.
            this.updateExtrasFromStrings(savedInstanceState.getString("socialbonus"), savedInstanceState.getString("othercharges"), savedInstanceState.getString("rental"));

            amountText.setText(savedInstanceState.getString("amount"));

            // The print button follows the restored result visibility and stays hidden where the
            // system cannot print.
            setVisibilityFromCode(resultGroup, savedInstanceState.getInt("visibleResult"));
            if (resultGroup.getVisibility() == View.VISIBLE) {
                if (androidx.print.PrintHelper.systemSupportsPrint()) {
                    printButton.show();
                } else {
                    printButton.hide();
                }
                resultVisible = true;
            } else {
                printButton.hide();
                resultVisible = false;
            }

            periodResult.setText(savedInstanceState.getString("periodResult"));
            // The flag stays set for 500 ms so navigation callbacks that arrive during the restore
            // still see it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoringState = false;
                }
            }, 500);

            // The restored page is laid out with its buttons set without animation.
            final int wizard_page = savedInstanceState.getInt("wizard_page",0);
            wizardFlipper.setDisplayedChild(wizard_page);
            updateWizardButtons(wizard_page,false);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Clears the restore flag in case the 500 ms timer has not run yet.
        restoringState = false;
    }

    @Override
    public void onResume() {
        // The period is recomputed from the stored billing day on every resume, before super, so
        // dates picked before a pause are replaced by the ones derived from preferences.
        resetPeriod();
        super.onResume();
    }

    /**
     * Reads the period back from the two date texts rather than from startMillis and endMillis; if
     * either text does not parse with the app's date format the result is 0, which calculate and
     * formatAmount treat as no period.
     */
    private long countPeriodDays() {
        long days = 0;

        try {
            DateFormat df = AppUtils.getDateFormat(context);
            Date startDate = df.parse(fromDateText.getText().toString());
            Date endDate = df.parse(toDateText.getText().toString());
            days = daysBetween(startDate, endDate);
        } catch (ParseException ignored) {
        }
        return days;
    }

    /**
     * Whole days between two dates after the daylight saving correction. Example: start at local
     * midnight in winter and end at local midnight N days later in summer; the raw gap is N days
     * minus one hour, the start adds one hour and the end adds nothing, so the division gives
     * exactly N. When neither date is in daylight time, the +1 h and -1 h cancel. The quotient is
     * truncated toward zero before the int cast.
     */
    private static int daysBetween(Date startDate, Date endDate) {
        // Shifts both dates by the daylight saving hour before counting whole days
        TimeZone timeZone = TimeZone.getDefault();
        int startOffset = timeZone.inDaylightTime(startDate) ? 0 : 3600000;
        int endOffset = !timeZone.inDaylightTime(endDate) ? -3600000 : 0;
        long startTime = startDate.getTime();
        return (int) ((endDate.getTime() - startTime + startOffset + endOffset) / 86400000L);
    }

    @Override
    public boolean handleMenuKey(int keyCode, KeyEvent event) {
        // Keys the superclass handles are consumed first. Back then closes an open result, or else
        // steps the wizard back a page through the same onClick path as the prev button; only when
        // neither applies does it return false.
        if (super.handleMenuKey(keyCode, event)) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (resultVisible) {
                    hideResult(true);
                    return true;
                } else if (prevButton.getVisibility() == View.VISIBLE) {
                    onClick(prevButton);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    protected void configureActionBar() {
        // Replaces the title with a market spinner in list navigation mode; the selected item
        // index is the market and tariff value used across the fragment.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayShowTitleEnabled(false);
        String[] marketNames = getResources().getStringArray(R.array.market_navigation_labels);
        ActionBarSpinnerAdapter adapter = new ActionBarSpinnerAdapter(getActivity(), marketNames);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // The field is seeded from the preference before the listener is set, so the item selected
        // below matches the stored market.
        tariff = AppPreferences.getMarket(getActivity());
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int i, long l) {
                // Selecting a market stores it and broadcasts a MARKET_CHANGED action limited to
                // this package; unless a restore is running it also closes the drawer and the
                // period wizard and rebuilds the form for the new tariff.
                collapseOptionsMenu();
                Context context = getActivity();
                AppPreferences.setMarket(context, i);

                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction("com.valvono.luzplus.action.MARKET_CHANGED");
                context.sendBroadcast(intent);

                if (!restoringState) {
                    drawerLayout.closeDrawer(GravityCompat.START);

                    periodSettings.hide();
                    periodSettingsButton.setSelected(false);
                    periodSettingsButton.bringToFront();
                    // Order matters: resetForm computes the period with the old tariff,
                    // selectTariff then switches the field, and resetPeriod runs again so the
                    // dates use the new tariff's billing day and periodicity.
                    resetForm();
                    selectTariff(i);
                    resetPeriod();
                    restoringState = false;
                    refreshThemeColor();
                }
                return true;
            }
        });

        actionBar.setSelectedNavigationItem(tariff);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, looks up every view, gives static labels the regular font and a
        // focus listener that collapses the options menu, and wires clicks to onClick. The three
        // consumption rows share one item layout, so createConsumptionField searches inside each
        // row's own view.
        context = getActivity();
        rootView = inflater.inflate(
                R.layout.invoice_fragment_layout, container, false);

        // Any touch on the root collapses the options menu; returning false lets the touch reach
        // child views as usual.
        rootView.findViewById(R.id.root_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override

            public boolean onTouch(View v, MotionEvent event) {
                collapseOptionsMenu();
                return false;
            }
        });
        tariffGroup = rootView.findViewById(R.id.group_tariff);
        TextView textPeriod = (TextView) rootView.findViewById(R.id.text_period);
        textPeriod.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(textPeriod);
        TextView textConsumption = (TextView) rootView.findViewById(R.id.text_consumption);
        textConsumption.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(textConsumption);
        TextView textFrom = (TextView) rootView.findViewById(R.id.text_from);
        textFrom.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(textFrom);
        TextView textTo = (TextView) rootView.findViewById(R.id.text_to);
        textTo.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(textTo);
        tariffDescription = (TextView) rootView.findViewById(R.id.text_description_tariff);
        tariffDescription.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(tariffDescription);
        tariffIcon = (ImageView) rootView.findViewById(R.id.tariff_icon);
        tariffIcon.setOnFocusChangeListener(focusListener);
        TextView title_supply = (TextView) rootView.findViewById(R.id.title_supply_data);
        title_supply.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(title_supply);
        TextView title_others = (TextView) rootView.findViewById(R.id.title_others_charges);
        title_others.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(title_others);
        TextView potTxt = (TextView) rootView.findViewById(R.id.potency_text);
        potTxt.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(potTxt);
        TextView KwTxt = (TextView) rootView.findViewById(R.id.text_kw);
        KwTxt.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(KwTxt);
        TextView taxesTxt = (TextView) rootView.findViewById(R.id.taxes_text);
        taxesTxt.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(taxesTxt);
        socialBonusCheck = (CheckBox) rootView.findViewById(R.id.check_social_bonus);
        socialBonusCheck.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(socialBonusCheck);
        TextView rentalMeterTxt = (TextView) rootView.findViewById(R.id.rental_meter_text);
        rentalMeterTxt.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(rentalMeterTxt);
        TextView textEu = (TextView) rootView.findViewById(R.id.text_euro);
        textEu.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(textEu);
        TextView othersChargesTxt = (TextView) rootView.findViewById(R.id.others_charges_text);
        othersChargesTxt.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(othersChargesTxt);
        noteText = (TextView) rootView.findViewById(R.id.invoice_note);
        noteText.setOnFocusChangeListener(focusListener);
        AppUtils.setRegularFont(noteText);

        wizardFlipper = (ViewFlipper) rootView.findViewById(R.id.invoice_wizard);
        prevButton = (FloatingActionButton) rootView.findViewById(R.id.invoice_wizard_prev);
        nextButton = (FloatingActionButton) rootView.findViewById(R.id.invoice_wizard_next);
        doneButton = (FloatingActionButton) rootView.findViewById(R.id.invoice_wizard_done);
        progressButton = (CircularProgressButton) rootView.findViewById(R.id.invoice_wizard_progressbar);

        // Index i of periodViews, periodHoursViews and consumptionFields refers to consumption
        // period i+1.
        periodViews = new View[3];
        periodHoursViews = new View[3];
        consumptionFields = new EditText[3];
        periodViews[0] = rootView.findViewById(R.id.period_1);
        periodViews[0].setOnFocusChangeListener(focusListener);
        periodViews[1] = rootView.findViewById(R.id.period_2);
        periodViews[1].setOnFocusChangeListener(focusListener);
        periodViews[2] = rootView.findViewById(R.id.period_3);
        periodViews[2].setOnFocusChangeListener(focusListener);
        consumptionFields[0] = createConsumptionField(context, 0,
                periodViews[0],
                getString(R.string.invoice_consumption_period1),
                getString(R.string.invoice_consumption_period1_text));
        consumptionFields[0].setOnFocusChangeListener(focusListener);
        consumptionFields[1] = createConsumptionField(context, 1,
                periodViews[1],
                getString(R.string.invoice_consumption_period2),
                getString(R.string.invoice_consumption_period2_text));
        consumptionFields[1].setOnFocusChangeListener(focusListener);
        consumptionFields[2] = createConsumptionField(context, 2,
                periodViews[2],
                getString(R.string.invoice_consumption_period3),
                getString(R.string.invoice_consumption_period3_text));
        consumptionFields[2].setOnFocusChangeListener(focusListener);
        rootView.findViewById(R.id.supply_item_indicator).setOnFocusChangeListener(focusListener);
        rootView.findViewById(R.id.period_item_indicator).setOnFocusChangeListener(focusListener);
        rootView.findViewById(R.id.consumption_item_indicator).setOnFocusChangeListener(focusListener);
        rootView.findViewById(R.id.others_charges_indicator).setOnFocusChangeListener(focusListener);
        rootView.findViewById(R.id.invoice_item_indicator).setOnFocusChangeListener(focusListener);

        resultGroup = (ViewGroup) rootView.findViewById(R.id.group_result);
        resultGroup.setOnFocusChangeListener(focusListener);
        resultLayout = (ViewGroup) rootView.findViewById(R.id.group_result_layout);
        resultLayout.setOnFocusChangeListener(focusListener);
        potencyField = (EditText) rootView.findViewById(R.id.potency_value);
        potencyField.setOnFocusChangeListener(focusListener);
        taxesSpinner = (Spinner) rootView.findViewById(R.id.taxes_value);
        taxesSpinner.setOnFocusChangeListener(focusListener);
        rentalField = (EditText) rootView.findViewById(R.id.rental_meter_value);
        rentalField.setOnFocusChangeListener(focusListener);
        othersField = (EditText) rootView.findViewById(R.id.others_charges_value);
        othersField.setOnFocusChangeListener(focusListener);

        fromDateText = (TextView) rootView.findViewById(R.id.date_from);
        fromDateText.setOnFocusChangeListener(focusListener);
        toDateText = (TextView) rootView.findViewById(R.id.date_to);
        toDateText.setOnFocusChangeListener(focusListener);
        amountText = (TextView) rootView.findViewById(R.id.invoice_amount);
        amountText.setOnFocusChangeListener(focusListener);
        invoiceTitle = (TextView) rootView.findViewById(R.id.text_invoice);
        invoiceTitle.setOnFocusChangeListener(focusListener);
        teuAmount = (TextView) rootView.findViewById(R.id.invoice_teu_amount);
        teuAmount.setOnFocusChangeListener(focusListener);
        periodResult = (TextView) rootView.findViewById(R.id.invoice_period_result);
        periodResult.setOnFocusChangeListener(focusListener);
        contractResult = (TextView) rootView.findViewById(R.id.invoice_contract_type_result);
        contractResult.setOnFocusChangeListener(focusListener);
        potencyResult = (TextView) rootView.findViewById(R.id.invoice_potency_result);
        potencyResult.setOnFocusChangeListener(focusListener);
        tariffResult = (TextView) rootView.findViewById(R.id.invoice_tariff_result);
        tariffResult.setOnFocusChangeListener(focusListener);
        breakdownConcept = (TextView) rootView.findViewById(R.id.text_breakdown_concept);
        breakdownConcept.setOnFocusChangeListener(focusListener);
        breakdownAmount = (TextView) rootView.findViewById(R.id.text_breakdown_amount);
        breakdownAmount.setOnFocusChangeListener(focusListener);
        tpuAmount = (TextView) rootView.findViewById(R.id.invoice_tpu_amount);
        tpuAmount.setOnFocusChangeListener(focusListener);
        socialBonusAmount = (TextView) rootView.findViewById(R.id.invoice_socialbonus_amount);
        socialBonusAmount.setOnFocusChangeListener(focusListener);
        electricTaxAmount = (TextView) rootView.findViewById(R.id.invoice_electrictax_amount);
        electricTaxAmount.setOnFocusChangeListener(focusListener);
        rentalMeterAmount = (TextView) rootView.findViewById(R.id.invoice_rentalmeter_amount);
        rentalMeterAmount.setOnFocusChangeListener(focusListener);
        regularizationAmount = (TextView) rootView.findViewById(R.id.invoice_regularizate_amount);
        regularizationAmount.setOnFocusChangeListener(focusListener);
        taxesResult = (TextView) rootView.findViewById(R.id.invoice_taxes_result);
        taxesResult.setOnFocusChangeListener(focusListener);
        taxesAmount = (TextView) rootView.findViewById(R.id.invoice_taxes_amount);
        taxesAmount.setOnFocusChangeListener(focusListener);

        closeButton = rootView.findViewById(R.id.close_invoice_button);
        periodSettings = (InlineSettingsWizard) rootView.findViewById(R.id.invoice_period_settings);
        periodSettingsButton = (ImageView) rootView.findViewById(R.id.invoice_period_settings_button);
        printButton = (FloatingActionButton) rootView.findViewById(R.id.print_invoice_button);
        printButton.setImageResource(R.drawable.ic_action_print);

        fromDateText.setOnClickListener(this);
        toDateText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        periodSettings.setOnWizardEventListener(this);
        periodSettingsButton.setOnClickListener(this);
        socialBonusCheck.setOnClickListener(this);
        printButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        for (EditText consumptionField : consumptionFields) {
            consumptionField.setOnClickListener(this);
        }
        potencyField.setOnClickListener(this);
        rentalField.setOnClickListener(this);
        othersField.setOnClickListener(this);
        taxesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                collapseOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                collapseOptionsMenu();
            }
        });

        wizards = new InlineSettingsWizard[]{
                periodSettings
        };

        wizardButtons = new View[]{
                periodSettingsButton
        };

        // Initial values: the period from the billing-day preference, and the potency, social
        // bonus and tax choice stored for the current tariff.
        resetPeriod();
        potencyField.setText(formatValue(R.string.potency_format, AppPreferences.getInvoicePotency(context, tariff)));
        socialBonusCheck.setChecked(AppPreferences.getSocialBonus(context, tariff));
        taxesSpinner.setSelection(AppPreferences.getCurrentInvoiceTaxes(context));

        // From here on, this local focusListener shadows the field. The setOn... calls below
        // replace the listeners set earlier on potency, rental, others and the consumption fields.
        ValueFocusListener focusListener = new ValueFocusListener();
        // Only the potency field stores its text on every edit; the watchers on the consumption
        // fields do nothing for their ids.
        potencyField.addTextChangedListener(new ValueTextWatcher(potencyField.getId()));
        potencyField.setOnFocusChangeListener(focusListener);
        rentalField.setOnFocusChangeListener(focusListener);
        othersField.setOnFocusChangeListener(focusListener);
        for (EditText consumptionField : consumptionFields) {
            consumptionField.setOnFocusChangeListener(focusListener);
        }
        // This second listener replaces the first one and also stores the chosen tax position in
        // AppPreferences.
        taxesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                collapseOptionsMenu();
                AppPreferences.setInvoiceTaxes(context, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                collapseOptionsMenu();
            }
        });
        handler = new Handler();

        // The wizard starts on page 0 with its buttons set without animation.
        updateWizardButtons(0, false);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Every path first lets the superclass see the click and collapses the options menu.
        super.onClick(view);
        collapseOptionsMenu();
        switch (view.getId()) {
            case R.id.date_from:
            case R.id.date_to:
                // Dates cannot be changed while the period settings wizard is open.
                if (!periodSettings.isShowing()) {
                    showDatePicker(view.getId());
                }
                break;
            case R.id.close_invoice_button:
                hideResult(true);
                break;
            case R.id.check_social_bonus:
                AppPreferences.setSocialBonus(context,  ((CheckBox) view).isChecked());
                break;
            case R.id.invoice_wizard_next:
                // Next and prev ignore clicks while their button is hidden, e.g. while
                // calculating.
                if (nextButton.getVisibility() != View.VISIBLE) {
                    break;
                }

                resetButtons();
                // showNext only runs when not already on the last page, with a right-to-left
                // slide; the options menu is rebuilt for the new page.
                if (wizardFlipper.getDisplayedChild() != wizardFlipper.getChildCount() -1) {
                    wizardFlipper.setInAnimation(getActivity(), R.anim.slide_in_from_right);
                    wizardFlipper.setOutAnimation(getActivity(), R.anim.slide_out_to_left);
                    wizardFlipper.showNext();
                    updateWizardButtons(wizardFlipper.getDisplayedChild(), true);
                    getActivity().invalidateOptionsMenu();
                }
                break;
            case R.id.invoice_wizard_prev:
                if (prevButton.getVisibility() != View.VISIBLE) {
                    break;
                }

                resetButtons();
                if (wizardFlipper.getDisplayedChild() != 0) {
                    wizardFlipper.setInAnimation(getActivity(), R.anim.slide_in_from_left);
                    wizardFlipper.setOutAnimation(getActivity(), R.anim.slide_out_to_right);
                    wizardFlipper.showPrevious();
                    updateWizardButtons(wizardFlipper.getDisplayedChild(), true);
                    getActivity().invalidateOptionsMenu();
                }
                break;
            case R.id.invoice_wizard_done:
                int orientation = getResources().getConfiguration().orientation;
                // In landscape, a done click that arrives while done is hidden and next is visible
                // advances the wizard the same way next does.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && doneButton.getVisibility() != View.VISIBLE
                        && nextButton.getVisibility() == View.VISIBLE) {
                    resetButtons();
                    if (wizardFlipper.getDisplayedChild() != wizardFlipper.getChildCount() -1) {
                        wizardFlipper.setInAnimation(getActivity(), R.anim.slide_in_from_right);
                        wizardFlipper.setOutAnimation(getActivity(), R.anim.slide_out_to_left);
                        wizardFlipper.showNext();
                        updateWizardButtons(wizardFlipper.getDisplayedChild(), true);
                        getActivity().invalidateOptionsMenu();
                    }
                    break;
                }

                if (doneButton.getVisibility() != View.VISIBLE) {
                    break;
                }

                resetButtons();
                // A calculation only starts when no result is shown: the period wizard is closed,
                // and without a network a Snackbar is shown and no task is started.
                if (!resultVisible) {
                    periodSettings.hide();
                    periodSettingsButton.setSelected(false);
                    periodSettingsButton.bringToFront();

                    if (!AppUtils.isNetworkAvailable(context)) {
                        Snackbar.make(rootView, R.string.no_connection, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // Delay to show the action button change
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            calculate();
                        }
                    }, 400);
                }
                break;
            case R.id.print_invoice_button:
                printInvoice();
                break;
            default:
                // Toggles the period settings wizard, keeping its button's selected state equal to
                // whether the wizard is now open.
                if (view.equals(periodSettingsButton)){
                    boolean showing = periodSettings.isShowing();
                    periodSettingsButton.setSelected(!showing);
                    if (!showing) {
                        periodSettings.show();
                    } else {
                        periodSettings.hide();
                    }
                }
        }
    }

    private void calculate() {
        // Focus is cleared first so the focused field's ValueFocusListener formats it before any
        // value is read; then the rental is stored, an analytics event logged and the task
        // started.
        clearEditFocus();

        if (!rentalField.getText().toString().equals("") && countPeriodDays() > 0) {
            Float monthValue = parseFloatLocale(rentalField.getText().toString());
            // The rental field holds the amount for the chosen period. It is stored scaled to 365
            // days. Example: 2.50 over 30 days stores 365 * 2.5 / 30 ≈ 30.42. A period of no days
            // keeps the stored value.
            int daysPeriod = (int) countPeriodDays();
            Float dayValue = 365 * monthValue/daysPeriod;
            AppPreferences.setDayRentalMeter(context, dayValue);
        }

        Bundle params = new Bundle();
        params.putString("content_type", "Click");
        params.putString("item_name", "Invoice");
        params.putString("item_id", "Calculate");
        LuzPlusApplication.getAnalytics(getContext()).logEvent("select_content", params);
        // The task reads views in onPreExecute, so it is created and executed here on the main
        // thread.
        new CalculateInvoiceTask().execute();
    }

    /**
     * Fills one consumption row: labels get the font and their texts, and the row's EditText gets
     * a text watcher and a value focus listener, which onCreateView later replaces with its own
     * ValueFocusListener. index selects the periodHoursViews slot.
     */
    private EditText createConsumptionField(Context context, int index, View view, String consumptionText, String hoursText) {
        TextView textPeriod = (TextView) view.findViewById(R.id.text_period_consumption);
        AppUtils.setRegularFont(textPeriod);
        textPeriod.setText(consumptionText);
        TextView textHours = (TextView) view.findViewById(R.id.text_period_hours);
        AppUtils.setRegularFont(textHours);
        textHours.setText(hoursText);
        periodHoursViews[index] = rootView.findViewById(R.id.text_period_hours);
        TextView textKwh = (TextView) view.findViewById(R.id.text_kwh);
        AppUtils.setRegularFont(textKwh);
        textKwh.setText(context.getString(R.string.invoice_consumption_units));
        EditText consumption = (EditText) view.findViewById(R.id.consumption_value);
        consumption.addTextChangedListener(new ValueTextWatcher(consumption.getId()));
        consumption.setOnFocusChangeListener(new ValueFocusListener());
        return consumption;
    }

    /**
     * Switches a value field between display and edit form. On losing focus (isEditable false) the
     * text is formatted with the field's pattern resource and up to 10 characters are allowed; on
     * gaining focus the text is parsed with the default locale and written back as a plain number,
     * with 6 characters allowed, or 5 for potency. Consumption fields take the default branch and
     * are parsed as integers, e.g. "1.234" in a locale with dot grouping becomes "1234".
     */
    private void formatField(final View view, final boolean isEditable) {
        EditText text = (EditText) view;
        String value = text.getText().toString();
        // An empty text keeps its value; only the length filter changes.
        boolean isValueEmpty = value.matches("");

        int maxLength = 6;

        if (!isValueEmpty) {
            if (!isEditable) {
                int formatId = R.string.consumption_format;
                maxLength = 10;
                switch (text.getId()) {
                    case R.id.consumption_value:
                        formatId = R.string.consumption_format;
                        break;
                    case R.id.others_charges_value:
                        formatId = R.string.amount_format;
                        break;
                    case R.id.rental_meter_value:
                        formatId = R.string.amount_format;
                        break;
                    case R.id.potency_value:
                        formatId = R.string.potency_format;
                        break;
                }
                value = formatValue(formatId, value);
            } else {
                switch (text.getId()) {
                    default:
                        value = String.valueOf(parseIntLocale(value));
                        break;
                    case R.id.others_charges_value:
                        value = String.valueOf(parseFloatLocale(value));
                        break;
                    case R.id.rental_meter_value:
                        value = String.valueOf(parseFloatLocale(value));
                        break;
                    case R.id.potency_value:
                        maxLength = 5;
                        value = String.valueOf(parseFloatLocale(value));
                        break;
                }
            }
        }
        // TextView applies input filters in setText too, so the filter is set first and the new
        // text is held to the new limit.
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        text.setText(value);
    }

    /**
     * Formats a plain number string with the pattern from the given string resource. The input is
     * read with Float.parseFloat, so it must use a dot as the decimal sign; empty input gives ""
     * and unparseable input gives the literal "0,0".
     */
    private String formatValue(int formatId, String value) {
        int length = value.length();
        if (length == 0) {
            return "";
        }
        String resultado = "0,0";
        try {
            float numFloat = Float.parseFloat(value);
            DecimalFormat df = AppUtils.createDecimalFormat(this.getResources().getString(formatId));

            resultado = df.format(numFloat);
        } catch (NumberFormatException nfe) {
        }
        return resultado;
    }

    private void clearEditFocus() {
        View view = getActivity().getCurrentFocus();
        // Only an EditText loses focus here, which fires its ValueFocusListener and so formats it
        // for display.
        if (view instanceof EditText) {
            view.clearFocus();
            hideKeyboard(view);
        }
    }

    private void hideKeyboard(View view) {
        // A null view does nothing, and the keyboard is only hidden in portrait.
        if (view == null) {
            return;
        }

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showPeriodDays(int days) {
        TextView periodDays = (TextView) rootView.findViewById(R.id.period_days);
        periodDays.setText(getString(R.string.period_days, String.valueOf(days)));
    }

    /**
     * Turns the stored yearly-scaled rental back into the amount for the current period: stored /
     * 365 × days. Example: a stored 30.42 over 30 days gives about 2.50. A zero result, including
     * a period of 0 days, returns "" so the rental field stays empty.
     */
    private String formatAmount() {
        DecimalFormat df = AppUtils.createDecimalFormat(this.getResources().getString(R.string.amount_format));
        float amount = AppPreferences.getCurrentDayRentalMeter(context) / 365.0F * countPeriodDays();
        if (amount == 0) {
            return "";
        }
        return df.format(amount);
    }

    /**
     * month is zero-based as in Calendar, so (2014, 2, 31) is 31 March 2014.
     */
    private long dateToMillis(int year, int month, int day) {
        Calendar calendar = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Derives the default period from the tariff's billing day preference. The start is that day
     * one month back, or two for bimonthly; the end is that day this month once it has come,
     * otherwise today. Example: billing day 15, monthly, today the 10th gives the 15th of last
     * month to today; on the 20th it gives the 15th of last month to the 15th of this month. The
     * rental field is refilled for the new length.
     */
    private void resetPeriod() {

        int day = Integer.parseInt(AppPreferences.getInvoiceMonthDay(context, tariff));
        String bimonthly = AppPreferences.getInvoicePeriodicity(context, tariff);

        startMillis = dayOfMonthMillis(day, bimonthly.equals("bimonthly") ? -2 : -1);
        if (PriceMath.getTodayDayOfMonth() < Integer.parseInt(AppPreferences.getInvoiceMonthDay(context, tariff))) {
            endMillis = dayOfMonthMillis(PriceMath.getTodayDayOfMonth(), 0);
        } else {
            endMillis = dayOfMonthMillis(Integer.parseInt(AppPreferences.getInvoiceMonthDay(context, tariff)), 0);
        }
        fromDateText.setText(formatDate(startMillis, true));
        toDateText.setText(formatDate(endMillis, true));
        periodDays = daysBetween(new Date(startMillis), new Date(endMillis));
        showPeriodDays(periodDays);
        rentalField.setText(formatAmount());
    }

    private String formatDate(long millis, boolean shortDate) {
        return formatDateValue(new Date(millis), shortDate);
    }

    /**
     * shortDate uses the app's date format, the same one countPeriodDays and the task parse back;
     * otherwise the header_day_format pattern in the default locale is used for the result text.
     */
    private String formatDateValue(Date date, boolean shortDate) {
        DateFormat format = shortDate ? AppUtils.getDateFormat(context) :
                AppUtils.createDateFormat(
                        getString(R.string.header_day_format), Locale.getDefault());

        return format.format(date);
    }

    /**
     * Today after AppUtils.clearTimeFields, moved by the given number of months; 0 gives today,
     * used as the latest allowed end.
     */
    private long addMonthsMillis(int months) {
        Calendar calendar = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    /**
     * The month is moved first and the day set afterwards, so the day applies in the target month,
     * e.g. (15, -2) is the 15th two months before the current one.
     */
    private long dayOfMonthMillis(int day, int months) {
        Calendar calendar = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
        calendar.add(Calendar.MONTH, months);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.getTimeInMillis();
    }



    /**
     * Earliest start allowed when the end date pushes the period past 90 days: 90 days before
     * endMillis, but not before the same 31 March 2014 floor the from-date picker uses.
     */
    private long getEarliestStart() {
        // 90 days
        Calendar calendar = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(endMillis);
        calendar.add(Calendar.DAY_OF_YEAR, -90);

        long earliest = calendar.getTimeInMillis();

        // 31 March 2014
        long min = dateToMillis(2014, 2, 31);
        if (earliest > min) {
            return earliest;
        } else {
            return min;
        }
    }

    /**
     * Latest end allowed when the start date pushes the period past 90 days: 90 days after
     * startMillis, but not after today.
     */
    private long getLatestEnd() {
        // 90 days
        Calendar calendar = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(startMillis);
        calendar.add(Calendar.DAY_OF_YEAR, 90);

        long latest = calendar.getTimeInMillis();

        // Today
        long max = addMonthsMillis(0);
        if (latest < max) {
            return latest;
        } else {
            return max;
        }
    }

    /**
     * Clears every input and result text and returns the wizard to page 0. The period is
     * recomputed and the tax spinner and social bonus go back to their first states;
     * currentWizardPage is set to -1 before updateWizardButtons lays out page 0.
     */
    private void resetForm() {
        potencyField.setText("");
        resetPeriod();
        taxesSpinner.setSelection(0);
        socialBonusCheck.setChecked(false);
        rentalField.setText("");
        othersField.setText("");
        breakdownConcept.setText("");
        breakdownAmount.setText("");
        amountText.setText("");
        teuAmount.setText("");
        tpuAmount.setText("");
        socialBonusAmount.setText("");
        electricTaxAmount.setText("");
        rentalMeterAmount.setText("");
        regularizationAmount.setText("");
        taxesResult.setText(R.string.invoice_taxes);
        taxesAmount.setText("");
        othersField.setText("");

        for (EditText consumptionField : consumptionFields) {
            consumptionField.setText("");
        }

        clearEditFocus();
        resetButtons();

        wizardFlipper.setDisplayedChild(0);
        currentWizardPage = -1;
        updateWizardButtons(0, false);
    }

    /**
     * Shows the consumption rows for the tariff: row i is visible when tariff >= i, so tariff 0
     * shows period 1, tariff 1 periods 1 and 2, and tariff 2 all three. The hours labels are
     * hidden for tariff 0. hideResult(false) re-enables the inputs without animating the panel
     * away, and the potency and social bonus stored for that tariff are loaded.
     */
    private void selectTariff(int tariff) {
        this.tariff = tariff;
        for ( int i = 0, ln = periodViews.length, current = 0; i < ln; i++ ) {
            periodViews[i].setVisibility(tariff >= current++ ? View.VISIBLE : View.GONE);
        }
        for (View period_view : periodHoursViews) {
            period_view.setVisibility(this.tariff != 0 ? View.VISIBLE : View.GONE);
        }
        hideResult(false);

        int iconResource = R.drawable.ic_tariff_general;
        int descriptionRes = R.string.invoice_general_tariff_description;
        // Any other tariff value keeps the general icon and description.
        switch (tariff) {
            case 1:
                iconResource = R.drawable.ic_tariff_nightly;
                descriptionRes = R.string.invoice_night_tariff_description;
                break;
            case 2:
                iconResource = R.drawable.ic_tariff_vehicle;
                descriptionRes = R.string.invoice_car_tariff_description;
                break;
        }
        tariffIcon.setImageResource(iconResource);
        tariffDescription.setText(getResources().getString(descriptionRes));

        potencyField.setText(formatValue(R.string.potency_format, AppPreferences.getInvoicePotency(context, tariff)));
        socialBonusCheck.setChecked(AppPreferences.getSocialBonus(context, tariff));
    }
    /**
     * Opens a picker bounded so the period stays ordered: the start ranges from 31 March 2014 to
     * the current end, and the end from the current start to three months after today. Any other
     * id opens nothing.
     */
    private void showDatePicker(int viewId) {
        Calendar calendar = AppUtils.getCalendar();
        AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);

        DatePickerDialog dialog = null;
        switch (viewId) {
            case R.id.date_from:
                calendar.setTimeInMillis(startMillis);
                dialog = new DatePickerDialog(context, fromDateListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog.getDatePicker().setMinDate(dateToMillis(2014, 2, 31));
                dialog.getDatePicker().setMaxDate(endMillis);
                break;
            case R.id.date_to:
                calendar.setTimeInMillis(endMillis);
                dialog = new DatePickerDialog(context, toDateListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                dialog.getDatePicker().setMinDate(startMillis);
                dialog.getDatePicker().setMaxDate(addMonthsMillis(3));
                break;
        }

        if (dialog != null) {
            dialog.show();
        }
    }

    private void showResult() {
        // Only acts when the panel is GONE; the slide-in animation is set up before the panel is
        // made visible.
        if (resultGroup.getVisibility() == View.GONE) {
            animateResult(true);
            resultGroup.setVisibility(View.VISIBLE);
            resultVisible = true;
        }
    }
    /**
     * With resized true and a visible panel, the print button shrinks first and the panel slides
     * out and turns GONE when that ends, or at once where printing is unsupported. With resized
     * false the panel stays as it is. A shown panel also gets the wizard buttons redrawn for the
     * current page, and in every case all inputs are enabled again and resultVisible cleared.
     */
    private void hideResult(final Boolean resized) {
        if (resultGroup.getVisibility() == View.VISIBLE) {
            updateWizardButtons(currentWizardPage, false);

            if (resized) {
                if (androidx.print.PrintHelper.systemSupportsPrint()) {
                    Animation printFabResizeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.print_fab_resize_out);
                    printFabResizeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animateResult(false);
                            resultGroup.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Keeps the print button at its shrunken size after the animation ends.
                    printFabResizeOut.setFillAfter(true);
                    printButton.startAnimation(printFabResizeOut);
                } else {
                    animateResult(false);
                    resultGroup.setVisibility(View.GONE);
                }
            }
        }
        fromDateText.setEnabled(true);
        toDateText.setEnabled(true);
        for (EditText consumptionField : consumptionFields) {
            consumptionField.setEnabled(true);
        }
        rentalField.setEnabled(true);
        othersField.setEnabled(true);
        periodSettingsButton.setEnabled(true);
        resultVisible = false;
    }

    /**
     * Slides the result group by its own width: in from the right when showing, out to the right
     * when hiding, over 500 ms with a 0.25 child delay. The parameter, not the field of the same
     * name, drives the listener, which swaps the action bar between the title (result shown) and
     * the market list (form shown) and, after a show, grows the print button in.
     */
    private void animateResult(boolean resultVisible) {
        AnimationSet set=new AnimationSet(true);
        Animation animation;
        if(resultVisible){
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        } else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        }
        animation.setDuration(500);
        set.addAnimation(animation);
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        resultGroup.setLayoutAnimation(controller);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ActionBar actionBar = getSupportActionBar();
                if (resultVisible) {
                    if (actionBar != null) {
                        actionBar.setDisplayShowTitleEnabled(true);
                        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    }
                } else {
                    if (actionBar != null) {
                        actionBar.setDisplayShowTitleEnabled(false);
                        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                    }
                }
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The print button only grows in after a show, while the fragment is still
                // attached and where printing is supported.
                if (getActivity() != null && resultVisible && androidx.print.PrintHelper.systemSupportsPrint()) {

                    Animation printFabResizeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.print_fab_resize_in);
                    // Fill before and after keep the button at the animation's start and end sizes
                    // outside its run.
                    printFabResizeIn.setFillBefore(true);
                    printFabResizeIn.setFillAfter(true);
                    printFabResizeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (androidx.print.PrintHelper.systemSupportsPrint()) {
                                printButton.show();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    printButton.startAnimation(printFabResizeIn);
                }

            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        };
        resultGroup.setLayoutAnimationListener(listener);
        if (!resultVisible) {
            // The group is hidden at once and never lays out its slide-out.
            listener.onAnimationStart(animation);
        }
        resultGroup.startAnimation(animation);
    }
    /**
     * Each optional row, both its label and its amount, is hidden when its value is exactly 0:
     * social bonus, other charges and meter rental.
     */
    private void updateExtrasVisibility(float socialBonusFl, float othersFl, float rentalValue) {
        ((TextView) rootView.findViewById(R.id.invoice_socialbonus_result)).setVisibility(socialBonusFl == 0 ? View.GONE : View.VISIBLE);
        socialBonusAmount.setVisibility(socialBonusFl == 0 ? View.GONE : View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.invoice_regularizate_result)).setVisibility(othersFl == 0 ? View.GONE : View.VISIBLE);
        regularizationAmount.setVisibility(othersFl == 0 ? View.GONE : View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.invoice_rentalmeter_result)).setVisibility(rentalValue == 0 ? View.GONE : View.VISIBLE);
        rentalMeterAmount.setVisibility(rentalValue == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the flags from saved texts: only the exact text "0" counts as zero; any other text,
     * including an empty one, leaves the row visible.
     */
    private void updateExtrasFromStrings(String socialBonus, String others, String rental) {
        float socialBonusFl = socialBonus.length() == 1 && socialBonus.equals("0") ? 0 : 1;
        float othersFl = others.length() == 1 && others.equals("0") ? 0 : 1;
        float rentalValue = rental.length() == 1 && rental.equals("0") ? 0 : 1;
        updateExtrasVisibility(socialBonusFl, othersFl, rentalValue);
    }

    /**
     * Runs one invoice request. The constructor takes the market, onPreExecute copies every input
     * from the views on the main thread, calculateInvoice parses them and calls the service in the
     * background, and onPostExecute hands the reply to showInvoice on the main thread. Fields
     * written in the background, such as startDate and consumptionValues, are read later by
     * parseResponse and fillBreakdown.
     */
    private class CalculateInvoiceTask extends AsyncTask<Void, Void, String> {
        private Date startDate;
        private Date endDate;
        private String startText;
        private String endText;
        private int taxIndex;
        private String taxName;
        private String tariffCode;
        private final int market;
        private String potencyText;
        private String bonusFlag;

        private final String[] consumptionTexts = new String[3];
        private final int[] consumptionValues = new int[3];

        CalculateInvoiceTask() {
            // Captured when the task is created, so a market change during the request does not
            // alter the codes or the breakdown.
            market = AppPreferences.getMarket(context);
        }

        @Override
        protected void onPreExecute() {
            // A detached fragment gets no inputs copied and no views changed.
            if (getActivity() == null) {
                return;
            }

            // Inputs are locked while the request runs; hideResult enables them again.
            fromDateText.setEnabled(false);
            toDateText.setEnabled(false);
            for (EditText consumptionField : consumptionFields) {
                consumptionField.setEnabled(false);
            }
            rentalField.setEnabled(false);
            othersField.setEnabled(false);
            periodSettingsButton.setEnabled(false);
            showCalculatingProgress();

            taxIndex = taxesSpinner.getSelectedItemPosition();
            startText = fromDateText.getText().toString();
            endText = toDateText.getText().toString();
            potencyText = potencyField.getText().toString();
            // "S" or "N" is sent as the b query parameter.
            bonusFlag = socialBonusCheck.isChecked() ? "S" : "N";

            int ti = 0;
            for (EditText consumptionField : consumptionFields) {
                consumptionTexts[ti] = consumptionField.getText().toString();
                ti++;
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return calculateInvoice(params);
        }

        /**
         * Three outcomes: null (a date parse failure or a network exception) shows an error; a
         * reply parseResponse rejects, including the empty string fetchInvoice returns when no
         * data came back, shows the same error and hides the panel; otherwise the progress button
         * shows success and the panel appears a second later. After an error the wizard buttons
         * return after 1.5 s.
         */
        protected void showInvoice(String result) {
            if (getActivity() == null) {
                return;
            }

            if (result == null) {
                Snackbar.make(rootView, R.string.something_wrong, Snackbar.LENGTH_LONG).show();
                progressButton.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateWizardButtons(currentWizardPage, true);
                    }
                }, 1500);

            } else {
                try {
                    parseResponse(result);
                    progressButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showResult();
                        }
                    }, 1000);
                } catch (Exception e) {
                    Log.e("invoice","Error button_calculate: " + e.getMessage());
                    progressButton.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                    hideResult(true);
                    Snackbar.make(rootView, R.string.something_wrong, Snackbar.LENGTH_LONG).show();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateWizardButtons(currentWizardPage, true);
                        }
                    }, 1500);
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showInvoice(result);
        }

        /**
         * Runs on the background thread: turns the copied texts into query values and calls
         * fetchInvoice; returns null when a date text does not match the app's date format.
         */
        protected String calculateInvoice(Void... params) {

            try {
                // A fixed 800 ms pause before any work; an interrupt only ends it early.
                Thread.sleep(800);
            } catch (InterruptedException e) {
            }

            // Markets 0, 1 and 2 map to the GEN, NOC and VHC codes; any other value leaves
            // tariffCode null.
            switch(market){
                case 0: tariffCode = "GEN"; break;
                case 1: tariffCode = "NOC"; break;
                case 2: tariffCode = "VHC"; break;
            }

            try {
                DateFormat df = AppUtils.getDateFormat(context);
                startDate = df.parse(startText);
                endDate = df.parse(endText);

                NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                // Empty fields stay 0. The try wraps the whole loop, so the first unparseable text
                // stops it and later fields keep 0, e.g. "abc" in period 1 sends 0 for all three.
                try {
                    int i = 0;
                    for (String consumptionText : consumptionTexts) {
                        if (!TextUtils.isEmpty(consumptionText)) {
                            consumptionValues[i] = format.parse(consumptionText).intValue();
                        }
                        i++;
                    }
                } catch (ParseException e) {
                    Log.e("invoice", "Error getting consumption: " + e.getMessage());
                }
                // Normalised to Float.toString form, e.g. "3,45" in a comma locale becomes "3.45",
                // which fetchInvoice then reads with Float.parseFloat.
                potencyText = String.valueOf(parseFloatLocale(potencyText));

                taxName = getTaxName(taxIndex);

                // The service takes dates as compact year-month-day digits in the yyyyMMdd
                // pattern.
                SimpleDateFormat queryDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                String result = fetchInvoice(queryDateFormat.format(startDate), queryDateFormat.format(endDate),
                        tariffCode, consumptionValues[0], consumptionValues[1], consumptionValues[2], potencyText, taxName, bonusFlag);

                Log.d("invoice", "JSON resulting from invoice: " + result);
                return result;
            } catch(ParseException e){
                Log.e("invoice","Error button_calculate: " + e.getMessage());
            }
            return null;
        }

        /**
         * Reads the service reply and fills the result panel. From the JSON it takes the estimate
         * flag e, the energy total, the tax percentage tx, the bonus percentage b and the tpu
         * entries; the rest is computed here, each step rounded to cents. Example: total 40, tpu
         * 10, b 25 give bonus −12.50 and subtotal 37.50 with no other charges; electric tax is
         * 37.50 × the fixed factor = 1.92; with rental 2.50, tax index 0 and tx 21, taxes are
         * (37.50 + 1.92 + 2.50) × 21 / 100 = 8.80, so the amount is 50.72.
         */
        private void parseResponse(String result) throws JSONException {
            // A missing key or non-JSON text throws here or below, and showInvoice turns that into
            // its error path.
            JSONObject object = new JSONObject(result);
            DecimalFormat df = AppUtils.createDecimalFormat(getResources().getString(R.string.amount_format));

            boolean estimated = Boolean.parseBoolean(object.getString("e"));
            float total = roundCents(Float.parseFloat(object.getString("total")));
            float tx = Float.parseFloat(object.getString("tx"));
            float b = Float.parseFloat(object.getString("b"));
            float tpuValue = 0.f;

            JSONArray tpus = object.getJSONArray("tpu");
            // Each entry overwrites tpuValue, so the last entry's total is the one used.
            for (int i = 0; i < tpus.length(); i++) {
                JSONObject tpu = tpus.getJSONObject(i);
                tpuValue = roundCents(Float.parseFloat(tpu.getString("total")));
            }

            fillBreakdown(object, estimated);

            // The field is turned into its String.valueOf form, read back with Float.parseFloat, and
            // formatted for display again.
            formatField(rentalField, !rentalField.hasFocus());
            float rentalValue = 0.0f;
            if (rentalField.getText().length() > 0) {
                try {
                    rentalValue = roundCents(Float.parseFloat(rentalField.getText().toString()));
                } catch (Exception ignored) {
                }
            }
            formatField(rentalField, false);
            // Other charges are parsed with the default locale; text that does not parse leaves 0.
            float othersValue = 0.0f;
            if (othersField.getText().length() > 0) {
                try {
                    othersValue = roundCents(parseFloatLocale(othersField.getText().toString()));
                } catch (Exception ignored) {
                }
            }

            // The bonus is a negative amount of b percent of the energy and tpu sum.
            float socialBonusValue = roundCents(-b / 100 * (total + tpuValue));
            float subTotal = (total + tpuValue) + socialBonusValue + othersValue;
            float electricTaxValue = roundCents((float) (0.05112696319999999 * subTotal));

            float taxesValue = 0;
            // Tax index 0 applies tx percent to everything including rental; index 1 applies a
            // fixed 3 percent to the energy part plus tx percent of rental; indexes 2 and 3 use 1
            // percent plus tx percent of rental. Any other index leaves 0.
            switch (taxIndex) {
                case 0:
                    taxesValue = (subTotal + electricTaxValue + rentalValue) * tx / 100;
                    break;
                case 1:
                    taxesValue = (subTotal + electricTaxValue) * 3 / 100 + tx * rentalValue / 100;
                    break;
                case 2:
                case 3:
                    taxesValue = (subTotal + electricTaxValue) * 1 / 100 + tx * rentalValue / 100;
                    break;
            }
            taxesValue = roundCents(taxesValue);
            float finalAmount = subTotal + electricTaxValue + rentalValue + taxesValue;

            noteText.setVisibility(estimated ? View.VISIBLE : View.GONE);
            // For an estimate, the note states the number of days from today's day of month to the
            // end date.
            if (estimated)
            {
                int days_period = daysBetween(new Date(dayOfMonthMillis(PriceMath.getTodayDayOfMonth(), 0)),
                        new Date(endMillis));

                noteText.setText(getString(R.string.invoice_estimation_note, String.valueOf(days_period)));
            }
            invoiceTitle.setText(estimated ? R.string.invoice_estimation : R.string.invoice_text);
            invoiceTitle.setTextColor(estimated ? ContextCompat.getColor(context, R.color.red) :
                    ContextCompat.getColor(context, android.R.color.black));

            String startDateText = formatDateValue(startDate, false);
            String endDateText = formatDateValue(endDate, false);

            periodResult.setText(getString(R.string.invoice_period_days, startDateText, endDateText, String.valueOf(periodDays)));
            // Market 0 uses the single-period contract text; the others pass the period count,
            // market + 1.
            contractResult.setText(market == 0 ? getString(R.string.invoice_pvpc_p1_contract) :
                    getString(R.string.invoice_pvpc_pn_contract, String.valueOf(market+1)));
            tariffResult.setText(getTariffCodeRes(market));
            potencyResult.setText(potencyField.getText().toString());

            teuAmount.setText(getString(R.string.price_format, df.format(total), getString(R.string.euros)));
            tpuAmount.setText(getString(R.string.price_format, df.format(tpuValue), getString(R.string.euros)));
            // A zero bonus, other charge or rental is written as the bare text "0".
            // updateExtrasFromStrings depends on exactly that text to hide the row after a restore.
            socialBonusAmount.setText(socialBonusValue != 0 ? df.format(socialBonusValue) + " " + getString(R.string.euros) : "0");
            regularizationAmount.setText(othersValue != 0 ? getString(R.string.price_format, df.format(othersValue), getString(R.string.euros)) : "0");
            electricTaxAmount.setText(getString(R.string.price_format, df.format(electricTaxValue), getString(R.string.euros)));
            rentalMeterAmount.setText(rentalValue != 0 ? df.format(rentalValue) + " " + getString(R.string.euros) : "0");

            taxesResult.setText(taxName);
            taxesAmount.setText(getString(R.string.price_format, df.format(taxesValue), getString(R.string.euros)));

            amountText.setText(getString(R.string.price_format, df.format(finalAmount), getString(R.string.euros)));

            updateExtrasVisibility(socialBonusValue, othersValue, rentalValue);
        }

        /**
         * Builds two HTML strings with one line per shown period, p1 to p(market+1), taking price
         * lines from the JSON array named after each period. The kWh figure comes from the first
         * object of the ep array when the invoice is an estimate, otherwise from the consumption
         * the user typed. Periods are joined with <br> and rendered by Html.fromHtml.
         */
        private void fillBreakdown(JSONObject json, Boolean estimated) throws JSONException {
            String conceptText = "";
            String amountText = "";

            DecimalFormat DF = AppUtils.createDecimalFormat(getResources().getString(R.string.amount_format));
            // Unit prices keep two to six decimals, e.g. 0.123456 stays whole while 0.1 shows as
            // 0.10.
            DecimalFormat df2 = AppUtils.createDecimalFormat("0.00####");

            String periodPrefix = "p";
            int periodKwh = 0;
            JSONArray estimatedPeriods = null;
            if (estimated){
                estimatedPeriods = json.getJSONArray("ep");
            }
            for(int i=0;i <= market; i++){

                String period = periodPrefix + (i+1);
                if (estimated){
                    if (estimatedPeriods != null && estimatedPeriods.getJSONObject(0) != null) {
                        // The ep value is read as a float and truncated to whole kWh.
                        periodKwh = (int) Float.parseFloat(estimatedPeriods.getJSONObject(0).getString(period));
                    }
                } else {
                    periodKwh = consumptionValues[i];
                }
                JSONArray priceLines = json.getJSONArray(period);
                for(int j=0,ln2 = priceLines.length(); j < ln2;j++){
                    // The period name is prefixed only before the first price line of each period.
                    if(j == 0)  conceptText = conceptText.concat(period);
                    JSONObject priceLine = priceLines.getJSONObject(j);
                    conceptText = getString(R.string.price_format, conceptText + ": " + periodKwh + " " + getString(R.string.invoice_consumption_units) + " x " + df2.format(Float.parseFloat(priceLine.getString("t"))), getString(R.string.euros));
                    amountText = getString(R.string.price_format, amountText + DF.format(roundCents(Float.parseFloat(priceLine.getString("v")))), getString(R.string.euros)) + " ";

                }

                if(i < market) {
                    conceptText = conceptText.concat("<br>");
                    amountText = amountText.concat("<br>");
                }
            }

            breakdownConcept.setText(Html.fromHtml(conceptText));
            breakdownAmount.setText(Html.fromHtml(amountText));
        }

        /**
         * Builds the query with Locale.US so %d and %f never use locale separators; potency goes
         * out with six decimals, e.g. "3.45" becomes 3.450000. Returns the body decoded as UTF-8,
         * "" when the download yields nothing, or null after an exception, in which case an error
         * Snackbar is posted to the main thread through the handler.
         */
        private String fetchInvoice(String d1, String d2, String t, int p1, int p2, int p3, String potency, String tx, String b) {
            String price_url = String.format("http://invoice-api.example/services/%s", String.format(Locale.US, "invoice.php?" +
            "s=%s&e=%s&t=%s&p1=%d&p2=%d&p3=%d&p=%f&tx=%s&b=%s",
                    d1, d2, t, p1, p2, p3, Float.parseFloat(potency), tx, b));
            try {
                byte[] result = SignedDownloader.downloadData(getActivity(), price_url,
                        "application/json", true);
                if (result == null) {
                    Log.e("invoice", "Failed to download invoice data: " + price_url);
                    return "";
                }

                String price_json = new String(result, "UTF-8");
                Log.i("invoice", "ok: " + price_url);
                return price_json;
            } catch (Exception e) {
                Log.e("invoice", "Exception while download invoice data: " + price_url, e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(rootView, R.string.error_server, Snackbar.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }
    }

    /**
     * Formats a value field on every focus change: plain number while focused, patterned text
     * afterwards. It must only be attached to EditTexts, because formatField casts the view.
     */
    private class ValueFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            collapseOptionsMenu();
            formatField(v,hasFocus);
        }
    }

    /**
     * Rounds half up to cents, e.g. 8.8032 × 100 = 880.32 → 880 → 8.80. Math.round on a float
     * returns an int, so amounts beyond about 21.4 million are clamped to the int range.
     */
    private Float roundCents(float value) {
        return Math.round(value * 100) / 100f;
    }

    /**
     * Parses the leading number in the default locale, e.g. "2,5" gives 2.5 in a comma locale;
     * text with no leading number gives 0, so the result is never null.
     */
    private Float parseFloatLocale(String text) {
        Float number = 0.0f;
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        try {
            number = format.parse(text).floatValue();
        } catch (ParseException ignored) {
        }
        return number;
    }

    /**
     * Same as parseFloatLocale but truncated to an int, e.g. "12,7" gives 12 in a comma locale;
     * unparseable text gives 0.
     */
    private int parseIntLocale(String text) {
        int number = 0;
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        try {
            number = format.parse(text).intValue();
        } catch (ParseException ignored) {
        }
        return number;
    }

    /**
     * Collapses the options menu before each edit and, for the potency field only, stores the
     * typed value in AppPreferences as a plain float string after each change; an empty potency
     * field stores nothing.
     */
    private class ValueTextWatcher implements TextWatcher {
        private final int viewId;

        ValueTextWatcher(int viewId) {
            this.viewId = viewId;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            collapseOptionsMenu();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (potencyField.length() > 0 && viewId == R.id.potency_value) {
                AppPreferences.setInvoicePotency(context, String.valueOf(parseFloatLocale(s.toString())));
            }
        }
    }

    @Override
    public String filterValue(String key, String original) {
        // Keeps the billing day within 1 to 31; any other number becomes today's day of month.
        // Integer.parseInt throws on text that is not a whole number. Other keys pass through
        // unchanged.
        if (key.equals("invoice_month_day")) {
            int intValue = Integer.parseInt(original);
            return intValue <= 31  && intValue >= 1 ? String.valueOf(intValue) : String.valueOf(PriceMath.getTodayDayOfMonth());
        }

        return original;
    }

    @Override
    public String transformSavedValue(String key, String original) {
        // Same range check for the saved day, parsed through Float first so "15.0" is accepted and
        // truncated to 15.
        if (key.equals("invoice_month_day")) {
            int dayOfMonth = (int) Float.parseFloat(original);
            return dayOfMonth <= 31  && dayOfMonth >= 1 ? String.valueOf(dayOfMonth) : String.valueOf(PriceMath.getTodayDayOfMonth());
        }

        return original;
    }


    @Override
    public boolean shouldSave(String key, String original, String filtered) {
        // Periodicity is written through AppPreferences here and false is returned for that key
        // only; every other key returns true.
        FragmentActivity context = getActivity();
        if(key.equals("invoice_periodicity")){
            AppPreferences.setInvoicePeriodicity(context, filtered);
            return false;
        }
        return true;
    }

    @Override
    public String getDefaultValue(String key) {
        // The billing day defaults to today's day of month; other keys get null.
        if (key.equals("invoice_month_day")) {
            return  String.valueOf(PriceMath.getTodayDayOfMonth());
        }

        return null;
    }

    @Override
    public String getScreenName() {
        return "invoice";
    }

    @Override
    public void onInteraction() {
        collapseOptionsMenu();
    }

    @Override
    public void onWizardFinished(InlineSettingsWizard wizard) {
        // When the period wizard finishes, its button is deselected and brought to the front.
        resetButtons();
    }

    /**
     * Deselects every wizard button and raises it above overlapping views, then makes the period
     * settings button visible.
     */
    private void resetButtons() {
        for (View button : wizardButtons) {
            button.setSelected(false);
            button.bringToFront();
        }

        periodSettingsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Logs the print event, hides the progress button and shrinks the print button at once, then
     * starts the print 300 ms later. Nothing happens where printing is unsupported.
     */
    private void printInvoice() {
        if (androidx.print.PrintHelper.systemSupportsPrint()) {
            Bundle params = new Bundle();
            params.putString("content_type", "Click");
            params.putString("item_name", "Invoice");
            params.putString("item_id", "Print");
            LuzPlusApplication.getAnalytics(getContext()).logEvent("select_content", params);
            progressButton.setVisibility(View.GONE);
            startPrintAnimation();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doPrint();
                }
            }, 300);
        }
    }

    /**
     * Submits a one-page print job drawn from resultLayout, named with the period start and end in
     * yyyyMMdd. onLayout reports a single page; onWrite draws the panel, a header, a footer, a
     * rotated notice and the app icon onto a PDF page and writes it to the destination. The print
     * button is grown back 200 ms after each write attempt.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void doPrint() {
        final Context context = getActivity();

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        final String documentName = getString(R.string.invoice_result_print_document_name,
                format.format(new Date(startMillis)), format.format(new Date(endMillis)));

        PrintManager pm = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        PrintAttributes attributes = new PrintAttributes.Builder().
                setMediaSize(PrintAttributes.MediaSize.ISO_A4).
                setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                build();

        pm.print(documentName, new PrintDocumentAdapter() {
            private PrintAttributes printAttributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle metadata) {

                // The latest attributes are kept for onWrite; the layout counts as changed
                // whenever they differ from the previous ones.
                printAttributes = newAttributes;
                boolean changed = !newAttributes.equals(oldAttributes);
                PrintDocumentInfo documentInfo = new PrintDocumentInfo.Builder(documentName).
                        setContentType(PrintDocumentInfo.CONTENT_TYPE_UNKNOWN).
                        setPageCount(1).
                        build();
                callback.onLayoutFinished(documentInfo, changed);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                int resourceOrientation =
                        InvoiceFragment.this.getResources().getConfiguration().orientation;
                // The media size is turned to match the screen orientation, so a landscape screen
                // prints on a landscape page.
                printAttributes = new PrintAttributes.Builder().
                        setColorMode(PrintAttributes.COLOR_MODE_COLOR).
                        setMinMargins(printAttributes.getMinMargins()).
                        setResolution(printAttributes.getResolution()).
                        setMediaSize( resourceOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                                printAttributes.getMediaSize().asLandscape() :
                                printAttributes.getMediaSize().asPortrait()).
                        build();
                PrintedPdfDocument pdf = new PrintedPdfDocument(context, printAttributes);
                try {

                    Resources resources = context.getResources();
                    float margin = resources.getDimensionPixelSize(R.dimen.print_margin);

                    PdfDocument.Page pdfPage = pdf.startPage(1);
                    RectF contentRect = new RectF(pdfPage.getInfo().getContentRect());

                    // The panel is drawn at its on-screen pixel size through fitMatrix; the matrix
                    // is reset afterwards so the texts below use page coordinates.
                    Matrix matrix = fitMatrix(resultLayout.getWidth(), resultLayout.getHeight(),
                                              contentRect, margin);
                    Canvas canvas = pdfPage.getCanvas();
                    canvas.setMatrix(matrix);
                    resultLayout.draw(canvas);
                    canvas.setMatrix(new Matrix());

                    String headerText = getString(R.string.invoice_result_print_title);
                    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setTypeface(AppUtils.regularTypeface);
                    textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.print_header_text_size));

                    textPaint.setColor(ContextCompat.getColor(context, R.color.print_title));
                    // The header is centred horizontally with its baseline at the margin.
                    canvas.drawText(headerText, contentRect.width()/2 - textPaint.measureText(headerText)/2, margin, textPaint);

                    String footerText = getString(R.string.invoice_result_print_footer, String.valueOf(1));
                    textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.print_header_footer_size));
                    Rect textBounds = new Rect();
                    textPaint.getTextBounds(footerText, 0, footerText.length(), textBounds);
                    float textHeight = textBounds.height();
                    // The footer baseline sits at the content height minus the margin plus the
                    // text height.
                    canvas.drawText(footerText, contentRect.width()/2 - textPaint.measureText(footerText)/2,
                            contentRect.height() + textHeight - margin, textPaint);

                    String notValidText = getString(R.string.invoice_result_print_not_valid);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                    paint.setTypeface(AppUtils.regularTypeface);
                    paint.setTextSize(resources.getDimensionPixelSize(R.dimen.print_notvalid_text_size));
                    paint.setColor(ContextCompat.getColor(context, R.color.print_not_valid));
                    // The canvas is saved and restored so the −45° rotation, about the notice's
                    // own centre, affects only the notice.
                    canvas.save();
                    Rect bounds = new Rect();
                    paint.getTextBounds(notValidText, 0, notValidText.length(), bounds);
                    float relX = contentRect.width()/2 - bounds.width()/2;
                    float relY = contentRect.height()/2 - bounds.height()/2;
                    canvas.rotate(-45, relX + bounds.exactCenterX(),
                                           relY + bounds.exactCenterY());
                    canvas.drawText(notValidText,relX, relY, paint);
                    canvas.restore();

                    Bitmap logo = BitmapFactory.decodeResource(resources, R.mipmap.ic_app_icon);
                    canvas.drawBitmap(logo, logoMatrix(logo), null);
                    // The decoded bitmap is recycled right after drawing, as nothing else here
                    // uses it.
                    logo.recycle();

                    pdf.finishPage(pdfPage);

                    try {
                        FileOutputStream out = new FileOutputStream(
                                destination.getFileDescriptor());
                        pdf.writeTo(out);
                        // Reports all pages written, matching the single page declared in
                        // onLayout.
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (IOException ioe) {
                        Log.e("InvoiceFragment", "Fail to print the invoice result", ioe);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(rootView, R.string.invoice_result_print_failed_msg, Snackbar.LENGTH_LONG).show();
                            }
                        });
                        // On a write error a Snackbar is posted through the handler and the
                        // callback is told the write failed.
                        callback.onWriteFailed(null);
                    }
                } finally {
                    // Closing happens in finally so the PDF and the destination are released on
                    // every path; a failing close is ignored.
                    try {
                        pdf.close();
                    } catch (IllegalStateException e) {
                        // ignore
                    }

                    if (destination != null) {
                        try {
                            destination.close();
                        } catch (IOException ioe) {
                            // ignore
                        }
                    }
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            endPrintAnimation();
                        }
                    }, 200);
                }
            }

            // Scales the view uniformly to 90% of the largest size that fits the area, then
            // centres it, shifted by half the margin down in portrait or right in landscape.
            // Example: area 500×800 and view 1000×2000 give ratios 0.5 and 0.4, so scale 0.36;
            // offsets are (500 − 360)/2 = 70 and (800 − 720)/2 + margin/2 = 40 + margin/2.
            private Matrix fitMatrix(int w, int h, RectF area, float margin) {
                Matrix matrix = new Matrix();

                float scaleX = area.width() / w;
                float scaleY = area.height() / h;

                float scale = Math.min(scaleX, scaleY) * 0.9f;
                matrix.postScale(scale, scale);

                int orientation = getResources().getConfiguration().orientation;
                float translateX = (area.width() - scale * w) / 2;
                float translateY = (area.height() - scale * h) / 2 + margin / 2;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    translateX = (area.width() - scale * w) / 2 + margin / 2;
                    translateY = (area.height() - scale * h) / 2;
                }
                matrix.postTranslate(translateX, translateY);
                return matrix;
            }

            // Scales the icon by the larger of the two ratios, so its shorter side reaches
            // logoSize, then offsets it by the logo margin from the top-left corner. Example: a
            // 192×96 icon with size 48 gives ratios 0.25 and 0.5, so it is drawn at 96×48.
            private Matrix logoMatrix(Bitmap logo) {
                Matrix matrix = new Matrix();

                float margin = getResources()
                        .getDimensionPixelSize(R.dimen.print_logo_margin);

                float logoSize = getResources()
                        .getDimensionPixelSize(R.dimen.print_logo_size);

                float scaleX = logoSize / logo.getWidth();
                float scaleY = logoSize / logo.getHeight();
                matrix.postScale(Math.max(scaleX, scaleY), Math.max(scaleX, scaleY));
                matrix.postTranslate(margin, margin);
                return matrix;
            }
        }, attributes);
    }
    /**
     * Collapses the options menu when a view gains focus. As a field initializer it already exists
     * when onCreateView wires it to the static views.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                collapseOptionsMenu();
            }
        }
    };

    /**
     * Sets the start from the picker and recomputes the days; startMillis is updated before
     * getLatestEnd reads it. If the period now exceeds 90 days, the end is pulled in, e.g. a start
     * 120 days before the end moves the end to 90 days after the new start, or to today if that is
     * earlier. The rental field is refilled for the new length.
     */
    private final DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            long millis = dateToMillis(year, month, dayOfMonth);
            fromDateText.setText(formatDate(millis, true));
            startMillis = millis;
            periodDays = daysBetween(new Date(startMillis), new Date(endMillis));
            if (periodDays > 90) {
                toDateText.setText(formatDate(getLatestEnd(), true));
                endMillis = getLatestEnd();
                periodDays = daysBetween(new Date(startMillis), new Date(endMillis));
            }
            showPeriodDays(periodDays);
            rentalField.setText(formatAmount());
        }
    };

    /**
     * Mirror of the start listener: endMillis is updated first, and if more than 90 days remain
     * the start moves to getEarliestStart, after which the days and rental are refreshed.
     */
    private final DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            long millis = dateToMillis(year, month, dayOfMonth);
            toDateText.setText(formatDate(millis, true));
            endMillis = millis;
            periodDays = daysBetween(new Date(startMillis), new Date(endMillis));
            if (periodDays > 90) {
                fromDateText.setText(formatDate(getEarliestStart(), true));
                startMillis = getEarliestStart();
                periodDays = daysBetween(new Date(startMillis), new Date(endMillis));
            }
            showPeriodDays(periodDays);
            rentalField.setText(formatAmount());
        }
    };

    private void startPrintAnimation() {
        // Hides the close button and shrinks the print button with zero duration, so the change is
        // immediate and held by fill-after.
        closeButton.setVisibility(View.INVISIBLE);
        Animation printFabResizeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.print_fab_resize_out);
        printFabResizeOut.setDuration(0);
        printFabResizeOut.setFillAfter(true);
        printButton.startAnimation(printFabResizeOut);
    }


    private void endPrintAnimation() {
        // Reverses startPrintAnimation at once and shows the close button again.
        Animation printFabResizeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.print_fab_resize_in);
        printFabResizeIn.setDuration(0);
        printFabResizeIn.setFillAfter(true);
        printButton.startAnimation(printFabResizeIn);
        closeButton.setVisibility(View.VISIBLE);
    }


    /**
     * Applies only the three View visibility constants; any other int leaves the view unchanged. A
     * missing Bundle key reads as 0, which is View.VISIBLE.
     */
    private void setVisibilityFromCode(final View view, final int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                view.setVisibility(View.VISIBLE);
                break;
            case View.INVISIBLE:
                view.setVisibility(View.INVISIBLE);
                break;
            case View.GONE:
                view.setVisibility(View.GONE);
                break;
        }
    }




    /**
     * Lays out the wizard's buttons for currentPage: next before the last page, prev after the
     * first, done on the last page. The progress button is reset and hidden. Buttons shrink or
     * grow with the resize animations, instantly when animated is false, and currentWizardPage is
     * updated last so the done rule can compare the old and new pages.
     */
    private void updateWizardButtons(int currentPage, boolean animated) {
        progressButton.setIndeterminateProgressMode(false);
        progressButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
        progressButton.setVisibility(View.GONE);

        final List<View> toHide = new ArrayList<View>();
        final List<FloatingActionButton> toShow = new ArrayList<FloatingActionButton>();

        Animation fabResizeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_resize_out);
        fabResizeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (View view : toHide) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fabResizeOut.setFillAfter(true);

        Animation fabResizeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_resize_in);
        fabResizeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                for (FloatingActionButton view : toShow) {
                    view.show();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fabResizeIn.setFillAfter(true);

        if (!animated) {
            fabResizeOut.setDuration(0);
            fabResizeIn.setDuration(0);
        }

        // Example with three pages (lastPage 2): an animated move from 0 to 1 leaves done
        // untouched because both pages are before the last; a move from 1 to 2 shows done and
        // hides next; an unanimated call for page 0 hides done and prev.
        int lastPage = wizardFlipper.getChildCount() - 1;
        // Next button
        if (currentPage < lastPage) {
            toShow.add(nextButton);
        } else {
            toHide.add(nextButton);
        }

        // Prev button
        if (currentPage > 0) {
            toShow.add(prevButton);
        } else {
            toHide.add(prevButton);
        }

        // Done button
        if (animated && currentPage < lastPage && currentWizardPage < lastPage) {
            // Do nothing
        } else if (currentPage >= lastPage) {
            toShow.add(doneButton);
        } else {
            toHide.add(doneButton);
        }

        nextButton.startAnimation(currentPage < lastPage ? fabResizeIn : fabResizeOut);
        prevButton.startAnimation(currentPage > 0 ? fabResizeIn : fabResizeOut);
        if (animated && currentPage < lastPage && currentWizardPage < lastPage) {
            // Do nothing
        } else {
            doneButton.startAnimation(currentPage >= lastPage ? fabResizeIn : fabResizeOut);
        }

        // The final visibility is also set after the grow duration, 0 ms when unanimated, so it
        // does not depend on the animation listeners alone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (View view : toHide) {
                    view.setVisibility(View.GONE);
                }
                for (FloatingActionButton view : toShow) {
                    view.show();
                }
            }
        }, fabResizeIn.getDuration());

        currentWizardPage = currentPage;
    }

    /**
     * Shrinks prev and done, hiding them when the shrink ends, and shows the progress button
     * spinning in indeterminate mode; updateWizardButtons later resets and hides it.
     */
    private void showCalculatingProgress() {
        Animation fabResizeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_resize_out);
        fabResizeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                prevButton.hide();
                doneButton.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fabResizeOut.setFillAfter(true);
        prevButton.startAnimation(fabResizeOut);
        doneButton.startAnimation(fabResizeOut);

        progressButton.setVisibility(View.VISIBLE);
        progressButton.setIndeterminateProgressMode(true);
        progressButton.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
    }

    /**
     * Maps the tax spinner position to the tax name sent to the service and shown in the result; 2
     * and 3 both give IPSI, and any other position gives null.
     */
    private String getTaxName(int taxId) {
        switch (taxId) {
            case 0:
                return "IVA";
            case 1:
                return "IGIC";
            case 2:
            case 3:
                return "IPSI";
        }
        return null;
    }

    /**
     * Label resource for the tariff code; an index outside 0 to 2 falls back to the general tariff
     * name.
     */
    private int getTariffCodeRes(int tariff) {
        switch (tariff) {
            case 0:
                return R.string.general_tariff_code;
            case 1:
                return R.string.nightly_tariff_code;
            case 2:
                return R.string.electric_vehicle_tariff_code;
        }
        return R.string.general_tariff;
    }
}
