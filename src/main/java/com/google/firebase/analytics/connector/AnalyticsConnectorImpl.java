/*
 * Adapts the measurement SDK to the AnalyticsConnector interface as one process-wide instance.
 * getInstance builds it once under a class lock, seeding the SDK with the default app's data
 * collection setting and subscribing to later changes of that setting. Most methods pass straight
 * through to the measurement object. The conditional user property methods translate between
 * ConditionalUserProperty objects and Bundles keyed by the SDK's constants, and listener
 * registration wraps each callback in an SDK event listener tracked per origin in a concurrent
 * map.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
   /**
    * Volatile so that the unlocked null check in getInstance sees a fully built object published
    * by another thread.
    */
   private static volatile AnalyticsConnector instance;
   private final AppMeasurementSdk measurement;
   /**
    * Keyed by origin; a ConcurrentHashMap because registration and a handle's unregister can run
    * on different threads.
    */
   final Map<String, Object> listeners;

   private AnalyticsConnectorImpl(AppMeasurementSdk measurement) {
      // Fails at construction on null instead of at the first forwarded call.
      Preconditions.checkNotNull(measurement);
      this.measurement = measurement;
      this.listeners = new ConcurrentHashMap<>();
   }

   public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber subscriber) {
      Preconditions.checkNotNull(app);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(subscriber);
      // Also rejects a context whose getApplicationContext returns null.
      Preconditions.checkNotNull(context.getApplicationContext());
      // Double-checked locking: the outer check skips the lock once the instance exists, and the
      // inner check stops two racing threads from each building one.
      if (instance == null) {
         synchronized (AnalyticsConnectorImpl.class) {
            if (instance == null) {
               Bundle bundle = new Bundle(1);
               // Only the default app forwards its data collection setting; for any other app the
               // bundle stays empty and no subscription is made.
               if (app.isDefaultApp()) {
                  // Forward changes of the data collection default to the measurement instance
                  subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                     // The subscription uses Runnable::run as its executor, so this runs on the
                     // thread that publishes the event.
                     boolean enabled = event.getPayload().enabled;
                     // Taking the class lock makes an event that arrives while the creation block
                     // is still running wait until instance has been assigned.
                     synchronized (AnalyticsConnectorImpl.class) {
                        ((AnalyticsConnectorImpl) instance).measurement.setMeasurementEnabled(enabled);
                     }
                  });
                  // Seeds the SDK with the setting current at creation; later changes arrive
                  // through the subscription above.
                  bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
               }

               // The volatile write publishes the finished instance to threads that check it
               // without the lock.
               instance = new AnalyticsConnectorImpl(AppMeasurementSdk.getInstance(context, null, null, null, bundle));
            }
         }
      }

      return instance;
   }

   @Override
   public void logEvent(String origin, String name, Bundle params) {
      measurement.logEvent(origin, name, params);
   }

   @Override
   public void setUserProperty(String origin, String name, Object value) {
      measurement.setUserProperty(origin, name, value);
   }

   @Override
   public Map<String, Object> getUserProperties(boolean includeInternal) {
      return measurement.getUserProperties(null, null, includeInternal);
   }

   /**
    * The listener gets every event the measurement logs, or only the names given through its
    * handle. The listeners map holds one event listener per origin; a second registration returns null.
    */
   @Override
   public AnalyticsConnectorHandle registerAnalyticsConnectorListener(String origin, AnalyticsConnectorListener listener) {
      Preconditions.checkNotNull(listener);
      // A null origin is refused as well.
      if (origin == null || listeners.containsKey(origin)) {
         return null;
      }
      // Holds the optional event name filter: null lets every event through, a set lets only its
      // names through. The listener and the handle share it, so the filter can change after
      // registration.
      final AtomicReference<Set<String>> eventNames = new AtomicReference<>();
      AppMeasurementSdk.OnEventListener eventListener = (eventOrigin, name, params, timestamp) -> {
         // Example: with the set {"a"}, an event named "b" is dropped and "a" is forwarded; after
         // unregisterEventNames both pass.
         if (eventNames.get() == null || eventNames.get().contains(name)) {
            // Repackages each event as its name, its timestamp and the original params bundle
            // under fixed keys.
            Bundle extras = new Bundle();
            extras.putString("name", name);
            extras.putLong("timestampInMillis", timestamp);
            extras.putBundle("params", params);
            listener.onMessageTriggered(3, extras);
         }
      };
      measurement.registerOnMeasurementEventListener(eventListener);
      // Registered with the SDK before being recorded; the map entry is what both the duplicate
      // check and unregister rely on.
      listeners.put(origin, eventListener);
      return new AnalyticsConnectorHandle() {
         @Override
         public void unregister() {
            // remove returns non-null only on the first call, so a repeated unregister does not
            // unregister from the SDK twice.
            if (listeners.remove(origin) != null) {
               measurement.unregisterOnMeasurementEventListener(eventListener);
            }
         }

         @Override
         public void registerEventNames(Set<String> names) {
            eventNames.set(names);
         }

         @Override
         public void unregisterEventNames() {
            // Clearing the filter makes the listener forward every event again.
            eventNames.set(null);
         }
      };
   }

   @Override
   public void setConditionalUserProperty(ConditionalUserProperty property) {
      Bundle bundle = new Bundle();
      bundle.putString(AppMeasurementSdk.ConditionalUserProperty.ORIGIN, property.origin);
      bundle.putString(AppMeasurementSdk.ConditionalUserProperty.NAME, property.name);
      // Only String, Long and Double values are copied; any other type, or null, leaves the value
      // key out of the bundle.
      if (property.value instanceof String) {
         bundle.putString(AppMeasurementSdk.ConditionalUserProperty.VALUE, (String) property.value);
      } else if (property.value instanceof Long) {
         bundle.putLong(AppMeasurementSdk.ConditionalUserProperty.VALUE, (Long) property.value);
      } else if (property.value instanceof Double) {
         bundle.putDouble(AppMeasurementSdk.ConditionalUserProperty.VALUE, (Double) property.value);
      }
      bundle.putString(AppMeasurementSdk.ConditionalUserProperty.TRIGGER_EVENT_NAME, property.triggerEventName);
      // Primitive fields are always written, so zero and false are sent as explicit values.
      bundle.putLong(AppMeasurementSdk.ConditionalUserProperty.TRIGGER_TIMEOUT, property.triggerTimeout);
      bundle.putString(AppMeasurementSdk.ConditionalUserProperty.TIMED_OUT_EVENT_NAME, property.timedOutEventName);
      bundle.putBundle(AppMeasurementSdk.ConditionalUserProperty.TIMED_OUT_EVENT_PARAMS, property.timedOutEventParams);
      bundle.putString(AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_EVENT_NAME, property.triggeredEventName);
      bundle.putBundle(AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_EVENT_PARAMS, property.triggeredEventParams);
      bundle.putLong(AppMeasurementSdk.ConditionalUserProperty.TIME_TO_LIVE, property.timeToLive);
      bundle.putString(AppMeasurementSdk.ConditionalUserProperty.EXPIRED_EVENT_NAME, property.expiredEventName);
      bundle.putBundle(AppMeasurementSdk.ConditionalUserProperty.EXPIRED_EVENT_PARAMS, property.expiredEventParams);
      bundle.putLong(AppMeasurementSdk.ConditionalUserProperty.CREATION_TIMESTAMP, property.creationTimestamp);
      bundle.putBoolean(AppMeasurementSdk.ConditionalUserProperty.ACTIVE, property.active);
      bundle.putLong(AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_TIMESTAMP, property.triggeredTimestamp);
      measurement.setConditionalUserProperty(bundle);
   }

   @Override
   public void clearConditionalUserProperty(String userPropertyName, String clearEventName, Bundle clearEventParams) {
      measurement.clearConditionalUserProperty(userPropertyName, clearEventName, clearEventParams);
   }

   @Override
   public List<ConditionalUserProperty> getConditionalUserProperties(String origin, String propertyNamePrefix) {
      List<ConditionalUserProperty> properties = new ArrayList<>();
      // Builds one ConditionalUserProperty per bundle returned by the SDK, in the same order; an
      // empty result gives an empty list.
      for (Bundle bundle : measurement.getConditionalUserProperties(origin, propertyNamePrefix)) {
         ConditionalUserProperty property = new ConditionalUserProperty();
         property.origin = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.ORIGIN);
         property.name = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.NAME);
         // The value keeps whatever runtime type the bundle stored.
         property.value = bundle.get(AppMeasurementSdk.ConditionalUserProperty.VALUE);
         property.triggerEventName = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.TRIGGER_EVENT_NAME);
         // Bundle.getLong and getBoolean return 0 and false for absent keys, so missing numeric or
         // flag fields read as zero or false.
         property.triggerTimeout = bundle.getLong(AppMeasurementSdk.ConditionalUserProperty.TRIGGER_TIMEOUT);
         property.timedOutEventName = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.TIMED_OUT_EVENT_NAME);
         property.timedOutEventParams = bundle.getBundle(AppMeasurementSdk.ConditionalUserProperty.TIMED_OUT_EVENT_PARAMS);
         property.triggeredEventName = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_EVENT_NAME);
         property.triggeredEventParams = bundle.getBundle(AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_EVENT_PARAMS);
         property.timeToLive = bundle.getLong(AppMeasurementSdk.ConditionalUserProperty.TIME_TO_LIVE);
         property.expiredEventName = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.EXPIRED_EVENT_NAME);
         property.expiredEventParams = bundle.getBundle(AppMeasurementSdk.ConditionalUserProperty.EXPIRED_EVENT_PARAMS);
         property.creationTimestamp = bundle.getLong(AppMeasurementSdk.ConditionalUserProperty.CREATION_TIMESTAMP);
         property.active = bundle.getBoolean(AppMeasurementSdk.ConditionalUserProperty.ACTIVE);
         property.triggeredTimestamp = bundle.getLong(AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_TIMESTAMP);
         properties.add(property);
      }
      return properties;
   }

   @Override
   public int getMaxUserProperties(String origin) {
      return measurement.getMaxUserProperties(origin);
   }
}
