package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.o;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
   /**
    * volatile is needed for the double-checked locking below, so other threads never see a partly
    * built instance.
    */
   private static volatile AnalyticsConnector instance;
   private final AppMeasurement measurement;
   final Map<String, Object> a;

   private AnalyticsConnectorImpl(AppMeasurement measurement) {
      o.a(measurement);
      this.measurement = measurement;
      this.a = new ConcurrentHashMap<>();
   }

   /**
    * Returns the single process-wide instance. Once it exists, later calls only run the argument
    * checks.
    */
   public static AnalyticsConnector getInstance(FirebaseApp app, Context context, d subscriber) {
      o.a(app);
      o.a(context);
      o.a(subscriber);
      o.a(context.getApplicationContext());
      if (instance == null) {
         synchronized (AnalyticsConnectorImpl.class) {
            if (instance == null) {
               Bundle bundle = new Bundle(1);
               if (app.d()) {
                  // Forward changes of the data collection default to the measurement instance
                  subscriber.a(com.google.firebase.a_2.class, Runnable::run, event -> {
                     // Runnable::run delivers the event on the publishing thread. The class lock
                     // keeps it from racing with instance creation.
                     boolean enabled = ((com.google.firebase.a_2) event.b()).a;
                     synchronized (AnalyticsConnectorImpl.class) {
                        ((AnalyticsConnectorImpl) instance).measurement.zza(enabled);
                     }
                  });
                  // Only on this branch does the bundle carry a value; otherwise measurement is
                  // created from an empty bundle.
                  bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
               }

               instance = new AnalyticsConnectorImpl(AppMeasurement.zza(context, bundle));
            }
         }
      }

      return instance;
   }
}
