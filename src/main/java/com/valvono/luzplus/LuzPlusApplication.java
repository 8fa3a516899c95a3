/*
 * Sets up process-wide services when the app starts: crash reporting and Answers through Fabric,
 * then the notification channel, typefaces, the feed updater and a global broadcast receiver. Any
 * Throwable from the Fabric setup is logged and does not stop the later steps. getAnalytics
 * returns the Firebase instance and switches collection on at each call.
 */
package com.valvono.luzplus;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valvono.luzplus.feeds.FeedUpdater;
import com.valvono.luzplus.receivers.GlobalBroadcastReceiver;
import com.valvono.luzplus.receivers.NotificationsReceiver;

import io.fabric.sdk.android.Fabric;

public class LuzPlusApplication extends Application {
	public static FirebaseAnalytics getAnalytics(Context context) {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		analytics.setAnalyticsCollectionEnabled(true);
		return analytics;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			final CrashlyticsCore core = new CrashlyticsCore.Builder().build();
			final Crashlytics crashlytics = new Crashlytics.Builder().core(core).build();
			final Answers answers = new Answers();
			Fabric.with(
					new Fabric.Builder(this)
							.kits(crashlytics, answers)
							.build()
			);

		} catch (Throwable e) {
			Log.e("LuzPlusApplication", "Cannot configure Fabric", e);
		}

		NotificationsReceiver.createNotificationChannel(getApplicationContext());

		AppUtils.loadTypefaces(this);
		FeedUpdater.start(this);
		GlobalBroadcastReceiver.register(this);
	}
}
