/*
 * Checks the stamina notification path end to end. NotificationScheduler schedules an RTC alarm
 * one hour ahead. The test fires the alarm's PendingIntent itself and idles the main looper so the
 * receiver runs and posts notification 0 on the channel "NOTIF_CHANNEL". It then checks the
 * channel name, title, text, small icon, auto-cancel flag and the tap intent that opens
 * AppDelegate. Finally it schedules again and cancels, expecting no alarms left.
 */
package jp.zalvilio.padKO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

/** J7 stamina notification: the alarm, the receiver it fires, and the cancel. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void scheduledAlarmPostsTheNotificationAndCancelRemovesIt() throws Exception {
        AppDelegate app = Robolectric.buildActivity(AppDelegate.class).setup().get();
        NotificationScheduler scheduler = new NotificationScheduler(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Read before scheduling; the trigger time may differ from now + 1 h by up to 1000 ms.
        long now = ShadowSystem.currentTimeMillis(); // the app's clock under Robolectric
        scheduler.scheduleNotification(3600000, "stamina");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(now + 3600000, alarm.getTriggerAtMs(), 1000);

        alarm.operation.send(); // as AlarmManager does when the time comes
        // Runs the receiver's work, which is queued on the main looper, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.app_name), manager.getNotificationChannel("NOTIF_CHANNEL").getName());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.stamina_notify), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.sicon, notification.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL must be set, so tapping the notification also dismisses it.
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(AppDelegate.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A fresh alarm a minute ahead, so the cancel has something to remove; afterwards no
        // scheduled alarm remains at all.
        scheduler.scheduleNotification(60000, "stamina");
        scheduler.cancelNotification();
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
