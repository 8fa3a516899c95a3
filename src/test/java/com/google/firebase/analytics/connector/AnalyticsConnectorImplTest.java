package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.events.Subscriber;

import com.valvono.luzplus.LuzPlusTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(LuzPlusTestRunner.class)
public class AnalyticsConnectorImplTest {

    @Test
    public void oneConnectorHandsLoggedEventsToTheMeasurementSdk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp app = FirebaseApp.getApps(context).isEmpty()
                ? FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                        .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("luzplus").build())
                : FirebaseApp.getInstance();
        Subscriber subscriber = app.get(Subscriber.class);
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(app, context, subscriber);
        assertSame(connector, AnalyticsConnectorImpl.getInstance(app, context, subscriber));

        CountDownLatch logged = new CountDownLatch(1);
        AppMeasurementSdk.getInstance(context).registerOnMeasurementEventListener(
                (origin, name, params, timestamp) -> {
                    if (name.equals("price_viewed")) {
                        logged.countDown();
                    }
                });
        connector.logEvent("app", "price_viewed", new Bundle());
        assertTrue(logged.await(10, TimeUnit.SECONDS));
    }
}
