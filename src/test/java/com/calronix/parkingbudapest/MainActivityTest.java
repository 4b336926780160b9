package com.calronix.parkingbudapest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
}
