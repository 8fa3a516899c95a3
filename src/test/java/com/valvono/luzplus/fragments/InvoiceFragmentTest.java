/*
 * Drives the invoice wizard of LuzPlusActivity against the server that StandInServer starts, then
 * checks the result panel, its lines, the estimation note, the state kept across recreation and
 * the printed PDF. setUp makes AsyncTask work run on the calling thread, and the main looper only
 * advances when the test says so. For that reason every helper that clicks or waits also idles the
 * looper, so posted work and animations can go on. calculate is the common path: it fills the
 * pages, presses done and polls the progress button until it leaves its indeterminate state.
 */
package com.valvono.luzplus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.dd.CircularProgressButton;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.LuzPlusActivity;
import com.valvono.luzplus.LuzPlusTestRunner;
import com.valvono.luzplus.R;
import com.valvono.luzplus.TestSetup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Calendar;

import standin.StandInServer;

/** The invoice simulator as LuzPlusActivity shows it (extra "fragment" = "invoice"), with the stand-in service. */
@RunWith(LuzPlusTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {PrintToPdf.PrintManagerShadow.class, PrintToPdf.PdfDocumentShadow.class})
public class InvoiceFragmentTest {
	// A fresh folder for each test, used as the print output directory so each test sees only its
	// own PDF.
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<LuzPlusActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Started first so the server is up before the wizard sends any request.
		StandInServer.start();
		TestSetup.runWorkInline(context);
		// AsyncTask work now runs on whichever thread executes it, so a task finishes inside the
		// looper step that starts it instead of on a background pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildActivity(LuzPlusActivity.class,
				new Intent(context, LuzPlusActivity.class).putExtra("fragment", "invoice")).setup().visible();
		// Runs the tasks already due without moving the clock.
		idle(0);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private <T extends View> T view(int id) {
		return controller.get().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		// Half a second of looper time lets any transition or dialog the click started finish
		// before the next step.
		idle(500);
	}

	/** Today plus the given days, at midnight. */
	private static Calendar day(int days) {
		Calendar calendar = AppUtils.getCalendar();
		AppUtils.clearTimeFields(calendar, Calendar.DAY_OF_YEAR);
		// Calendar.add on DAY_OF_YEAR rolls over month and year ends, so day(-20) early in a month
		// lands in the month before.
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return calendar;
	}

	/** Picks a date in the dialog that the date field opens. */
	private void pick(int field, Calendar date) {
		click(field);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the month
		// passes through unchanged.
		dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// Pressing the positive button hands the date to the dialog's listener; idle(0) then runs
		// what that posts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** Fills the wizard's pages (supply, period, consumption, other charges) and asks for the invoice: its answer is in. */
	private void calculate(String potency, int consumption) throws Exception {
		((EditText) view(R.id.potency_value)).setText(potency);
		// The potency sits on the supply page; two presses go past the period page to the
		// consumption page.
		click(R.id.invoice_wizard_next);
		click(R.id.invoice_wizard_next);
		((EditText) view(R.id.period_1).findViewById(R.id.consumption_value)).setText(String.valueOf(consumption));
		// This press reaches the other-charges page, and done then sends the request.
		click(R.id.invoice_wizard_next);
		click(R.id.invoice_wizard_done);
		// Each round sleeps 50 ms of real time so the answer can come back from the server's
		// thread, then advances the looper 50 ms to deliver it. After 60 rounds, about three
		// seconds, polling stops without failing.
		for (int i = 0; i < 60 && ((CircularProgressButton) view(R.id.invoice_wizard_progressbar)).getProgress() == CircularProgressButton.INDETERMINATE_STATE_PROGRESS; i++) {
			Thread.sleep(50);
			idle(50);
		}
		// A last 100 ms lets the button's state change and the first updates of the result run.
		idle(100);
	}

	/** Whether a text view of the window shows the text. */
	private static boolean shows(View view, String text) {
		// The first matching TextView decides the answer: its isShown is returned even when false,
		// and no later view is looked at.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view.isShown();
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static float amount(String shown) throws Exception {
		// parse reads the leading number and ignores what follows, such as a currency suffix. "0"
		// is returned as 0 without parsing.
		return shown.equals("0") ? 0 : AppUtils.createDecimalFormat("#,##0.00").parse(shown).floatValue();
	}

	@Test
	public void invoiceForAMonthComesBackWithItsBreakdownAndPrintsToPdf() throws Exception {
		// Ticked before calculating, so the social bonus applies to this invoice.
		view(R.id.check_social_bonus).performClick();
		// 4.6 is written in the default locale's format, as a person would type it there.
		calculate(NumberFormat.getInstance().format(4.6), 250);
		idle(1500);

		assertEquals(View.VISIBLE, view(R.id.group_result).getVisibility());
		assertEquals(context.getString(R.string.invoice_text), text(R.id.text_invoice));
		assertEquals(View.GONE, view(R.id.invoice_note).getVisibility());
		assertTrue(text(R.id.text_breakdown_concept), text(R.id.text_breakdown_concept).startsWith("p1: 250 kWh x "));
		// The breakdown's amount column starts with the energy line's amount.
		assertTrue(text(R.id.text_breakdown_amount).startsWith(text(R.id.invoice_teu_amount)));
		// The social bonus takes 25 % off energy and potency
		float energyAndPotency = amount(text(R.id.invoice_teu_amount)) + amount(text(R.id.invoice_tpu_amount));
		// The tolerance allows for amounts shown rounded to cents. For example, energy 30.00 and
		// potency 12.00 make 42.00, so the bonus must read about -10.50.
		assertEquals(-energyAndPotency / 4, amount(text(R.id.invoice_socialbonus_amount)), 0.006);
		assertEquals(View.VISIBLE, view(R.id.invoice_socialbonus_result).getVisibility());
		// The result slides in, then the print button grows in
		Frames.run(controller.get());
		assertEquals(View.VISIBLE, view(R.id.print_invoice_button).getVisibility());
		Frames.picture(controller.get(), "invoice");

		PrintToPdf.outputDir = folder.getRoot();
		click(R.id.print_invoice_button);
		// Listing right after the click works because the print shadow lays out and writes the
		// whole job before print returns.
		File[] printed = folder.getRoot().listFiles();
		assertEquals(1, printed.length);
		byte[] pdf = Files.readAllBytes(printed[0].toPath());
		// Only the first eight bytes are decoded, enough to see the "%PDF-" header.
		assertTrue(new String(pdf, 0, 8, "US-ASCII").startsWith("%PDF-"));
		assertTrue(pdf.length > 10000);
		if (System.getProperty("pictures.dir") != null) Files.write(new File(System.getProperty("pictures.dir"), "invoice.pdf").toPath(), pdf);
	}

	/** Shown as a person sees it: visible, and not shrunk or faded out. */
	private void assertShown(int id) {
		View button = view(id);
		assertTrue(button.isShown());
		// The product is exactly 1 only when the view has finished fading and growing in; alpha 1
		// with a scale of 0.5 gives 0.5 and fails.
		assertEquals(1f, button.getAlpha() * button.getScaleX() * button.getScaleY(), 0f);
	}

	@Test
	public void aClosedResultGivesBackTheWizardAndTheTariffForASecondInvoice() throws Exception {
		calculate(NumberFormat.getInstance().format(4.6), 120);
		Frames.run(controller.get());
		String first = text(R.id.invoice_amount);
		// While a result is shown the action bar is in standard mode; closing the result brings
		// back list mode with its tariff selector.
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, controller.get().getSupportActionBar().getNavigationMode());

		click(R.id.close_invoice_button);
		Frames.run(controller.get());
		assertEquals(View.GONE, view(R.id.group_result).getVisibility());
		assertShown(R.id.invoice_wizard_prev);
		assertShown(R.id.invoice_wizard_done);
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, controller.get().getSupportActionBar().getNavigationMode());
		Frames.picture(controller.get(), "invoice-closed");

		// The nightly tariff from the selector starts the wizard anew
		controller.get().getSupportActionBar().setSelectedNavigationItem(1);
		// Lets the handling of the new selection run before the next invoice is filled in.
		idle(500);
		calculate(NumberFormat.getInstance().format(4.6), 240);
		Frames.run(controller.get());
		assertEquals(View.VISIBLE, view(R.id.group_result).getVisibility());
		assertTrue(text(R.id.text_breakdown_concept), text(R.id.text_breakdown_concept).startsWith("p1: 240 kWh x "));
		// Each amount is cut at its first space so only the number is parsed; twice the
		// consumption on the second tariff must cost more.
		assertTrue(first + " " + text(R.id.invoice_amount), amount(first.split(" ")[0]) < amount(text(R.id.invoice_amount).split(" ")[0]));
		Frames.picture(controller.get(), "invoice-second");
	}

	@Test
	public void estimateSpreadsTheConsumptionOverThePeriodAndCountsTheDaysLeft() throws Exception {
		// From 20 days ago to 10 days ahead is a 30-day period: 20 days have passed and 10 are
		// left, the number the note shows.
		pick(R.id.date_to, day(10));
		pick(R.id.date_from, day(-20));
		calculate(NumberFormat.getInstance().format(3.45), 200);
		idle(1500);

		assertEquals(context.getString(R.string.invoice_estimation), text(R.id.text_invoice));
		assertEquals(context.getString(R.string.invoice_estimation_note, "10"), text(R.id.invoice_note));
		// 200 kWh in the 20 days so far make 300 kWh over the 30 days
		assertTrue(text(R.id.text_breakdown_concept), text(R.id.text_breakdown_concept).startsWith("p1: 300 kWh x "));
		// The period label ends with the day count of -20 to +10, which is 30.
		assertTrue(text(R.id.invoice_period_result).endsWith("(30 días)"));
	}

	@Test
	public void totalIsTheSumOfTheShownLinesAndZeroRowsStayHiddenAfterARestore() throws Exception {
		// Thirty days of 2.3 kW and no consumption: every line but the total has its cents rounded
		pick(R.id.date_from, day(-30));
		calculate(NumberFormat.getInstance().format(2.3), 0);
		idle(1500);
		float lines = 0;
		for (int id : new int[] {R.id.invoice_teu_amount, R.id.invoice_tpu_amount, R.id.invoice_socialbonus_amount,
				R.id.invoice_regularizate_amount, R.id.invoice_electrictax_amount, R.id.invoice_rentalmeter_amount, R.id.invoice_taxes_amount}) {
			// Each line loses its currency suffix before parsing. The sum is then formatted back
			// with two decimals to compare with the total's text exactly.
			lines += amount(text(id).replace(" " + context.getString(R.string.euros), ""));
		}
		DecimalFormat cents = AppUtils.createDecimalFormat("#,##0.00");
		assertEquals(context.getString(R.string.price_format, cents.format(lines), context.getString(R.string.euros)), text(R.id.invoice_amount));

		// recreate destroys the activity and builds a new one from its saved state, so the result
		// and its hidden rows must come back from that state.
		controller.recreate();
		idle(1000);
		assertEquals(View.VISIBLE, view(R.id.group_result).getVisibility());
		// These rows had nothing to show in this invoice and must stay hidden after the restore as
		// well.
		assertEquals(View.GONE, view(R.id.invoice_regularizate_result).getVisibility());
		assertEquals(View.GONE, view(R.id.invoice_socialbonus_result).getVisibility());
		assertEquals(View.GONE, view(R.id.invoice_rentalmeter_result).getVisibility());
	}

	@Test
	@Config(qualifiers = "es-rES-w411dp-h731dp-xxhdpi")
	public void theMeterRentalIsBilledAsEnteredAndKeptForTheNextPeriod() throws Exception {
		// Thirty days in a comma-decimal locale: the rental is billed and shown as entered
		pick(R.id.date_from, day(-30));
		((EditText) view(R.id.rental_meter_value)).setText("2,50");
		calculate(NumberFormat.getInstance().format(4.6), 100);
		idle(1500);
		// In the es-ES locale 2.5 is formatted as "2,50 €".
		assertEquals("2,50 €", text(R.id.invoice_rentalmeter_amount));
		// The field still holds the entered value after the calculation.
		assertEquals("2,50", text(R.id.rental_meter_value));

		// A period of no days can't spread a rental over its days: the next period still gets the last one
		click(R.id.close_invoice_button);
		pick(R.id.date_from, day(0));
		((EditText) view(R.id.rental_meter_value)).setText("3,00");
		calculate(NumberFormat.getInstance().format(4.6), 100);
		pick(R.id.date_from, day(-30));
		// Going back to a 30-day period brings back 2,50, not the 3,00 typed for the zero-day
		// period.
		assertEquals("2,50", text(R.id.rental_meter_value));
	}

	@Test
	public void aConsumptionIsShownFormattedWhenItsFieldIsLeft() {
		click(R.id.invoice_wizard_next);
		click(R.id.invoice_wizard_next);
		EditText consumption = view(R.id.period_1).findViewById(R.id.consumption_value);
		// The field must hold focus, so that the next click takes focus away and the formatting
		// happens.
		assertTrue(consumption.requestFocus());
		consumption.setText("1250");
		click(R.id.invoice_wizard_next);
		// The number is formatted with the default locale's grouping, for example 1,250 where that
		// separator is a comma.
		assertEquals(NumberFormat.getInstance().format(1250), consumption.getText().toString());
	}

	@Test
	public void aPeriodOverNinetyDaysIsCutToNinetyDays() {
		pick(R.id.date_from, day(-120));
		// The start 120 days ago is kept and the period is cut to 90 days, so the end moves to
		// -120 + 90 = 30 days ago.
		assertEquals(context.getString(R.string.period_days, "90"), text(R.id.period_days));
		assertEquals(AppUtils.getDateFormat(context).format(day(-30).getTime()), text(R.id.date_to));
	}

	@Test
	public void aFailedAnswerShowsTheErrorAndNoInvoice() throws Exception {
		// No potency: the service refuses the request
		calculate("", 100);
		// calculate stops polling once the button leaves its indeterminate state, here for the
		// error state.
		assertEquals(CircularProgressButton.ERROR_STATE_PROGRESS, ((CircularProgressButton) view(R.id.invoice_wizard_progressbar)).getProgress());
		// Searched from the decor view, so the text is found wherever in the window it is shown.
		assertTrue(shows(controller.get().getWindow().getDecorView(), context.getString(R.string.something_wrong)));
		idle(1500);
		assertEquals(View.GONE, view(R.id.group_result).getVisibility());
		// The wizard's buttons come back for another try
		assertShown(R.id.invoice_wizard_done);
	}
}
