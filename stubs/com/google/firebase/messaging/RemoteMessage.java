/*
 * Stand-in for a Firebase Cloud Messaging message: the sender and the data map that the push server
 * delivered. The host part (the start or a test) makes it.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Map;

public class RemoteMessage {
    private static final String TAG = "RemoteMessage";
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        Log.d(TAG, "getFrom " + from);
        return from;
    }

    public Map<String, String> getData() {
        Log.d(TAG, "getData " + data);
        return data;
    }
}
