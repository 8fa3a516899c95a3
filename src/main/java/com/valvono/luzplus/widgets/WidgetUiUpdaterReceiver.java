/*
 * Keeps the widgets current hour by hour. Each broadcast it receives sends a package-local
 * REFRESH_UI action and then calls rescheduleUpdate. rescheduleUpdate cancels the pending alarm
 * and, while at least one widget exists, sets a new one for the top of the next hour. The alarm
 * fires a REFRESH_WIDGET_UI broadcast, built the same way each time so that cancel matches it.
 */
package com.valvono.luzplus.widgets;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.valvono.luzplus.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class WidgetUiUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        Intent refresh = new Intent();
        refresh.setPackage(context.getPackageName());
        refresh.setAction("com.valvono.luzplus.action.REFRESH_UI");
        context.sendBroadcast(refresh);
        rescheduleUpdate(context);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void rescheduleUpdate(Context context) {
        // Cancelling first leaves at most one alarm pending, and when the last widget has been
        // removed the early return ends the hourly chain.
        cancelUpdate(context);
        if (!WidgetHelper.hasWidgets(context))
            return;
        // Next update at the start of the next hour
        Calendar calendar = AppUtils.getCalendar();
        // The calendar is cleared from the hour field down and then one hour is added, so a run at
        // 14:37 schedules 15:00.
        AppUtils.clearTimeFields(calendar, Calendar.HOUR_OF_DAY);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        long time = calendar.getTimeInMillis();
        Log.d("WidgetUiUpdaterReceiver", "Reschedule widge ui update to " + new Date(time));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (AppUtils.isMarshmallowOrLater()) {
            // From Marshmallow on, setExactAndAllowWhileIdle lets the alarm fire at the exact time
            // even in Doze; set may be delayed or batched on newer systems.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, refreshPendingIntent(context));
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, refreshPendingIntent(context));
        }
    }

    public static void cancelUpdate(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(refreshPendingIntent(context));
    }

    private static PendingIntent refreshPendingIntent(Context context) {
        Intent i = new Intent();
        i.setPackage(context.getPackageName());
        i.setAction("com.valvono.luzplus.action.REFRESH_WIDGET_UI");
        // The fixed request code 20001, together with the same action and package, makes each call
        // produce an equal PendingIntent, so cancelUpdate removes the alarm that rescheduleUpdate
        // set.
        return PendingIntent.getBroadcast(context, 20001, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
