/*
 * Checks what the application's start leaves behind: a notification channel, loaded typefaces,
 * work queued under each background tag, and a receiver that answers a market change with a UI
 * refresh broadcast. Application.onCreate has already run before the test body starts.
 */
package com.valvono.luzplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** What LuzPlusApplication.onCreate sets up as the app starts. */
@RunWith(LuzPlusTestRunner.class)
public class AppStartTest {
	@Test
	public void startSetsUpChannelTypefacesDownloadsAndTheGlobalReceiver() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id is the package name.
		assertNotNull(notifications.getNotificationChannel(app.getPackageName()));
		assertNotNull(AppUtils.regularTypeface);

		WorkManager workManager = WorkManager.getInstance(app);
		// Each tag must have at least one work request. get() waits on WorkManager's future, and
		// the tag is used as the failure message.
		for (String tag : new String[] {"market", "fmarket", "news", "iotd"}) {
			assertFalse(tag, workManager.getWorkInfosByTag(tag).get().isEmpty());
		}

		// A change of market reaches the receiver registered at start, which asks the widgets to redraw.
		shadowOf(app).clearBroadcastIntents();
		// Earlier broadcasts were cleared, so any refresh intent found below comes from this
		// change.
		app.sendBroadcast(new Intent("com.valvono.luzplus.action.MARKET_CHANGED"));
		// Broadcasts are delivered on the main looper, so it must idle before the receiver can
		// send its refresh.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		boolean refreshed = false;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			refreshed |= "com.valvono.luzplus.action.REFRESH_UI".equals(intent.getAction());
		}
		assertTrue(refreshed);
	}
}
