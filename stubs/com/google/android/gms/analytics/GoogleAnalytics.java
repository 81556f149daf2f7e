/*
 * Stand-in for Google Analytics (play-services-analytics is not served whole and its collection
 * server can't be reached): hands out trackers that record their hits in the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        Log.i(Tracker.TAG, "new tracker " + trackingId);
        return new Tracker(trackingId);
    }
}
