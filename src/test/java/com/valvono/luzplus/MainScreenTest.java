/*
 * Robolectric tests drive LuzPlusActivity through its navigation drawer and its start intents.
 * Each test first seeds preferences, the news provider or the cache directory, then builds the
 * activity, then idles the main looper so queued fragment transactions and loads finish before
 * anything is checked. The helper row turns a drawer value such as "news" into its position
 * through drawer_menu_values, so the assertions follow the resource array's order rather than
 * fixed indexes. The first test covers labels, the unread badge, the header picture, switching
 * screens, activity entries and Back. The second covers how the "fragment" extra and new intents
 * pick the screen, and what state is saved.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valvono.luzplus.fragments.CalculatorFragment;
import com.valvono.luzplus.fragments.NewsFragment;
import com.valvono.luzplus.fragments.PVPCFragment;
import com.valvono.luzplus.providers.NewsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

/** The main screen, its drawer and the screen it starts on. */
@RunWith(LuzPlusTestRunner.class)
public class MainScreenTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * indexOf gives -1 when the value is absent from drawer_menu_values, so a renamed value shows
	 * up as a wrong position in the assertions below.
	 */
	private static int row(Context context, String value) {
		return Arrays.asList(context.getResources().getStringArray(R.array.drawer_menu_values)).indexOf(value);
	}

	@Test
	public void drawerListsEveryScreenCountsUnreadNewsAndOpensTheChosenOne() throws Exception {
		// Paused AsyncTasks then run on the calling thread, so any task the activity starts
		// finishes within the same call instead of waiting on a background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The last viewed time is 1000 ms, so article "1" at 500 ms counts as read and article "2"
		// at 2000 ms as unread, which is why the badge must read 1.
		AppPreferences.setLastViewedArticle(context, 1000L);
		NewsData.insertAll(context.getContentResolver(), Arrays.asList(
				new NewsData("1", new Date(500L), "http://news-service.example/1", "Antigua", "", null, null),
				new NewsData("2", new Date(2000L), "http://news-service.example/2", "Nueva", "", null, null)));
		// The image of the day as the picture worker leaves it
		try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "iotd.new"))) {
			// An 8 x 4 picture. Its width of 8 is checked later against the drawer header, which
			// proves the header took this file rather than a drawable of its own.
			Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		LuzPlusActivity activity = Robolectric.buildActivity(LuzPlusActivity.class).setup().get();
		// Done after setup so that fragment commits and posted work have run before the drawer is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView drawer = activity.findViewById(R.id.navigation_drawer_list);
		String[] labels = context.getResources().getStringArray(R.array.drawer_menu_labels);
		assertEquals(labels.length, drawer.getAdapter().getCount());
		for (int i = 0; i < labels.length; i++) {
			View item = drawer.getAdapter().getView(i, null, drawer);
			assertEquals(labels[i], ((TextView) item.findViewById(R.id.label)).getText().toString());
		}
		// The start screen with nothing remembered: the PVPC screen, checked in the drawer
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(shown instanceof PVPCFragment);
		assertEquals(row(context, "pvpc"), drawer.getCheckedItemPosition());
		// The intrinsic width of 8 matches the bitmap written to iotd.new above.
		assertEquals(8, ((ImageView) activity.findViewById(R.id.navigation_drawer_header)).getDrawable().getIntrinsicWidth());
		// Only the article newer than the last viewed one is counted, on the news row
		TextView badge = drawer.getAdapter().getView(row(context, "news"), null, drawer).findViewById(R.id.notifications);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, drawer.getAdapter().getView(row(context, "settings"), null, drawer)
				.findViewById(R.id.icon).getVisibility());

		// The view and id passed are null and 0, so only the position chooses the entry.
		drawer.performItemClick(null, row(context, "news"), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsFragment);
		// The chosen screen is stored as the last fragment, which is what a later start without an
		// extra would reopen.
		assertEquals("news", AppPreferences.getLastFragment(context));

		// An entry naming an activity starts it and leaves the shown screen checked
		drawer.performItemClick(null, row(context, "settings"), 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		// The settings row starts an activity without replacing the content, so the checked row
		// stays on news.
		assertEquals(row(context, "news"), drawer.getCheckedItemPosition());

		// onKeyDown must report Back as handled, and the activity must be finishing afterwards.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fragmentExtraWinsOverTheRememberedScreen() {
		// "pvpc" is remembered, so the test shows that the extra below takes precedence over it.
		AppPreferences.setLastFragment(context, "pvpc");
		// News already downloaded, so the news screen starts no download of its own
		AppPreferences.setLastNewsDataDownload(context, System.currentTimeMillis());
		Intent intent = new Intent(context, LuzPlusActivity.class).putExtra("fragment", "news");
		ActivityController<LuzPlusActivity> controller = Robolectric.buildActivity(LuzPlusActivity.class, intent).setup();
		LuzPlusActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsFragment);
		ListView drawer = activity.findViewById(R.id.navigation_drawer_list);
		assertEquals(row(context, "news"), drawer.getCheckedItemPosition());

		// A new intent opens the screen it names
		controller.newIntent(new Intent(context, LuzPlusActivity.class).putExtra("fragment", "calc"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CalculatorFragment);
		// Choosing the shown screen again keeps it as the one whose state is saved
		drawer.performItemClick(null, row(context, "calc"), 0);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The saved bundle must hold "mContent" even though the same screen was chosen twice.
		assertTrue(state.containsKey("mContent"));
	}
}
