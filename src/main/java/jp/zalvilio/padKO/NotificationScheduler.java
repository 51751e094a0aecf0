/*
 * Sets or cancels a one-shot alarm that later broadcasts to NotificationReceiver.
 */
package jp.zalvilio.padKO;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationScheduler {
    Intent notificationIntent = null;
    private PendingIntent pendingIntent = null;
    private Context context = null;

    NotificationScheduler(Context context) {
        this.context = context;
        notificationIntent = new Intent(context, NotificationReceiver.class);
    }

    /**
     * delay is in milliseconds from now, so 60000 fires one minute later by the wall clock; RTC
     * does not wake a sleeping device. The same intent and request code each time mean a new call
     * replaces the pending alarm.
     */
    public void scheduleNotification(long delay, String text) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
        pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long call = System.currentTimeMillis() + delay;
        alarmManager.set(AlarmManager.RTC , call, pendingIntent);
    }

    /**
     * Rebuilds the identical PendingIntent so cancel matches the alarm set by
     * scheduleNotification.
     */
    public void cancelNotification() {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
        pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

}
