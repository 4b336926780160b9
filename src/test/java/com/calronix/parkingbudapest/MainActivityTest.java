package com.calronix.parkingbudapest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("cache", Context.MODE_PRIVATE);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static TextView view(MainActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /** Saves provider +3670, zone 1234, plate ABC123 and three recent plates. */
    private void saveDefaults() {
        ArrayList<String> recent = new ArrayList<>(Arrays.asList("AAA111", "BBB222", "CCC333"));
        prefs.edit().putInt("_defProvider", 2).putString("_defCode", "1234")
                .putString("_defLicense", "ABC123")
                .putString("_licenses", Serializer.serialize(recent)).commit();
    }

    private static AlertDialog openStart(MainActivity activity) {
        activity.findViewById(R.id.btn_start).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private String nextSms() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static void assertProvider(MainActivity activity, String name, String dialCode) {
        assertEquals(name, view(activity, R.id.sp_provider).getText().toString());
        assertEquals(dialCode, view(activity, R.id.sp_provider).getTag());
    }

    @Test
    public void launchRestoresFieldsAndShowsTermsUntilHidden() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertProvider(launch(), "Telenor", "+3620");
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        shadowOf(telephony).setSimOperator("21630");
        assertProvider(launch(), "Telekom", "+3630");
        assertSame(terms, ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putString("_defLicense", "ABC123").putString("_defCode", "1234")
                .putInt("_defProvider", 2).commit();
        MainActivity activity = launch();
        assertProvider(activity, "Vodafone", "+3670");
        assertEquals("ABC123", view(activity, R.id.et_license).getText().toString());
        assertEquals("1234", view(activity, R.id.et_code).getText().toString());
    }

    @Test
    public void startSendsSmsStoresPlateAndArmsReminder() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Budapest"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        saveDefaults();
        MainActivity activity = launch();

        AlertDialog timer = openStart(activity);
        assertTrue(timer.isShowing());
        ((SeekBar) timer.findViewById(R.id.sb_timer)).setProgress(5);
        String in = ((TextView) timer.findViewById(R.id.tv_timer_in)).getText().toString();
        assertTrue(in, in.startsWith("in 00:30, at "));
        ((ToggleButton) timer.findViewById(R.id.tb_reminder)).setChecked(false);
        click(timer, DialogInterface.BUTTON_POSITIVE);
        assertEquals("sms:+36707631234?body=ABC123", nextSms());
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(Arrays.asList("BBB222", "CCC333", "ABC123"),
                Serializer.deserialize(prefs.getString("_licenses", "")));

        timer = openStart(activity);
        ((ToggleButton) timer.findViewById(R.id.tb_reminder)).setChecked(true);
        ((SeekBar) timer.findViewById(R.id.sb_timer)).setProgress(5);
        long now = System.currentTimeMillis();
        click(timer, DialogInterface.BUTTON_POSITIVE);
        nextSms();
        long alarm = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertEquals(now + 30 * 60000, alarm, 1000);
        assertEquals(alarm, prefs.getLong("_alarm", 0));

        view(activity, R.id.et_code).setText("");
        click(openStart(activity), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.error_missing_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
