/*
 * Stand-in for Firebase's token service, the client of Google's push server, which is not rebuilt
 * here: a Service whose onTokenRefresh the push service would call.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
        Log.d("FirebaseInstanceIdService", "onTokenRefresh");
    }
}
