/*
 * Stand-in for Firebase's instance id, the client of Google's push server, which is not rebuilt
 * here. With no push server there is no token yet, so getToken answers null.
 */
package com.google.firebase.iid;

import android.util.Log;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        Log.d(TAG, "getToken: no push server, no token");
        return null;
    }
}
