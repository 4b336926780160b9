/*
 * Receives both the parking reminder alarm and the device boot broadcast, sharing the "cache"
 * preferences with MainActivity. On boot it re-arms a reminder whose stored "_alarm" time is still
 * ahead and then stops, or stops at once if no time is stored. Every other path, including a boot
 * whose stored time has already passed, shows the reminder notification and clears that time.
 * onReceive must load prefs before displayNotification runs, because the notification path reads
 * the field.
 */
package com.calronix.parkingbudapest;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    private SharedPreferences prefs;

    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = context.getSharedPreferences("cache", Context.MODE_PRIVATE);

        try {
            // The alarm intent from MainActivity carries no action, so getAction() returns null
            // here and the equals call throws; the catch below then lets control reach the
            // notification.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                long now = Calendar.getInstance().getTimeInMillis();
                long alarm = prefs.getLong("_alarm", 0);

                // Zero means no reminder is pending, so a boot has nothing to re-arm.
                if (alarm == 0) return;

                if (now < alarm) {
                    // Same component and request code 0 as the alarm MainActivity sets, so cancel
                    // and set replace that alarm rather than adding a second one.
                    Intent intent1 = new Intent(context, AlarmReceiver.class);
                    PendingIntent pendingIntent
                            = PendingIntent.getBroadcast(context, 0, intent1, 0);
                    AlarmManager manager
                            = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    manager.cancel(pendingIntent);
                    manager.set(AlarmManager.RTC_WAKEUP, alarm, pendingIntent);
                    return;
                }
            }
        } catch (Exception e) {
            //Do nothing
        }

        displayNotification(context);
    }

    private void displayNotification(Context context) {
        // Clearing the cached time keeps a later boot from re-arming a reminder that has already
        // fired.
        prefs.edit().remove("_alarm").apply();

        NotificationManager manager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        String title = context.getString(R.string.notification_title);
        String text = context.getString(R.string.notification_text);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this request before making a new
        // one; tapping the notification starts MainActivity as a launcher start would.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_alert)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setVibrate(new long[]{0L, 1000L, 1000L, 1000L, 1000L, 1000L})
                .setLights(Color.BLUE, 3000, 3000)
                .setAutoCancel(true)
                .setSound(alarmSound);

        builder.setContentIntent(pendingIntent);

        // The builder vibrates in 1 s pulses with no initial delay and blinks blue 3 s on, 3 s
        // off; the fixed id 1 makes a new reminder replace one still on screen.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

}
