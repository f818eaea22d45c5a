/*
 * Stand-in for the Grant permissions library, which no registry serves. It logs each permission
 * result that the activity hands on as granted or denied.
 */
package com.anthonycr.grant;

import android.content.pm.PackageManager;
import android.util.Log;

public class PermissionsManager {
    private static final String TAG = "PermissionsManager";
    private static PermissionsManager instance = new PermissionsManager();

    public static PermissionsManager getInstance() {
        return instance;
    }

    public void notifyPermissionsChange(String[] permissions, int[] results) {
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = i < results.length && results[i] == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "notifyPermissionsChange " + permissions[i] + (granted ? " granted" : " denied"));
        }
    }
}
