/*
 * Checks that the analytics connector built from a Firebase app is one shared object and that its
 * calls reach the measurement SDK. A Robolectric shadow replaces the SDK's logEvent and
 * setMeasurementEnabled, and each call is recorded as a string in a static list. The test then
 * compares both the content and the order of what arrived. It also expects that turning off the
 * app's data-collection default reaches the SDK as a measurement-enabled call.
 */
package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(LuzPlusTestRunner.class)
@Config(shadows = AnalyticsConnectorImplTest.RecordingMeasurementSdk.class)
public class AnalyticsConnectorImplTest {

    /**
     * Notes what reaches the measurement SDK's entry points; its service cannot run without Play
     * services, so the calls stop here.
     */
    @Implements(AppMeasurementSdk.class)
    public static class RecordingMeasurementSdk {
        /**
         * Static, and nothing here clears it, so it gathers the calls of every test in this class.
         * The exact-list check below holds only while one test writes to it.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void logEvent(String origin, String name, Bundle params) {
            // Keeps only the origin, the name and the tariff parameter, for example
            // "app:price_viewed:general". A bundle without a tariff ends the string in "null".
            calls.add(origin + ":" + name + ":" + params.getString("tariff"));
        }

        @Implementation
        protected void setMeasurementEnabled(boolean enabled) {
            calls.add("enabled:" + enabled);
        }
    }

    @Test
    public void oneConnectorHandsLoggedEventsToTheMeasurementSdk() {
        Context context = RuntimeEnvironment.getApplication();
        // Reuses an app that is already registered instead of initialising a second one, because
        // initializeApp fails when the default name is already taken.
        FirebaseApp app = FirebaseApp.getApps(context).isEmpty()
                ? FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                        .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("luzplus").build())
                : FirebaseApp.getInstance();
        Subscriber subscriber = app.get(Subscriber.class);
        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(app, context, subscriber);
        // Asking again with the same app must return the same object, so events logged through
        // either one reach one SDK.
        assertSame(connector, AnalyticsConnectorImpl.getInstance(app, context, subscriber));

        Bundle params = new Bundle();
        params.putString("tariff", "general");
        connector.logEvent("app", "price_viewed", params);
        // The connector is expected to pass this on as setMeasurementEnabled(false), which is
        // recorded after the event.
        app.setDataCollectionDefaultEnabled(false);
        assertEquals(Arrays.asList("app:price_viewed:general", "enabled:false"), RecordingMeasurementSdk.calls);
    }
}
