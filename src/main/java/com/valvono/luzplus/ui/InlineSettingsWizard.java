package com.valvono.luzplus.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A small wizard inlined in a layout that presents to the user a sequence of pages with choice buttons
 * or a free-form (numeric) edit field. The pages are read from the XML resource given by the "script" attribute.
 */
public class InlineSettingsWizard extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Interface to decouple the wizard from the persistence and usage of settings.
     */
    public interface WizardListener {
        /**
         * Get the default value of a preference on an EDIT page that declares no default.
         *
         * @param preference      name of the preference that needs an initial value
         * @return the default value
         */
        String getDefaultValue(String preference);

        /**
         * Called before a value chosen or input by the user is written to the preferences.
         *
         * @param preference      name of the preference whose value will be saved if this returns true
         * @param oldValue        previous value of the preference, or null if none was stored yet
         * @param newValue        the value chosen/input by the user
         * @return true to save the value, or false to skip the update
         */
        boolean shouldSave(String preference, String oldValue, String newValue);

        /**
         * Transform a value of an EDIT page before it is shown in the edit field.
         *
         * @param preference name of the preference whose shown value will be updated
         * @param value      value loaded from the preferences or the default value
         * @return the value to display in the edit field for this preference
         */
        String filterValue(String preference, String value);

        /**
         * Transform a normalized edited value before it is saved.
         *
         * @param preference name of the preference corresponding to this value
         * @param value      the normalized value input by the user
         * @return the value to be saved for this preference
         */
        String transformSavedValue(String preference, String value);

        /**
         * Notify a listener when the user clicks inside the wizard.
         */
        void onInteraction();

        /**
         * Notify a listener when the wizard has finished and hidden itself.
         */
        void onWizardFinished(InlineSettingsWizard wizard);
    }

    /**
     * Implemented to detect when a user dismisses the keyboard using the Back button from within an EditText.
     */
    private interface KeyboardDismissListener {
        void onDismiss(TextView editText);
    }

    /**
     * Simple wizard page types that determine which buttons are shown.
     */
    public enum PAGE_TYPE {
        /**
         * Two localized "Yes"/"No" option buttons without having to declare the respective options manually.
         */
        YES_NO,
        /**
         * Buttons containing choices that are read out of the XML.
         */
        OPTIONS,
        /**
         * User free-form input in an edit field, with "Edit", "Next" and restore buttons.
         */
        EDIT
    }

    /**
     * Formatting of input and output values during and after editing for the {@link PAGE_TYPE#EDIT} pages.
     */
    public enum EDIT_TYPE {
        /**
         * Non-numeric input.
         */
        TEXT,
        /**
         * Numeric input without decimal digits.
         */
        NUMERIC,
        /**
         * Numeric input that allows decimal digits.
         */
        DECIMAL
    }

    /**
     * Top-level structure that represents all the information provided in the XML file.
     */
    private static class Script {
        /**
         * The title displayed at the top of the wizard.
         */
        String title;
        /**
         * The collection of all pages displayed by the wizard. Some may not be shown if their condition is not met.
         */
        List<Page> pages;
    }

    /**
     * A single page of the wizard.
     */
    private static class Page {
        /**
         * Condition that must be met for this page to be shown, or null to always show it.
         */
        Condition depends;
        /**
         * Type of wizard page.
         */
        PAGE_TYPE type;
        /**
         * Small explanation of what the user must provide as input.
         */
        String title;
        /**
         * Maximum number of lines to be shown in the title area. 0 means unrestricted.
         */
        int maxLines;
        /**
         * Multiple choices available to the user (single selection). Transitions to
         * the next page on selection unless the page is of the type EDIT.
         */
        List<Option> options;
        /**
         * Preference that will be saved for OPTIONS pages, or whose value is edited for EDIT pages.
         */
        String preference;
        /**
         * Whether the preference should be saved and loaded using the current market preferences.
         */
        boolean isMarket;
        /**
         * Details about the text edit for presenting or inputting a value.
         */
        EditSpec edit;
    }

    /**
     * Condition to show a page, specifying the required preference of another page and the value it must have.
     */
    private static class Condition {
        /**
         * Required preference.
         */
        String page;
        /**
         * Specific string value it should have, whatever its type. Used directly with equals().
         */
        String value;
    }

    /**
     * Represents one of a limited number of choices shown to the user, such as "Yes" and "No" as buttons.
     */
    private static class Option {
        /**
         * Textual label that will be shown in the button.
         */
        String label;
        /**
         * Value that will be saved into the preference.
         */
        String value;
        /**
         * Whether this option counts as selected while no value is saved.
         */
        boolean isDefault;
    }

    /**
     * Stores the details of a free-form input for a user to provide a precise value.
     */
    private static class EditSpec {
        /**
         * Type of edit that determines input format.
         */
        EDIT_TYPE type;
        /**
         * The default value to show if the preference doesn't exist.
         */
        String defaultValue;
    }

    /** Title of the current page, set by setPageContent(). */
    private final TextView pageTitle;
    /** Previous and Next buttons to move between pages. */
    private final View prevButton, nextButton;
    /** Field for showing and editing the value of the preference on EDIT pages. */
    private final EditorView editor;
    /** The main group of buttons that show the options of the current page. */
    private final List<Button> buttons;
    /** View that is faded out and in when moving between pages. */
    private final View mainArea;
    /** Callback to filter values and receive wizard events. */
    private WizardListener listener;
    /** Moves to the pending page, or finishes the wizard, once the fade-out ends. */
    private final Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            fading = false;
            // step is set to 0 only in goNext when a listener exists, so the listener is never
            // null here.
            if (step == 0) {
                hide();
                listener.onWizardFinished(InlineSettingsWizard.this);
            } else {
                // The index changes only once the fade-out ends, so the old page fades while still
                // showing its own content. The new content is swapped in at alpha 0, then faded
                // in.
                pageIndex += step;
                setPageContent(pageIndex);
                setPageButtons(pageIndex);
                animateIn();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            fading = false;
            // Still apply the pending page change.
            if (step != 0) {
                pageIndex += step;
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    private Script script;
    private int pageIndex = -1;  // -1 before the first page is shown
    private int step = 1;  // Direction of the pending page change, 0 once the wizard is finishing
    private boolean visible = false, editing = false;
    private boolean fading = false;  // true while a fade-out has its page change pending

    @SuppressLint("InflateParams")
    public InlineSettingsWizard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(GONE);
        // The script resource comes from the "script" attribute in the app namespace. A missing
        // attribute gives id 0, which is not a valid resource.
        parseScript(context.getResources().getXml(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/com.valvono.luzplus", "script", 0)));
        // With a null root, the layout parameters of the inflated root are not applied before
        // addView.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.inline_settings_layout, null);

        TextView titleView = (TextView) view.findViewById(R.id.inline_settings_title);
        AppUtils.setRegularFont(titleView);
        titleView.setText(script.title);

        mainArea = view.findViewById(R.id.inline_settings_main_area);
        pageTitle = (TextView) view.findViewById(R.id.inline_settings_page_title);
        AppUtils.setRegularFont(pageTitle);
        prevButton = view.findViewById(R.id.inline_settings_prev);
        prevButton.setVisibility(GONE);
        prevButton.setOnClickListener(this);
        nextButton = view.findViewById(R.id.inline_settings_next);
        nextButton.setOnClickListener(this);
        editor = (EditorView) view.findViewById(R.id.inline_settings_page_edit);
        AppUtils.setRegularFont(editor);
        // Back on the keyboard is handled as a click on button 1, which is Cancel while editing.
        editor.setOnKeyboardDismiss(new KeyboardDismissListener() {
            @Override
            public void onDismiss(TextView v) {
                onClick(buttons.get(1));
            }
        });
        buttons = new ArrayList<>();
        buttons.add((Button) view.findViewById(R.id.inline_settings_button1));
        buttons.add((Button) view.findViewById(R.id.inline_settings_button2));
        buttons.add((Button) view.findViewById(R.id.inline_settings_button3));
        buttons.add((Button) view.findViewById(R.id.inline_settings_button4));
        int count = buttons.size();
        for (int i = 0; i < count; i++) {
            Button button = buttons.get(i);
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);
            AppUtils.setRegularFont(button);
            button.setTag(i);
        }
        addView(view);
    }

    public InlineSettingsWizard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onClick(View view) {
        if (listener != null)
            listener.onInteraction();
        if (view instanceof Button) {
            // The tag set in the constructor is the button's position, used as the option index.
            int which = (int) view.getTag();
            // Clicks before the first page is loaded (index -1) or past the end are ignored, and
            // so are clicks while the page fades out, as the page change is already under way.
            if (fading || pageIndex < 0 || pageIndex > script.pages.size() - 1)
                return;
            Page currentPage = script.pages.get(pageIndex);
            String preference = currentPage.preference;
            if (currentPage.type.equals(PAGE_TYPE.EDIT)) {
                // Restore button. The editor shows the default after filterValue and locale
                // formatting. The saved value is the default before filtering. Float.parseFloat
                // needs that default in plain dot-decimal form; a TEXT default is shown as it is.
                if (which == 2) {
                    String oldValue, newValue = currentPage.edit.defaultValue;
                    if (listener != null) {
                        if (newValue == null)
                            newValue = listener.getDefaultValue(preference);
                        oldValue = newValue;
                        newValue = listener.filterValue(preference, newValue);
                    } else {
                        oldValue = newValue;
                    }
                    DecimalFormat format;
                    if (currentPage.edit.type.equals(EDIT_TYPE.NUMERIC)) {
                        format = AppUtils.getDefaultDecimalFormat();
                    } else {
                        format = AppUtils.getDecimalFormat(getContext());
                    }
                    if (!currentPage.edit.type.equals(EDIT_TYPE.TEXT))
                        newValue = format.format(Float.parseFloat(newValue));
                    editor.setText(newValue);
                    editor.setOldValue(newValue);
                    // Saves oldValue, the unfiltered default, not the formatted text shown in the
                    // editor.
                    savePreference(currentPage, preference, oldValue);
                    return;
                } else if (!editing) {
                    if (which == 0) {
                        try {
                            enterEditMode(currentPage.edit, true);
                        } catch (ParseException ignored) {
                        }
                    } else if (listener != null) {
                        goNext();
                    }
                } else {
                    if (which == 0) {
                        try {
                            // While editing, the field holds the US-form value set by
                            // enterEditMode. It is localized for display and stored as oldValue so
                            // a later Cancel reverts to it. It is then normalized again for
                            // saving. TEXT is kept as typed.
                            String newValue = editor.getText().toString();
                            if (currentPage.edit.type.equals(EDIT_TYPE.NUMERIC))
                                newValue = localizeInteger(newValue);
                            else if (currentPage.edit.type.equals(EDIT_TYPE.DECIMAL))
                                newValue = localizeDecimal(newValue);
                            editor.setText(newValue);
                            editor.setOldValue(newValue);
                            if (!currentPage.edit.type.equals(EDIT_TYPE.TEXT))
                                newValue = normalizeDecimal(newValue);
                            if (listener != null)
                                newValue = listener.transformSavedValue(preference, newValue);
                            savePreference(currentPage, preference, newValue);
                        } catch (ParseException ignored) {
                        }
                    } else {
                        // Cancel, including the keyboard Back path, puts back the value shown
                        // before editing began.
                        editor.setText(editor.getOldValue());
                    }
                    // Runs after both OK and Cancel, including when parsing failed.
                    exitEditMode();
                }
            } else {
                // which indexes the options directly. Buttons beyond the option count are hidden,
                // so only existing options can be clicked.
                Option option = currentPage.options.get(which);
                savePreference(currentPage, currentPage.preference, option.value);
                goNext();
            }
        } else if (view.equals(nextButton)) {
            goNext();
        } else if (view.equals(prevButton)) {
            goPrevious();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        CharSequence description = view.getContentDescription();
        if (description != null) {
            Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        visible = savedState.visible;
        // For an EDIT page, setPageButtons calls exitEditMode, which clears editing again. A
        // restored EDIT page therefore shows the read-only field.
        editing = savedState.editing;
        pageIndex = savedState.pageIndex;
        if (visible) {
            setVisibility(VISIBLE);
            setPageContent(pageIndex);
            setPageButtons(pageIndex);
        }
        // Set after setPageContent so the saved pre-edit value replaces the one just loaded from
        // the preferences.
        editor.setText(savedState.value);
        editor.setOldValue(savedState.value);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.visible = visible;
        savedState.editing = editing;
        savedState.pageIndex = pageIndex;
        // Only the value confirmed before editing is kept. Text typed but not confirmed with OK is
        // dropped.
        savedState.value = editor.getOldValue();
        return savedState;
    }

    /**
     * Turn the buttons into OK/Cancel and make the editor editable with the keyboard shown.
     *
     * @param spec    details of the edit on the current page
     * @param convert whether to convert the shown numeric value to the US locale for editing
     * @throws ParseException if the shown value cannot be converted
     */
    private void enterEditMode(EditSpec spec, boolean convert) throws ParseException {
        // The field shows values in the current locale. They are converted to US form here so the
        // numeric keyboard can edit them. TEXT pages keep their text and input type.
        if (convert && spec.type.equals(EDIT_TYPE.NUMERIC)) {
            editor.setText(normalizeInteger(editor.getText().toString()));
            // Without TYPE_NUMBER_FLAG_SIGNED or the decimal flag, the keyboard offers digits
            // only.
            editor.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (convert && spec.type.equals(EDIT_TYPE.DECIMAL)) {
            editor.setText(normalizeDecimal(editor.getText().toString()));
            editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        prevButton.setVisibility(GONE);
        nextButton.setVisibility(GONE);
        buttons.get(0).setText(R.string.ok);
        buttons.get(0).setContentDescription(getContext().getString(R.string.ok));
        buttons.get(1).setText(R.string.cancel);
        buttons.get(1).setContentDescription(getContext().getString(R.string.cancel));
        buttons.get(2).setVisibility(GONE);
        buttons.get(2).setContentDescription(null);
        editor.setFocusable(true);
        editor.setFocusableInTouchMode(true);
        editor.setClickable(true);
        editor.setSelectAllOnFocus(true);
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL comes from the Enter key rather than an IME action button. Any other
                // action confirms like OK. Returning false leaves the default handling in place.
                if (actionId != EditorInfo.IME_NULL)
                    onClick(buttons.get(0));
                return false;
            }
        });
        editor.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
        editing = true;
    }

    /**
     * Restore the Edit/Next/restore buttons, make the editor read-only and hide the keyboard.
     */
    private void exitEditMode() {
        buttons.get(0).setText(R.string.edit);
        buttons.get(0).setContentDescription(getContext().getString(R.string.edit));
        buttons.get(1).setText(R.string.next);
        buttons.get(1).setContentDescription(getContext().getString(R.string.next));
        buttons.get(2).setVisibility(VISIBLE);
        buttons.get(2).setContentDescription(getContext().getString(R.string.restore));
        editor.setFocusable(false);
        editor.setFocusableInTouchMode(false);
        editor.setClickable(false);
        // Resets the numeric input type set by enterEditMode.
        editor.setInputType(InputType.TYPE_CLASS_TEXT);
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editor.getWindowToken(), 0);
        editing = false;
        // Brings back the Previous and Next buttons that enterEditMode hid.
        setWizardFlowButtons(pageIndex);
    }

    /**
     * Set the listener that receives the events of this wizard.
     *
     * @see WizardListener
     */
    public void setOnWizardEventListener(WizardListener listener) {
        this.listener = listener;
    }

    public void show() {
        // resetState sets the index to -1 and step to 1, so goNext targets the first page whose
        // condition is met.
        resetState();
        setVisibility(VISIBLE);
        goNext();  // First page will become visible upon load
        visible = true;
    }

    public void hide() {
        setVisibility(GONE);
        resetState();
        visible = false;
    }

    public boolean isShowing() {
        return visible;
    }

    public boolean isAtFirstPage() {
        // Also true before the first page is shown, when the index is -1.
        return pageIndex <= 0;
    }

    /**
     * Pages whose condition fails are skipped by moving pageIndex ahead at once, and only the last
     * step is animated. For example, from page 0 with page 1 unmet and page 2 met, pageIndex
     * becomes 1 and the fade-out then lands on 2. If every remaining page is unmet, the recursion
     * reaches the last index and the wizard finishes.
     */
    public void goNext() {
        if (step == 0 || fading)  // Already ending or changing page
            return;
        // The wizard can finish only when a listener is set, because finishing calls
        // onWizardFinished on it. Without a listener, the last page stays shown. With no pages at
        // all, an index of -1 already counts as the last page.
        if (pageIndex >= script.pages.size() - 1) {
            if (listener != null) {
                step = 0;
                animateOut();
            }
        } else {
            if (pageIndex + 1 < script.pages.size()) {
                Page nextPage = script.pages.get(pageIndex + 1);
                if (!dependsSatisfied(nextPage.depends)) {
                    pageIndex++;
                    goNext();
                    return;
                }
            }
            step = 1;
            animateOut();  // pageIndex advances by step once the fade-out ends
        }
    }

    public void goPrevious() {
        // step 0 means the wizard is finishing, so navigation is ignored until resetState.
        if (step == 0 || fading)  // Already ending or changing page
            return;
        if (pageIndex > 0) {
            if (pageIndex - 1 >= 0) {
                Page previousPage = script.pages.get(pageIndex - 1);
                if (!dependsSatisfied(previousPage.depends)) {
                    pageIndex--;
                    goPrevious();
                    return;
                }
            }
            // Like goNext, unmet earlier pages are passed over by moving pageIndex before the
            // animation.
            step = -1;
            animateOut();
        }
    }

    private void animateOut() {
        fading = true;
        AnimatorSet animation = new AnimatorSet();
        Animator fadeout = ObjectAnimator.ofFloat(mainArea, "alpha", 1f, 0f);
        animation.setInterpolator(new LinearInterpolator());
        // Only the fade-out has the listener, so the page change and finishing happen exactly when
        // the content is invisible.
        animation.addListener(animationListener);
        // 200 ms out plus 200 ms in, so 400 ms per page change.
        animation.setDuration(200);
        animation.play(fadeout);
        animation.start();
    }

    private void animateIn() {
        AnimatorSet animation = new AnimatorSet();
        Animator fadein = ObjectAnimator.ofFloat(mainArea, "alpha", 0f, 1f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(200);
        animation.play(fadein);
        animation.start();
    }

    /**
     * Show the title of a page and, for EDIT pages, fill in the edit field with the saved value
     * or the default, formatted for the current locale.
     *
     * @param index zero-based index of the page to be shown; out of range finishes the wizard
     */
    private void setPageContent(int index) {
        // An index out of range hides the wizard and calls the listener, which must then be set.
        if (index >= 0 && index < script.pages.size()) {
            setWizardFlowButtons(index);
            Page currentPage = script.pages.get(index);
            pageTitle.setText(currentPage.title);
            pageTitle.setVisibility(VISIBLE);
            // 0 leaves the title's current line limit unchanged.
            if (currentPage.maxLines != 0)
                pageTitle.setMaxLines(currentPage.maxLines);
            if (currentPage.type.equals(PAGE_TYPE.EDIT)) {
                String preference = currentPage.preference;
                SharedPreferences current = preferencesFor(currentPage);
                String defaultValue = currentPage.edit.defaultValue;
                // Value lookup order: the stored value, else the XML default, else the listener's
                // default when the XML declares none.
                String value = current.getString(preference, listener != null && defaultValue == null ? listener.getDefaultValue(preference) : defaultValue);
                // The listener may format the value before it is shown
                if (listener != null)
                    value = listener.filterValue(preference, value);
                // Stored values are in US form. If localizing fails, the raw value is shown.
                if (currentPage.edit.type.equals(EDIT_TYPE.DECIMAL)) {
                    try {
                        value = localizeDecimal(value);
                    } catch (ParseException ignored) {  // The unformatted value is shown instead
                    }
                }
                if (currentPage.edit.type.equals(EDIT_TYPE.NUMERIC)) {
                    try {
                        value = localizeInteger(value);
                    } catch (ParseException ignored) {  // The unformatted value is shown instead
                    }
                }
                editor.setText(value);
                editor.setOldValue(value);
                editor.setVisibility(VISIBLE);
            } else {
                editor.setVisibility(GONE);
            }
        } else {
            hide();
            listener.onWizardFinished(this);
        }
    }

    /**
     * Render the options of a page into the buttons, highlighting the saved or default choice,
     * and hide the buttons that are not needed.
     *
     * @param index zero-based index of the page to be shown; out of range finishes the wizard
     */
    private void setPageButtons(int index) {
        if (index >= 0 && index < script.pages.size()) {
            Page currentPage = script.pages.get(index);
            String preference = currentPage.preference;
            // null when nothing is stored. In that case the option marked isDefault is
            // highlighted.
            String savedValue = preferencesFor(currentPage).getString(preference, null);
            List<Option> choices = currentPage.options;
            // At most four buttons exist, so options past the fourth are never shown.
            int count = Math.min(choices.size(), buttons.size());
            for (int i = 0; i < count; i++) {
                Option current = choices.get(i);
                Button currentButton = buttons.get(i);
                currentButton.setText(current.label);
                currentButton.setVisibility(VISIBLE);
                // With two or three buttons, the outer labels lean toward the middle so the group
                // reads as centered.
                if (count == 2) {
                    if (i == 0)
                        currentButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    if (i == 1)
                        currentButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                } else if (count == 3) {
                    if (i == 0)
                        currentButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    if (i == 1)
                        currentButton.setGravity(Gravity.CENTER);
                    if (i == 2)
                        currentButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                } else {
                    currentButton.setGravity(Gravity.CENTER);
                }
                // EDIT buttons are actions, not choices, so none of them is shown as unselected.
                if (currentPage.type.equals(PAGE_TYPE.EDIT)) {
                    currentButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                } else if (current.value.equals(savedValue) || (savedValue == null && current.isDefault)) {
                    currentButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    currentButton.setTextColor(ContextCompat.getColor(getContext(), R.color.inline_wizard_unselected_button));
                }
            }
            for (int i = count; i < buttons.size(); i++) {
                buttons.get(i).setVisibility(GONE);
            }
            // Sets the Edit/Next/restore labels and descriptions and the Previous/Next visibility
            // for this page.
            if (currentPage.type.equals(PAGE_TYPE.EDIT))
                exitEditMode();
        } else {
            hide();
            listener.onWizardFinished(this);
        }
    }

    private void setWizardFlowButtons(int index) {
        // Previous is hidden on the first page.
        prevButton.setVisibility((index > 0) ? VISIBLE : GONE);
        nextButton.setVisibility(VISIBLE);
    }

    private void resetState() {
        pageIndex = -1;
        step = 1;
        pageTitle.setText("");
        pageTitle.setVisibility(GONE);
        editor.setText("");
        editor.setVisibility(GONE);
        int count = buttons.size();
        for (int i = 0; i < count; i++) {
            Button button = buttons.get(i);
            button.setText("");
            button.setVisibility(GONE);
        }
    }

    /**
     * Build the wizard from an XML resource made of wizard, page, buttons, button, edit and depends elements.
     *
     * @throws IllegalArgumentException if the resource cannot be read or is malformed
     */
    private void parseScript(XmlResourceParser parser) {
        // The wizard element must come before any page, since it creates the page list. Otherwise
        // adding a page throws a NullPointerException, which is rethrown as
        // IllegalArgumentException.
        Script script = new Script();
        try {
            int eventType = parser.getEventType();
            Page currentPage = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "wizard":
                            script.title = readLocalizedAttribute(parser, "title");
                            script.pages = new ArrayList<>();
                            break;
                        case "page":
                            currentPage = new Page();
                            // type is required. A missing value makes Enum.valueOf throw
                            // NullPointerException. An unknown name throws
                            // IllegalArgumentException.
                            currentPage.type = PAGE_TYPE.valueOf(parser.getAttributeValue(null, "type"));
                            currentPage.title = readLocalizedAttribute(parser, "title");
                            currentPage.maxLines = 0;
                            String attribute = parser.getAttributeValue(null, "maxlines");
                            if (attribute != null)
                                currentPage.maxLines = Integer.parseInt(attribute);
                            currentPage.preference = parser.getAttributeValue(null, "preference");
                            currentPage.isMarket = Boolean.parseBoolean(parser.getAttributeValue(null, "isMarket"));
                            currentPage.options = new ArrayList<>();
                            // YES_NO pages get "true" and "false" values with Yes as the default.
                            // These must be plain booleans as strings so depends conditions can
                            // compare them.
                            if (currentPage.type.equals(PAGE_TYPE.YES_NO)) {
                                Option option = new Option();
                                option.label = getContext().getString(R.string.yes);
                                option.value = "true";
                                option.isDefault = true;
                                currentPage.options.add(option);
                                option = new Option();
                                option.label = getContext().getString(R.string.no);
                                option.value = "false";
                                currentPage.options.add(option);
                            } else if (currentPage.type.equals(PAGE_TYPE.EDIT)) {
                                Option option = new Option();
                                option.label = getContext().getString(R.string.edit);
                                option.value = "edit";
                                option.isDefault = true;
                                currentPage.options.add(option);
                                option = new Option();
                                option.label = getContext().getString(R.string.next);
                                option.value = "next";
                                currentPage.options.add(option);
                                option = new Option();
                                option.label = "\u00ab";
                                option.value = "reset";
                                currentPage.options.add(option);
                            }
                            break;
                        case "edit":
                            if (currentPage == null) {
                                parser.next();
                                continue;
                            }
                            EditSpec spec = new EditSpec();
                            spec.defaultValue = readLocalizedAttribute(parser, "default");
                            spec.type = EDIT_TYPE.valueOf(parser.getAttributeValue(null, "type"));
                            currentPage.edit = spec;
                            break;
                        case "buttons":
                            if (currentPage == null) {
                                parser.next();
                                continue;
                            }
                            // A buttons element drops the built-in options so only the declared
                            // button elements remain.
                            currentPage.options.clear();
                            break;
                        case "button":
                            if (currentPage == null) {
                                parser.next();
                                continue;
                            }
                            Option option = new Option();
                            option.label = readLocalizedAttribute(parser, "label");
                            option.value = parser.getAttributeValue(null, "value");
                            attribute = parser.getAttributeValue(null, "default");
                            // Only a value that parses as true marks the default. A missing or
                            // other value means not default.
                            option.isDefault = (attribute != null && Boolean.parseBoolean(attribute));
                            currentPage.options.add(option);
                            break;
                        case "depends":
                            if (currentPage == null) {
                                parser.next();
                                continue;
                            }
                            Condition condition = new Condition();
                            condition.page = parser.getAttributeValue(null, "page");
                            condition.value = parser.getAttributeValue(null, "value");
                            // Only one condition per page is kept. A later depends element
                            // replaces an earlier one.
                            currentPage.depends = condition;
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("page")) {
                        // A page is added at its end tag, so nested edit, buttons and depends
                        // elements have already been applied to it.
                        script.pages.add(currentPage);
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException | NullPointerException e) {
            throw new IllegalArgumentException(e);
        } finally {
            parser.close();
        }
        this.script = script;
    }

    /**
     * @return the string of a resource reference attribute, else the raw attribute value, or null if the attribute is not set
     */
    private String readLocalizedAttribute(XmlResourceParser parser, String attributeName) {
        // A resource reference such as a string resource is resolved to its text. A literal
        // attribute is returned as written.
        int attributeResourceId = parser.getAttributeResourceValue(null, attributeName, 0);
        if (attributeResourceId != 0) {
            return getContext().getString(attributeResourceId);
        } else {
            return parser.getAttributeValue(null, attributeName);
        }
    }

    /**
     * @param value string representation in the current locale of an integer (truncated if necessary)
     * @return decimal representation in the US locale
     * @throws ParseException on invalid input
     */
    private String normalizeInteger(String value) throws ParseException {
        DecimalFormat format = AppUtils.getDefaultDecimalFormat();
        Number original = format.parse(value);
        // intValue truncates toward zero, so "12.7" becomes 12 and "-3.9" becomes -3.
        int number = original.intValue();
        format = AppUtils.createDecimalFormat(Locale.US);
        return format.format(number);
    }

    /**
     * @param value decimal representation in the US locale
     * @return string representation in the current locale of an integer (truncated if necessary)
     * @throws ParseException on invalid input
     */
    private String localizeInteger(String value) throws ParseException {
        DecimalFormat format = AppUtils.createDecimalFormat(Locale.US);
        Number original = format.parse(value);
        // Truncates like normalizeInteger before formatting in the current locale.
        int number = original.intValue();
        format = AppUtils.getDefaultDecimalFormat();
        return format.format(number);
    }

    /**
     * @param value string representation in the current locale of a floating-point number
     * @return decimal representation in the US locale
     * @throws ParseException on invalid input
     */
    private String normalizeDecimal(String value) throws ParseException {
        DecimalFormat format = AppUtils.getDecimalFormat(getContext());
        Number original = format.parse(value);
        // A float keeps about seven significant digits. For example, 16777217 comes back as
        // 16777216.
        float number = original.floatValue();
        format = AppUtils.createDecimalFormat(getContext(), Locale.US);
        return format.format(number);
    }

    /**
     * @param value decimal representation in the US locale
     * @return string representation in the current locale of a floating-point number
     * @throws ParseException on invalid input
     */
    private String localizeDecimal(String value) throws ParseException {
        DecimalFormat format = AppUtils.createDecimalFormat(getContext(), Locale.US);
        Number original = format.parse(value);
        // Same float precision limit as normalizeDecimal.
        float number = original.floatValue();
        format = AppUtils.getDecimalFormat(getContext());
        return format.format(number);
    }

    private SharedPreferences preferencesFor(Page currentPage) {
        // Loading and saving both go through here, so a page always reads from the same store it
        // writes to.
        if (currentPage.isMarket) {
            return AppPreferences.getCurrentMarketPreferences(getContext());
        } else {
            return AppPreferences.getDefaultPreferences(getContext());
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void savePreference(Page currentPage, String preference, String value) {
        SharedPreferences defaults = preferencesFor(currentPage);
        // null when the preference has not been stored yet, as documented for shouldSave.
        String oldValue = defaults.getString(preference, null);
        if (listener == null || listener.shouldSave(preference, oldValue, value)) {
            SharedPreferences.Editor editor = defaults.edit();
            editor.putString(preference, value);
            // apply() writes in the background. The in-memory value is visible to reads right
            // away.
            editor.apply();
        }
    }

    private boolean dependsSatisfied(Condition condition) {
        // A page with no condition, or a condition without a page, is always shown.
        if (condition != null && condition.page != null) {
            for (Page page : script.pages) {
                if (page.preference.equals(condition.page)) {
                    // The value is read from the matched page's own store. If nothing is stored,
                    // its first default option is used, for example "true" on a YES_NO page.
                    String pageValue = preferencesFor(page).getString(page.preference, getDefaultValue(page));
                    // Values are compared as strings, so "1" does not match "1.0".
                    if (pageValue != null && pageValue.equals(condition.value))
                        return true;
                }
            }
            // No page with that preference, or no match on any of them, hides the page.
            return false;
        }
        return true;
    }

    /**
     * @param page page whose default option is looked up
     * @return the value of the first default option, or null if there is none
     */
    private String getDefaultValue(Page page) {
        if (page.options != null) {
            for (Option current : page.options) {
                if (current.isDefault)
                    return current.value;
            }
        }
        return null;
    }

    /**
     * Edit field that remembers the value shown before editing and reports a BACK key press
     * from the keyboard.
     */
    public static class EditorView extends AppCompatEditText {

        private KeyboardDismissListener dismissListener;
        private String oldValue = "";

        public EditorView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * The value that was the editor contents before editing the current contents.
         */
        public String getOldValue() {
            return oldValue;
        }

        /**
         * Set the value that was the editor contents previously so the client can restore that value if requested.
         */
        public void setOldValue(String oldValue) {
            this.oldValue = oldValue;
        }

        /**
         * @param listener will be called when a BACK KeyEvent is received.
         */
        public void setOnKeyboardDismiss(KeyboardDismissListener listener) {
            dismissListener = listener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A NullPointerException from the superclass touch handling is absorbed. The field
            // requests focus and reports the event as unhandled.
            try {
                return super.onTouchEvent(event);
            } catch (NullPointerException npe) {
                requestFocus();
                return false;
            }
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Only the key-up of Back is reported, so one press gives one dismiss call.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (dismissListener != null)
                    dismissListener.onDismiss(this);
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * writeToParcel and the Parcel constructor must read and write the fields in the same order.
     */
    public static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        boolean visible, editing;
        int pageIndex;
        String value;

        SavedState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visible ? 1 : 0);
            dest.writeInt(editing ? 1 : 0);
            dest.writeInt(pageIndex);
            dest.writeString(value);
        }

        private SavedState(Parcel in) {
            super(in);
            visible = (in.readInt() == 1);
            editing = (in.readInt() == 1);
            pageIndex = in.readInt();
            value = in.readString();
        }
    }
}
