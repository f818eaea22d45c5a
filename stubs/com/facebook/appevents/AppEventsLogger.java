/*
 * Stand-in for Facebook's app events logger, an ad service: the served SDK would need a set-up that
 * the app never does and would call Facebook's servers. It logs each event with the app id it was
 * made for.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context) {
        return newLogger(context, null);
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        Log.d(TAG, "newLogger " + applicationId);
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        Log.d(TAG, "logEvent " + eventName + " appId=" + applicationId);
    }
}
