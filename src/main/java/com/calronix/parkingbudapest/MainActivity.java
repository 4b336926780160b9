/*
 * Main screen for starting and stopping paid parking by text message, with an optional reminder
 * alarm. onCreate restores the last provider, plate, zone code and recent plates from the "cache"
 * preferences, and loadLicenseCache keeps a country and vehicle suffix in etLicense's tag. The
 * start button opens a timer popup whose confirm button saves settings, schedules the
 * AlarmReceiver reminder through setAlarm and sends plate plus suffix to a number built from the
 * provider's dial code and the zone code. The stop button offers an SMS "Stop", which also cancels
 * the reminder, or a USSD call. Each sent message counts toward showing an interstitial ad.
 */
package com.calronix.parkingbudapest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * SIM operator codes as getSimOperator returns them; a match's index selects the same position
     * in providerNames and dials, so these lists must keep the same order.
     */
    private static final List<String> PROVIDERS = Arrays.asList("21620", "21630", "21670");
    /**
     * Static Handler bound to the looper of the thread that loads this class; the timer popup uses
     * it for its once-a-minute refresh.
     */
    private static final Handler handler = new Handler();

    private InterstitialAd interstitial;
    private AlarmManager mManager;
    private SharedPreferences prefs;
    /**
     * Parallel resource arrays, both indexed by the same provider position.
     */
    private String[] dials, providerNames;
    /**
     * Its tag holds the selected provider's dial code, which onClick reads to build the number.
     */
    private TextView spProvider;
    /**
     * Its text is the plate and its tag the ",country,vehicle" suffix appended to that plate in
     * the start message.
     */
    private TextView etLicense;
    private EditText etCode;
    /**
     * Messages sent since the interstitial last showed, persisted as "_counter".
     */
    private int mCounter;
    /**
     * Provider picked in this session, or -1; stored as the default only when a start message is
     * confirmed.
     */
    private int mSelected = -1;

    @SuppressWarnings("unchecked")
    private ArrayList<String> mLicenses = new ArrayList<> ();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Show advertisement
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Init interstitial ad
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));

        mManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        prefs = getSharedPreferences("cache", MODE_PRIVATE);

        String save = prefs.getString("_licenses", "");

        // An empty string means nothing has been saved yet, so the list stays empty.
        if (save.length() > 0)
            mLicenses = (ArrayList<String>) Serializer.deserialize(save);

        etLicense = (TextView) findViewById(R.id.et_license);
        etCode = (EditText) findViewById(R.id.et_code);

        etLicense.setText(prefs.getString("_defLicense", ""));
        etCode.setText(prefs.getString("_defCode", ""));

        providerNames = getResources().getStringArray(R.array.providers);

        spProvider = (TextView) findViewById(R.id.sp_provider);
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        String SIMProvider = manager.getSimOperator();
        // Yields -1 when the SIM operator is not listed or not available.
        int index = PROVIDERS.indexOf(SIMProvider);
        dials = getResources().getStringArray(R.array.dial_codes);

        // Must run after etLicense is found, because it writes the suffix into that view's tag.
        loadLicenseCache();

        // A saved choice wins; without one the SIM match is used, and -1 falls back to the first
        // provider. For example, SIM "21630" with nothing saved gives index 1.
        int defInd = prefs.getInt("_defProvider", index);

        spProvider.setText(providerNames[defInd != -1 ? defInd : 0]);
        spProvider.setTag(dials[defInd != -1 ? defInd : 0]);
        spProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectProvider();
            }
        });

        etLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLicense();
            }
        });

        findViewById(R.id.btn_start).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);

        // The terms dialog appears on every launch until the user presses its hide button.
        if (prefs.getBoolean("_tc", true))
            showTC();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mCounter = prefs.getInt("_counter", 0);

        // The interstitial is requested only after more than three sends without an ad, for
        // example on the first resume after the fourth send.
        if (mCounter > 3) {
            //Ads
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsApplication.startTrack(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsApplication.stopTrack(this);
    }

    private void selectProvider() {
        new AlertDialog.Builder(this)
                .setItems(providerNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        spProvider.setText(providerNames[which]);
                        spProvider.setTag(dials[which]);
                        // Remembered so that the start confirmation can store it as
                        // "_defProvider".
                        mSelected = which;
                    }
                })
                .create().show();
    }

    private void showTC() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.tc_title)
                .setMessage(R.string.tc_text)
                .setPositiveButton(getString(R.string.tc_hide),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button stops the dialog from returning; the
                                // negative one just closes it.
                                prefs.edit().putBoolean("_tc", false).apply();
                            }
                        })
                .setNegativeButton(getString(R.string.dialog_ok), null).create().show();
    }

    @SuppressLint("InflateParams")
    private void setLicense() {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_license, null);

        final Spinner spVehicle = (Spinner) view.findViewById(R.id.sp_vehicles);
        final AutoCompleteTextView license = (AutoCompleteTextView) view.findViewById(R.id.et_license);
        final EditText country = (EditText) view.findViewById(R.id.et_country);

        String ld = etLicense.getText().toString();

        license.setText(ld);
        country.setText(prefs.getString("_country", ""));

        // Suggestions are built from clones, so removing or reordering them leaves mLicenses
        // untouched.
        if (!mLicenses.isEmpty()) {
            @SuppressWarnings("unchecked")
            final ArrayList<String> lic = (ArrayList<String>) mLicenses.clone();

            license.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> temp = (ArrayList<String>) mLicenses.clone();

                    // The chosen plate is left out of the next suggestion list; if it was the only
                    // plate, the previous adapter stays.
                    temp.remove(adapterView.getItemAtPosition(i).toString());

                    if (!temp.isEmpty()) {
                        ArrayAdapter<String> mAdapter = new ArrayAdapter<> (MainActivity.this,
                                android.R.layout.simple_list_item_1, temp);
                        license.setAdapter(mAdapter);
                    }
                }
            });

            // The plate already shown is not suggested, and the rest are reversed so the newest
            // comes first, e.g. [A, B, C] with C shown gives [B, A]; with no plate shown the list
            // keeps its oldest-first order.
            if (ld.length() > 0) {
                lic.remove(ld);
                Collections.reverse(lic);
            }

            if (!lic.isEmpty()) {
                ArrayAdapter<String> mAdapter = new ArrayAdapter<> (this,
                        android.R.layout.simple_list_item_1, lic);
                license.setAdapter(mAdapter);
            }
        }

        // This position indexes vehicle_codes in loadLicenseCache, where 0 adds no vehicle code.
        spVehicle.setSelection(prefs.getInt("_vehicle", 0));

        AlertDialog dialog = new AlertDialog
                .Builder(this)
                .setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String plate = license.getText().toString().trim();
                                String state = country.getText().toString().trim();
                                // Only the field text changes here; the plate reaches
                                // "_defLicense" and the recent list only after a confirmed start.
                                etLicense.setText(plate);

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("_country", state);
                                editor.putInt("_vehicle", spVehicle.getSelectedItemPosition());
                                editor.apply();

                                // apply updates the in-memory preferences immediately, so the
                                // suffix is rebuilt from the country and vehicle just stored.
                                loadLicenseCache();
                            }
                        })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();

        dialog.setView(view);
        // Outside taps cannot dismiss the dialog, so edits are kept or dropped only through its
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The country is added unless it is empty or "H" in any letter case, then the vehicle code
     * unless the position is 0. For example, country "sk" with vehicle 2 gives ",sk," followed by
     * vehicle_codes[2], while "H" with vehicle 0 gives an empty suffix.
     */
    private void loadLicenseCache() {
        String country = prefs.getString("_country", "");
        int vehicle = prefs.getInt("_vehicle", 0);

        StringBuilder builder = new StringBuilder();

        //Add country code
        if (!country.equalsIgnoreCase("H") && country.length() > 0) {
            builder.append(",");
            builder.append(country);
        }

        //Add vehicle code
        if (vehicle > 0) {
            String[] codes = getResources().getStringArray(R.array.vehicle_codes);
            builder.append(",");
            builder.append(codes[vehicle]);
        }

        etLicense.setTag(builder.toString());
    }

    private void setAlarm(Context context, long ms) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The AlarmReceiver component and request code 0 match the PendingIntent in AlarmReceiver
        // and cancelAlarm, so each call replaces the previous reminder.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

        // RTC_WAKEUP expects an absolute wall-clock time; for example, ms of 1,200,000 fires
        // twenty minutes from now.
        long alarm = Calendar.getInstance().getTimeInMillis() + ms;

        mManager.cancel(pi);

        //Cache in case of device reboot
        prefs.edit().putLong("_alarm", alarm).apply();

        mManager.set(AlarmManager.RTC_WAKEUP, alarm, pi);
    }

    private void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        mManager.cancel(pi);
        // Removing "_alarm" also keeps a reboot from re-arming the cancelled reminder.
        prefs.edit().remove("_alarm").apply();
    }

    private void sendSMS(final String number, final String message) {
        // A loaded interstitial is shown and the count restarts; otherwise this send counts toward
        // the ad load in onResume.
        if (interstitial.isLoaded()) {
            interstitial.show();
            prefs.edit().remove("_counter").apply();
        } else {
            prefs.edit().putInt("_counter", ++mCounter).apply();
        }

        // Release builds open the SMS app directly; debug builds log the number and text and ask
        // before opening it.
        if (!AnalyticsApplication.isDebuggable(this))
            sendMessage(number, message);
        else {
            Log.e("NUMBER", number);
            Log.e("MESSAGE", message);
            new AlertDialog.Builder(this).setTitle(number).setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendMessage(number, message);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).create().show();
        }
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Each seekbar step is five minutes, so position 3 means (3 + 1) * 5 = 20 minutes, or
     * 1,200,000 ms.
     */
    private void updateTimer(View v, int progress) {
        TextView tv = (TextView) v.findViewById(R.id.tv_timer_in);

        Calendar c1 = Calendar.getInstance();

        long current = c1.getTimeInMillis();

        long time = (progress + 1) * 5 * 60 * 1000;

        // c1 holds the duration less one hour as a date and c2 the end time, which is now plus the
        // duration; the timer_in format string renders both Calendars.
        c1.setTimeInMillis(time - 3600000);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(current + time);

        String text = String.format(getString(R.string.timer_in), c1, c2);

        tv.setText(text);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onClick(View v) {
        // btn_start and btn_stop share this listener, and any view other than btn_start is treated
        // as stop.
        final boolean start = v.getId() == R.id.btn_start;

        final String dialCode = spProvider.getTag().toString();

        final String[] buttons;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (start)
            buttons = getResources().getStringArray(R.array.msg_select);
        else {
            // The "+3670" dial code gets the default stop menu; every other code gets the USSD
            // variant.
            buttons = getResources().getStringArray(dialCode.equals("+3670") ?
                    R.array.msg_stop_default : R.array.msg_stop_ussd);
        }

        final String code = etCode.getText().toString();

        // The number is the dial code, then "763", then the zone code: "+3670" and "1234" give
        // "+36707631234".
        final String number = String.format("%1$s763%2$s", dialCode, code);

        final String provider = spProvider.getText().toString();

        final Tracker tracker = ((AnalyticsApplication) getApplication())
                .getTracker(AnalyticsApplication.TrackerName.APP_TRACKER);

        if (start) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View root = inflater.inflate(R.layout.popup_timer, null);

            final SeekBar sbTimer = (SeekBar) root.findViewById(R.id.sb_timer);
            final ToggleButton check = (ToggleButton) root.findViewById(R.id.tb_reminder);

            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The seekbar can be changed only while the reminder toggle is on.
                    sbTimer.setEnabled(isChecked);
                }
            });

            boolean checked = prefs.getBoolean("_timer_checked", true);

            check.setChecked(checked);

            sbTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateTimer(root, progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Position 3, the 20-minute timer, is the default; updateTimer is called directly so
            // the text is filled even if setProgress reports no change.
            int cp = prefs.getInt("_timer", 3);
            sbTimer.setProgress(cp);
            updateTimer(root, cp);

            // Keeps the shown end time current by reposting itself every 60 s while the popup is
            // shown.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Once the popup's window is gone, the runnable stops reposting itself.
                    if (root.getWindowToken() == null) return;
                    updateTimer(root, sbTimer.getProgress());
                    handler.postDelayed(this, 60000);
                }
            };

            Calendar calendar = Calendar.getInstance();
            // At :45 the first refresh comes 15 s later, on the minute.
            int second = calendar.get(Calendar.SECOND);

            // Refresh the timer text at the start of every minute
            handler.postDelayed(r, (60 - second) * 1000);

            builder.setTitle(R.string.start_dialog_title);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setView(root);

            final Context context = MainActivity.this;

            builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideKeyboard();
                    String license = etLicense.getText().toString();

                    // Rejects an empty zone code or plate, because the product of the lengths is 0
                    // whenever either one is 0.
                    if (code.length() * license.length() == 0 || etLicense.getTag() == null) {
                        Toast.makeText(context, R.string.error_missing_info, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    if (!AnalyticsApplication.isDebuggable(context))
                        //Tracker
                        tracker.send(new HitBuilders.EventBuilder()
                                .setAction("Start_sent")
                                .setCategory("Provider: " + provider)
                                .setLabel("Zone: " + code)
                                .build());

                    //Cache
                    SharedPreferences.Editor editor = prefs.edit();

                    // The provider is stored only if it was picked in this session; otherwise the
                    // previous default stays.
                    if (mSelected != -1)
                        editor.putInt("_defProvider", mSelected);

                    editor.putString("_defLicense", license).putString("_defCode", code);
                    // apply writes the values put so far, and the same editor then collects the
                    // timer and plate list for the commit further down.
                    editor.putBoolean("_timer_checked", check.isChecked()).apply();

                    //Timer
                    if (check.isChecked()) {
                        int progress = sbTimer.getProgress();
                        // Uses the same five-minute steps as updateTimer, so the alarm fires at
                        // the end time shown.
                        setAlarm(MainActivity.this, (progress + 1) * 5 * 60 * 1000);

                        //Cache timer progress
                        editor.putInt("_timer", progress).commit();
                    }

                    //Check if save is needed
                    if (!mLicenses.contains(license) && license.trim().length() > 0) {
                        mLicenses.add(license);

                        // Keeps the three newest plates: adding a fourth drops index 0, the
                        // oldest.
                        if (mLicenses.size() > 3)
                            mLicenses.remove(0);

                        editor.putString("_licenses", Serializer.serialize(mLicenses));
                    }

                    // Writes the timer position and the plate list if either was put after the
                    // earlier apply.
                    editor.commit();

                    //Send SMS
                    sendSMS(number, license + etLicense.getTag().toString());
                }
            });

            // The second msg_select string labels a plain dismiss button.
            builder.setNegativeButton(buttons[1], null);
        } else {
            final Context context = MainActivity.this;

            builder.setItems(buttons, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The last menu item only closes the dialog.
                    if (which == buttons.length - 1) return;

                    hideKeyboard();

                    // In the three-item USSD menu, item 0 dials the USSD code; other items send
                    // "Stop" to the zone number and drop the pending reminder.
                    if (which == 0 && buttons.length == 3) {
                        if (!AnalyticsApplication.isDebuggable(context))
                            //Tracker
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setAction("Stop_sent")
                                    .setCategory("Provider: " + provider)
                                    .setLabel("Message type: USSD")
                                    .build());

                        // This path leaves any reminder alarm scheduled.
                        sendUSSD();
                    } else {
                        if (!AnalyticsApplication.isDebuggable(context))
                            //Tracker
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setAction("Stop_sent")
                                    .setCategory("Provider: " + provider)
                                    .setLabel("Zone: " + code)
                                    .build());

                        cancelAlarm(MainActivity.this);
                        sendSMS(number, "Stop");
                    }
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void sendMessage(String target, String message) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the SMS app with the recipient and an encoded body; the message is sent from that
        // app.
        intent.setData(Uri.parse("sms:" + target + "?body=" + Uri.encode(message)));
        startActivity(intent);
    }

    private void sendUSSD() {
        // The "#" is encoded because Uri.parse would otherwise read it as the start of a fragment
        // and leave it out of the number.
        String ussdCode = "*181" + Uri.encode("#");
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + ussdCode));
        startActivity(intent);
    }

    /**
     * Takes a View so that it matches the click-handler signature.
     */
    public void showMap(View view) {
        startActivity(new Intent(MainActivity.this, MapActivity.class));
    }

    /**
     * Offers the text_share string to any app that accepts plain text.
     */
    public void share(View view) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_share));
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }
}
