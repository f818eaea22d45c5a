/*
 * Stand-in for Firebase Cloud Messaging's service, the client of Google's push server, which is not
 * rebuilt here (no served Firebase still has FirebaseInstanceIdService). The host hands a message to
 * onMessageReceived, as the push service would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
        Log.d("FirebaseMessagingService", "onMessageReceived " + message.getData());
    }
}
