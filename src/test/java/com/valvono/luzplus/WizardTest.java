/*
 * Drives the inline settings wizard on the PVPC screen through its buttons and through Back. After
 * every click, click() advances the looper by 500 ms so page fades finish before the next page is
 * read. Prices are shown in €/MWh while AppPreferences stores €/kWh, so the test checks that the
 * conversion works both ways. It also checks that the reference-active choice decides which pages
 * follow, that Back steps back and then closes the wizard, and that a double tap during a fade
 * advances only one page.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valvono.luzplus.fragments.PVPCFragment;
import com.valvono.luzplus.ui.InlineSettingsWizard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The current-price wizard's rules: conditions between pages, the unit of an edited price, restore and Back. */
@RunWith(LuzPlusTestRunner.class)
public class WizardTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private InlineSettingsWizard wizard;

	private void click(int id) {
		wizard.findViewById(id).performClick();
		// 500 ms covers the page's fade, so the next page is in place before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private String text(int id) {
		return ((TextView) wizard.findViewById(id)).getText().toString();
	}

	@Test
	public void pagesFollowTheirConditionsAndPricesAreEditedInTheShownUnit() {
		AppPreferences.markFirstRunComplete(context);
		// The first run is marked done and the stored version is set above any real one, so the
		// activity opens straight on the PVPC screen that the wizard belongs to.
		AppPreferences.setVersionCode(context, Integer.MAX_VALUE);
		AppPreferences.setPriceUnit(context, "emwh");
		LuzPlusActivity activity = Robolectric.buildActivity(LuzPlusActivity.class).setup().get();
		PVPCFragment fragment = (PVPCFragment) activity.getSupportFragmentManager().findFragmentByTag("pvpc");
		View screen = fragment.getView();
		wizard = screen.findViewById(R.id.current_price_settings);
		screen.findViewById(R.id.current_price_settings_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		click(R.id.inline_settings_next);
		click(R.id.inline_settings_button1);

		// Reference price on: its page comes next, the stored €/kWh default shown in €/MWh
		assertEquals(context.getString(R.string.wizard_reference_price), text(R.id.inline_settings_page_title));
		// The stored default of 0.12 €/kWh is shown as 120 €/MWh.
		assertEquals("120", text(R.id.inline_settings_page_edit));
		click(R.id.inline_settings_button1);
		((TextView) wizard.findViewById(R.id.inline_settings_page_edit)).setText("150.5");
		click(R.id.inline_settings_button1);
		// 150.5 typed in €/MWh is stored as 150.5 / 1000 = 0.1505 €/kWh.
		assertEquals(0.1505f, AppPreferences.getReferencePrice(context, 0), 1e-6);
		assertEquals("150.5", text(R.id.inline_settings_page_edit));
		// The third button restores the default, 0.12 stored and 120 shown.
		click(R.id.inline_settings_button3);
		assertEquals("120", text(R.id.inline_settings_page_edit));
		assertEquals(0.12f, AppPreferences.getReferencePrice(context, 0), 1e-6);

		// Back goes to the previous page; reference price off skips both reference pages
		assertTrue(fragment.handleMenuKey(KeyEvent.KEYCODE_BACK, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The second button on the reference-active page turns it off and goes straight to the
		// percent-band page.
		click(R.id.inline_settings_button2);
		assertEquals(context.getString(R.string.wizard_percent_band), text(R.id.inline_settings_page_title));
		fragment.handleMenuKey(KeyEvent.KEYCODE_BACK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(context.getString(R.string.wizard_reference_price_active), text(R.id.inline_settings_page_title));
		fragment.handleMenuKey(KeyEvent.KEYCODE_BACK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		fragment.handleMenuKey(KeyEvent.KEYCODE_BACK, null);
		// A further Back closes the wizard and also clears the selected state of the button that
		// opened it.
		assertFalse(wizard.isShowing());
		assertFalse(screen.findViewById(R.id.current_price_settings_button).isSelected());

		// A second tap on an option while the page fades out moves on one page only
		screen.findViewById(R.id.current_price_settings_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// This tap is not idled, so the second tap lands while the first page is still fading.
		// Only one page advance must result.
		wizard.findViewById(R.id.inline_settings_button1).performClick();
		click(R.id.inline_settings_button1);
		assertEquals(context.getString(R.string.wizard_reference_price_active), text(R.id.inline_settings_page_title));
		// The first page's first option sets the unit to ekwh.
		assertEquals("ekwh", AppPreferences.getCurrentPriceUnit(context));
	}
}
