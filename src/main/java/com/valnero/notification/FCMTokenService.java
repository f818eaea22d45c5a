/*
 * Receives Firebase token-refresh callbacks and does nothing with them.
 */
package com.valnero.notification;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMTokenService extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
    }
}
