/*
 * Stand-in for the Google Analytics tracker: send records each hit, with the tracker's own fields,
 * in the log, as the collection server would receive it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    static final String TAG = "GAv4";

    private final Map<String, String> mFields = new TreeMap<String, String>();

    Tracker(String trackingId) {
        mFields.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(TAG, "advertising id collection " + enabled);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.i(TAG, "auto activity tracking " + enabled);
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(mFields);
        hit.putAll(params);
        Log.i(TAG, "hit " + hit);
    }
}
