/*
 * Receives alarm broadcasts that carry a market index, and either posts a good-price notification
 * for that market or, when the broadcast comes from the notification's reschedule action, removes
 * the notification and sets that market's next alarm. Alarms go through AlarmManager at the time
 * PriceMath.getNextCustomNotification returns, with one pending intent per market told apart by
 * request code; a time of zero cancels that market's alarm instead. Every posted notification uses
 * the same tag and id, so a new one replaces the previous one whatever its market, and
 * cancelNotification removes it. createNotificationChannel registers the channel whose id, the
 * package name, the builders also pass.
 */
package com.valvono.luzplus.receivers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.valvono.luzplus.AppPreferences;
import com.valvono.luzplus.AppUtils;
import com.valvono.luzplus.LuzPlusActivity;
import com.valvono.luzplus.PriceMath;
import com.valvono.luzplus.R;

import java.text.DecimalFormat;
import java.util.Date;

public class NotificationsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // A missing extra falls back to market 0, which is also the first index into the market
        // label array used when building the notification.
        int market = intent.getIntExtra("market", 0);

        // Only the reschedule action intent, built by createAlarmIntent with postpone true,
        // carries this extra; plain alarm broadcasts take the else branch.
        if (intent.getBooleanExtra("postpone", false)) {
            // Stores 0 as this market's last notification time, replacing the timestamp that the
            // else branch recorded when the notification was shown.
            AppPreferences.setLastGoodPriceNotification(context, 0, market);

            cancelNotification(context);
            rescheduleNotification(context, market);
        } else {
            // Taken before the notification is built, so the stored time marks when the broadcast
            // arrived rather than when posting finished.
            long now = new Date().getTime();

            showGoodPriceNotification(context, market);

            AppPreferences.setLastGoodPriceNotification(context, now, market);
        }
    }

    public static void cancelNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel("luzplus_notification",
                10001);
    }

    private void showGoodPriceNotification(Context context, int market) {
        // A notification for a market other than the selected one is still built and posted; the
        // mismatch only changes the log line.
        int currentMarket = AppPreferences.getMarket(context);

        if (market == currentMarket) {
            Log.d("NotificationsReceiver", "Show good price notification for market " + market);
        } else {
            Log.d("NotificationsReceiver", "Good price notification is not for the current market. Current: " + currentMarket + "; Market: " + market);
        }

        DecimalFormat dfeur = AppUtils.getDecimalFormatForMode(context, market);

        String priceUnitLabel;
        // Only the stored value "ekwh" selects the per-kWh label; any other value gets the per-MWh
        // label.
        if (AppPreferences.getCurrentPriceUnit(context).equals("ekwh")) {
            priceUnitLabel = context.getString(R.string.euros_kwh);
        } else {
            priceUnitLabel = context.getString(R.string.euros_mwh);
        }

        Float price = PriceMath.getCurrentPriceForMode(context, market);
        String priceValue;
        // A null price means no data is available for now, so the placeholder text replaces the
        // number and unit.
        if (price == null) {
            priceValue = context.getString(R.string.no_data_price);
        } else {
            priceValue = dfeur.format(price) + " " + priceUnitLabel;
        }
        Log.d("NotificationsReceiver", "Current price " + priceValue);

        PendingIntent contentIntent = createContentIntent(context, market);
        // Firing this action re-enters onReceive with postpone set, which cancels this
        // notification and schedules the next alarm.
        PendingIntent pendingIntentReschedule = createAlarmIntent(context, market, true);

        // The channel id is the package name, the same id createNotificationChannel registers on
        // Oreo and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getPackageName())
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.notification_good_price_title))
                .setContentText(priceValue)
        ;

        String markets[] = context.getResources().getStringArray(R.array.market_navigation_labels);
        // The market is used directly as an array index, so it must be below the label array's
        // length or this throws ArrayIndexOutOfBoundsException.
        String marketName = markets[market];
        NotificationCompat.BigTextStyle summaryStyle = new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.notification_good_price_summary, marketName));
        builder.setStyle(summaryStyle)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_stat_notify_luzplus)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Before Jelly Bean, tapping the body opens the activity; on later versions the details
        // and reschedule actions are added instead and the body has no content intent.
        if (!AppUtils.isJellyBeanOrLater()) {
            builder.setContentIntent(createContentIntent(context, market));
        } else {
            builder.addAction(R.drawable.ic_stat_notify_details, context.getString(R.string.notification_view_details_action), contentIntent);
            builder.addAction(R.drawable.ic_stat_notify_reschedule, context.getString(R.string.notification_reschedule_action), pendingIntentReschedule);
        }

        // Wearables get a second page holding the price layout plus the same two pending intents
        // as watch actions, so they behave like the phone buttons.
        if (AppPreferences.isNotificationsInWearablesEnabled(context)) {
            RemoteViews wearablePricesNotificationLayout = new RemoteViews(context.getPackageName(), R.layout.wearable_prices_notification_layout);
            wearablePricesNotificationLayout.setTextViewText(R.id.wear_current_price_title, context.getString(R.string.wear_prices_notification_title));
            wearablePricesNotificationLayout.setTextViewText(R.id.wear_current_price_value, priceValue);

            NotificationCompat.Action openDetailsAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_wear_open_details,
                    context.getString(R.string.notification_view_details_action),
                    contentIntent)
                    .build();

            NotificationCompat.Action rescheduleAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_wear_reschedule,
                    context.getString(R.string.notification_reschedule_action),
                    pendingIntentReschedule)
                    .build();

            Notification wearablePricesNotification = new NotificationCompat.Builder(context, context.getPackageName())
                    .setContent(wearablePricesNotificationLayout)
                    .build();

            builder.extend(new NotificationCompat.WearableExtender()
                    .setHintHideIcon(true)
                    .addAction(openDetailsAction)
                    .addAction(rescheduleAction)
                    .addPage(wearablePricesNotification)
                    .setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_wearable)));
        }

        Notification notification = builder.build();

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Same tag and id as cancelNotification, so this replaces any earlier good-price
        // notification for any market.
        mNotificationManager.notify("luzplus_notification",
                10001, notification);
    }

    public static void rescheduleAllNotifications(Context context) {
        for (int market : AppPreferences.marketIndices) {
            rescheduleNotification(context, market);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void rescheduleNotification(Context context, int market) {
        // A result of 0 means this market has no upcoming notification time.
        long time = PriceMath.getNextCustomNotification(context, market);

        if (time == 0) {
            cancelMarketAlarm(context, market);
            return;
        }

        Log.d("NotificationsReceiver", "Reschedule notification for market " + market + " to " + new Date(time));

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // setExactAndAllowWhileIdle fires at the exact time even in Doze; plain set on older
        // versions may be delivered inexactly from KitKat on.
        if (AppUtils.isMarshmallowOrLater()) {
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time,
                    createAlarmIntent(context, market, false));
        } else {
            // Both branches reuse request code 10001 plus market, so setting a new alarm replaces
            // this market's earlier one instead of adding a second.
            mgr.set(AlarmManager.RTC_WAKEUP, time, createAlarmIntent(context, market, false));
        }


    }

    private static void cancelMarketAlarm(Context context, int market) {
        Log.d("NotificationsReceiver", "Cancel notifications for market " + market);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Rebuilding an equal pending intent (same action, class, package and request code) is
        // what lets cancel find the alarm that rescheduleNotification set.
        mgr.cancel(createAlarmIntent(context, market, false));
    }

    private static PendingIntent createAlarmIntent(Context context, int market, boolean postpone) {
        Intent intent = new Intent(context, NotificationsReceiver.class);
        intent.setAction("com.valvono.luzplus.action.SHOW_NOTIFICATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("fragment", "pvpc");
        intent.putExtra("market", market);
        // FLAG_UPDATE_CURRENT below overwrites the extras of a matching pending intent; for market
        // 2 the alarm uses code 10003 and the reschedule action 30003.
        if (postpone) {
            intent.putExtra("postpone", true);
        }
        // The request code is 10001 + market for the alarm and 30001 + market for the reschedule
        // action. Extras are ignored when matching, so each variant needs its own code to keep its
        // extras.
        return PendingIntent.getBroadcast(context, (postpone ? 30001 : 10001) + market, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent createContentIntent(Context context, int market) {
        // Opens LuzPlusActivity with the same fragment and market extras the broadcasts carry.
        Intent intent = new Intent(context, LuzPlusActivity.class);
        Bundle extras = new Bundle();
        extras.putString("fragment", "pvpc");
        extras.putInt("market", market);

        intent.putExtras(extras);
        // Start the activity in a fresh task, clearing any existing one
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 20001 plus market keeps one pending intent per market, so updating extras
        // for market 1 (code 20002) leaves market 0's (20001) intact.
        return PendingIntent.getActivity(context, 20001 + market, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context) {
        // The annotation only silences lint; this check is what stops the channel call on older
        // versions. Creating a channel with an existing id keeps the user's settings for it.
        if (AppUtils.isOreoOrLater()) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = context.getPackageName();
            String channelName = context.getPackageName();
            String channelDescription = context.getString(R.string.app_name);

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);

            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setShowBadge(true);

            notificationManager.createNotificationChannel(channel);
        }
    }
}
