/*
 * Keeps one Google Analytics tracker for the whole app, built on the first call and returned to
 * every later caller; the method is synchronized so that two first calls at once still create only
 * one.
 */
package pl.alsazo.app.flashlight;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker tracker;

    // The app's one tracker, made on first use
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        }

        return tracker;
    }
}
