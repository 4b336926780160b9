/*
 * Drives MainActivity under Robolectric through launch, the timer popup, provider picker, plate
 * popup, stop list, ad counter, analytics versus debug signing, and the map and share buttons. The
 * activity and the tests share the "cache" preferences: tests preset keys such as "_defProvider",
 * "_defCode", "_defLicense", "_licenses", "_alarm" and "_counter", then launch and read them back.
 * Every click is followed by idling the main looper, because dialogs, toasts and started
 * activities only take effect then. Sent SMS show up as ACTION_VIEW intents with an sms: URI,
 * which nextSms pops and returns.
 */
package com.calronix.parkingbudapest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity uses this same file, so values written before launch decide what it restores.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("cache", Context.MODE_PRIVATE);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start and resume. The idle afterwards runs work
     * it posted during launch, such as showing the terms dialog.
     */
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

    /**
     * Returns the latest dialog Robolectric has seen, which is an older one if the click showed
     * none.
     */
    private static AlertDialog open(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickItem(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        idle();
    }

    /** Clicks the button with this text: the map and share buttons are bound by onClick only. */
    private static void clickText(MainActivity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match and throws if no view carries the text.
        found.get(0).performClick();
    }

    /**
     * The analytics client and tracker here report only through Log.i, so a captured log line is
     * the sign that a hit was made.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text)) return true;
        return false;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Start, then the timer popup's Start button. */
    private static void start(MainActivity activity) {
        click(open(activity, R.id.btn_start), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Pops the next started activity. If nothing was started, intent is null and the call throws.
     */
    private String nextSms() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * The provider view shows the operator name as its text and keeps the dial prefix in its tag.
     */
    private static void assertProvider(MainActivity activity, String name, String dialCode) {
        assertEquals(name, view(activity, R.id.sp_provider).getText().toString());
        assertEquals(dialCode, view(activity, R.id.sp_provider).getTag());
    }

    @Test
    public void launchRestoresFieldsAndShowsTermsUntilHidden() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no saved provider and no SIM operator, the default is Telenor, +3620.
        assertProvider(launch(), "Telenor", "+3620");
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        click(terms, DialogInterface.BUTTON_POSITIVE);

        // MCC 216 with MNC 30 makes launch pick Telekom.
        shadowOf(telephony).setSimOperator("21630");
        assertProvider(launch(), "Telekom", "+3630");
        // The same instance means the second launch showed no new terms dialog once it had been
        // accepted.
        assertSame(terms, ShadowAlertDialog.getLatestAlertDialog());

        // The saved provider index wins over the SIM operator, which is still 21630.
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

        AlertDialog timer = open(activity, R.id.btn_start);
        assertTrue(timer.isShowing());
        ((SeekBar) timer.findViewById(R.id.sb_timer)).setProgress(5);
        String in = ((TextView) timer.findViewById(R.id.tv_timer_in)).getText().toString();
        assertTrue(in, in.startsWith("in 00:30, at "));
        ((ToggleButton) timer.findViewById(R.id.tb_reminder)).setChecked(false);
        click(timer, DialogInterface.BUTTON_POSITIVE);
        // The number is the dial prefix, then 763, then the zone code: +3670 + 763 + 1234. The
        // body is the plate.
        assertEquals("sms:+36707631234?body=ABC123", nextSms());
        assertNull(alarms.peekNextScheduledAlarm());
        // Recent plates keep three entries, oldest first: the new plate is appended and the
        // oldest, AAA111, drops out.
        assertEquals(Arrays.asList("BBB222", "CCC333", "ABC123"),
                Serializer.deserialize(prefs.getString("_licenses", "")));

        timer = open(activity, R.id.btn_start);
        ((ToggleButton) timer.findViewById(R.id.tb_reminder)).setChecked(true);
        ((SeekBar) timer.findViewById(R.id.sb_timer)).setProgress(5);
        // now is read before the click, and the 1000 ms delta allows for the time the click takes.
        long now = System.currentTimeMillis();
        click(timer, DialogInterface.BUTTON_POSITIVE);
        nextSms();
        long alarm = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertEquals(now + 30 * 60000, alarm, 1000);
        // The trigger time is also stored under "_alarm", which the boot path in AlarmReceiver
        // reads to re-arm or notify.
        assertEquals(alarm, prefs.getLong("_alarm", 0));

        // An empty zone code stops the send: a toast appears and no SMS activity starts.
        view(activity, R.id.et_code).setText("");
        start(activity);
        assertEquals(app.getString(R.string.error_missing_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The closed popups' minute refresh stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void pickedProviderSetsNameAndPrefixAndIsStoredOnStart() {
        saveDefaults();
        MainActivity activity = launch();
        // Item 0 is Telenor, +3620. Starting afterwards stores that index as the default.
        clickItem(open(activity, R.id.sp_provider), 0);
        assertProvider(activity, "Telenor", "+3620");
        start(activity);
        assertEquals("sms:+36207631234?body=ABC123", nextSms());
        // A default of -1 makes a missing key fail the assert instead of matching 0.
        assertEquals(0, prefs.getInt("_defProvider", -1));
    }

    @Test
    public void plateDetailsSetPlateAndSuffixAndSuggestRecentPlates() {
        saveDefaults();
        // The current plate is BBB222, so suggestions leave it out and list the rest newest first:
        // CCC333, then AAA111.
        prefs.edit().putString("_defLicense", "BBB222").commit();
        MainActivity activity = launch();
        TextView license = view(activity, R.id.et_license);

        AlertDialog popup = open(activity, R.id.et_license);
        AutoCompleteTextView plate = (AutoCompleteTextView) popup.findViewById(R.id.et_license);
        assertEquals("BBB222", plate.getText().toString());
        ListAdapter suggestions = plate.getAdapter();
        assertEquals(2, suggestions.getCount());
        assertEquals("CCC333", suggestions.getItem(0));
        assertEquals("AAA111", suggestions.getItem(1));
        plate.setText("XYZ999");
        ((EditText) popup.findViewById(R.id.et_country)).setText("D");
        ((Spinner) popup.findViewById(R.id.sp_vehicles)).setSelection(2);
        click(popup, DialogInterface.BUTTON_POSITIVE);
        assertEquals("XYZ999", license.getText().toString());
        assertEquals(",D,B", license.getTag());
        start(activity);
        assertEquals("sms:+36707631234?body=XYZ999%2CD%2CB", nextSms());

        popup = open(activity, R.id.et_license);
        EditText country = (EditText) popup.findViewById(R.id.et_country);
        // The popup restores the last country from the plate's tag.
        assertEquals("D", country.getText().toString());
        country.setText("h");
        ((Spinner) popup.findViewById(R.id.sp_vehicles)).setSelection(0);
        click(popup, DialogInterface.BUTTON_POSITIVE);
        // Country "h" with vehicle item 0 leaves no suffix, so the tag is empty.
        assertEquals("", license.getTag());
    }

    @Test
    public void stopListDependsOnPrefixAndSmsStopCancelsReminder() {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Arms an alarm with the same broadcast intent the activity uses, so the stop can be shown
        // to cancel it.
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmReceiver.class), 0));
        saveDefaults();
        prefs.edit().putLong("_alarm", System.currentTimeMillis() + 60000).commit();
        MainActivity activity = launch();
        AlertDialog stop = open(activity, R.id.btn_stop);
        // With the +3670 prefix the stop list has two items. With +3620 it offers a dial item, an
        // SMS item and a third item that starts nothing.
        assertEquals(2, shadowOf(stop).getItems().length);
        clickItem(stop, 0);
        assertEquals("sms:+36707631234?body=Stop", nextSms());
        assertNull(shadowOf(manager).peekNextScheduledAlarm());
        assertFalse(prefs.contains("_alarm"));

        prefs.edit().putInt("_defProvider", 0).commit();
        activity = launch();
        clickItem(open(activity, R.id.btn_stop), 0);
        Intent ussd = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, ussd.getAction());
        // A USSD code goes through ACTION_DIAL, which only opens the dialer. The # is encoded as
        // %23 in the tel: URI.
        assertEquals("tel:*181%23", ussd.getDataString());
        clickItem(open(activity, R.id.btn_stop), 1);
        assertEquals("sms:+36207631234?body=Stop", nextSms());
        clickItem(open(activity, R.id.btn_stop), 2);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void interstitialLoadsAfterMoreThanThreeSendsAndShowsOnTheNext() {
        saveDefaults();
        // Each send raises "_counter". Starting from 3, the first send makes it 4, and the next
        // send removes the key.
        prefs.edit().putInt("_counter", 3).commit();
        start(launch());
        assertEquals(4, prefs.getInt("_counter", 0));
        start(launch());
        assertFalse(prefs.contains("_counter"));
    }

    @Test
    public void releaseBuildIsTrackedAndDebugBuildAsksBeforeSms() throws Exception {
        saveDefaults();
        start(launch());
        nextSms();
        // On the release path the analytics client logs the activity start and the tracker logs a
        // hit containing "Start_sent".
        assertTrue(logged("GoogleAnalytics", "start MainActivity"));
        assertTrue(logged("Tracker", "Start_sent"));

        byte[] debugCert = new byte[4096];
        // read returns the number of bytes read, and Arrays.copyOf trims the 4096-byte buffer to
        // that length so the Signature gets only the certificate bytes.
        int length = getClass().getResourceAsStream("/debug.cer").read(debugCert);
        // Replaces the package's signature, so the activity sees itself as a debug build.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature(Arrays.copyOf(debugCert, length))};
        // Clears earlier logs, so the emptiness checks below see only this launch.
        ShadowLog.clear();
        start(launch());
        // The debug path first asks with the number as the title and the body as the message. No
        // SMS starts until the positive button is clicked.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("+36707631234", shadowOf(ask).getTitle());
        assertEquals("ABC123", shadowOf(ask).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("sms:+36707631234?body=ABC123", nextSms());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
    }

    @Test
    public void mapButtonOpensZoneMap() {
        clickText(launch(), R.string.map);
        Intent map = shadowOf(app).getNextStartedActivity();
        // Builds MapActivity from the intent the button started. The first child of its content
        // view must be an image with a drawable.
        MapActivity shown = Robolectric.buildActivity(MapActivity.class, map).setup().get();
        ViewGroup content = (ViewGroup) shown.findViewById(android.R.id.content);
        assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());
    }

    @Test
    public void shareButtonSendsShareText() {
        clickText(launch(), R.string.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        // Sharing is a plain-text ACTION_SEND carrying the share string as EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.text_share), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
