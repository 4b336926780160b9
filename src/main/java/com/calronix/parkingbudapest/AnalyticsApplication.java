/*
 * Application class that decides whether the app runs from a debug-signed build and gates Google
 * Analytics reporting on it. isDebuggable compares each signing certificate's subject with the
 * standard Android debug name, and startTrack and stopTrack report activity lifecycle only when
 * that check is false. getTracker builds each named tracker on first request and caches it in
 * mTrackers for reuse.
 */
package com.calronix.parkingbudapest;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

public class AnalyticsApplication extends MultiDexApplication {

    public static int GENERAL_TRACKER = 0;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Subject name the Android SDK gives its generated debug signing certificate.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Cache of trackers keyed by name, filled on demand by getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        // Any failure reading the package signatures or parsing a certificate leaves debuggable
        // false, so analytics stay on.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Signature signatures[] = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                // The loop stops at the first debug certificate, so a later non-debug signature
                // cannot reset the result.
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable)
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("DEBUG MODE", debuggable ? "ENABLED" : "DISABLED");

        return debuggable;
    }

    public static void startTrack(Activity activity) {
        // The certificate check runs on every call; release builds report the activity start,
        // debug builds skip it.
        if (!isDebuggable(activity))
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void stopTrack(Activity activity) {
        if (!isDebuggable(activity))
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    /**
     * Gets the {@link Tracker} for the given name, creating it on first use.
     * @return tracker
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;

            // APP_TRACKER and ECOMMERCE_TRACKER load XML configs, GLOBAL_TRACKER uses the tracking
            // id string; a null name also falls through to the ecommerce config.
            if (trackerId == TrackerName.APP_TRACKER)
               tracker = analytics.newTracker(R.xml.app_tracker);
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
                tracker = analytics.newTracker(getString(R.string.ga_trackingId));
            else
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);

            mTrackers.put(trackerId, tracker);
        }

        return mTrackers.get(trackerId);
    }
}
