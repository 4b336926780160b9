/*
 * Checks AlarmReceiver's two paths through Robolectric: a direct broadcast that posts the parking
 * reminder, and a boot broadcast that decides from the stored trigger time whether to re-arm,
 * notify or do nothing. The receiver and the tests share the "cache" preferences key "_alarm",
 * which holds that trigger time in epoch milliseconds. Each test writes the key first, then
 * broadcasts, then reads the shadow notification and alarm managers.
 */
package com.calronix.parkingbudapest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write "_alarm" here to choose what the receiver finds when it runs.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("cache", Context.MODE_PRIVATE);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * sendBroadcast only queues delivery on the main looper. Idling runs onReceive before the
     * asserts, which would otherwise see no notification.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsReminderAndForgetsIt() {
        // Gives the receiver a pending reminder, so the assert below can show that posting it also
        // removes the key.
        prefs.edit().putLong("_alarm", System.currentTimeMillis()).commit();
        broadcast(new Intent(app, AlarmReceiver.class));

        Notification reminder = notifications.getNotification(AlarmReceiver.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.notification_title),
                reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_text),
                reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_alert, reminder.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // If the key stayed, a later boot would find a past time and post the same reminder again,
        // as the last part of the boot test shows.
        assertFalse(prefs.contains("_alarm"));
    }

    @Test
    public void bootRearmsFutureAlarmNotifiesPastOneAndIgnoresNone() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With no "_alarm" key, boot must neither notify nor schedule.
        broadcast(boot);
        assertEquals(0, notifications.size());
        assertNull(alarms.peekNextScheduledAlarm());

        // 600000 ms puts it ten minutes ahead, so boot re-arms the alarm at exactly the stored
        // time instead of notifying.
        long future = System.currentTimeMillis() + 600000;
        prefs.edit().putLong("_alarm", future).commit();
        broadcast(boot);
        assertEquals(future, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(0, notifications.size());

        // One second in the past counts as missed: boot posts the single notification at once and
        // clears the key.
        prefs.edit().putLong("_alarm", System.currentTimeMillis() - 1000).commit();
        broadcast(boot);
        assertEquals(1, notifications.size());
        assertFalse(prefs.contains("_alarm"));
    }
}
