/*
 * Opens the about screen and checks, through Robolectric's tab-host shadow, that each tab tag has
 * its label and content view and that the info tab is current. It also checks that the data-source
 * notice carries exactly one link and that the home button closes the screen.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.style.URLSpan;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

/** The about screen and its three tabs. Robolectric stands a shadow in for TabHost. */
@RunWith(LuzPlusTestRunner.class)
public class AboutTest {

	@Test
	public void showsInfoFaqsAndNoticeTabs() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TabHost tabs = activity.findViewById(R.id.tabhost);
		ShadowTabHost shadow = shadowOf(tabs);

		String[][] expected = {{"tab_info", activity.getString(R.string.info)},
				{"tab_faqs", activity.getString(R.string.faqs_tab)}, {"tab_credits", activity.getString(R.string.notice)}};
		// Paired with expected by index: tab i must show contents[i].
		int[] contents = {R.id.tab_info, R.id.tab_faqs, R.id.tab_credits};
		for (int i = 0; i < expected.length; i++) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadow.getSpecByTag(expected[i][0]));
			assertEquals(expected[i][1], spec.getIndicatorLabel());
			assertEquals(contents[i], spec.getContentViewId());
		}
		// The first tab added is current when the screen opens.
		assertEquals("tab_info", tabs.getCurrentTabTag());
		// The notice of the data source is a link
		TextView copy = activity.findViewById(R.id.textViewCopy);
		assertTrue(copy.getText() instanceof android.text.Spanned);
		// Exactly one URLSpan over the whole text, so a missing link fails and so does an extra
		// one.
		assertEquals(1, ((android.text.Spanned) copy.getText()).getSpans(0, copy.length(), URLSpan.class).length);

		// The action bar's up arrow arrives as android.R.id.home, and handling it must finish the
		// activity.
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}
}
