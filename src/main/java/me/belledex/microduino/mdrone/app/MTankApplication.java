package me.belledex.microduino.mdrone.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application; it keeps the analytics tracker that the screens report to.
 */
public class MTankApplication extends Application {

    private Tracker mTracker;

    /**
     * Made on the first call and kept for the application's life.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
