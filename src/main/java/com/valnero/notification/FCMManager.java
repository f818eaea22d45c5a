/*
 * Static helpers for push notification setup and display. InitPushNotifications and Localization
 * write flags, the default channel ID and channel names into the default SharedPreferences, and
 * FCMMessageService reads them there when a message arrives. RegisterDeviceID returns the Firebase
 * token when Google Play services are available. GetMIUICode reads the MIUI version from the
 * system build properties so that grouping can be skipped on old MIUI. ColorStringToInt turns a
 * "#RRGGBB" value into an ARGB int.
 */
package com.valnero.notification;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class FCMManager
{
    /**
     * These are preference keys shared with FCMMessageService, and values are saved under these
     * exact names, so renaming one stops earlier saved values from being read.
     */
    public static final String SHOW_WHEN_APP_FOREGROUND = "SHOW_WHEN_APP_FOREGROUND";
    public static final String REPLACE_OLD_WITH_NEW = "REPLACE_OLD_WITH_NEW";
    public static final String VIBRATION = "VIBRATION";

    public static final String EMPTY = "";
    public static final String DC_NOTIFICATION_GROUP_NAME = "DC_NOTIFICATION_GROUP_NAME";
    /**
     * Fixed notify ID for the group summary, so each re-post replaces the same summary instead of
     * adding another.
     */
    public static final int DC_NOTIFICATION_GROUP_ID = 82700800;
    public static final String NOTIFICATION_SOUND_NAME = "notification_alarm";        //default sound name
    public static final String DC_DEFAULT_PUSH_CHANNEL_NOTIFICATION_ID = "DC_DEFAULT_PUSH_CHANNEL_NOTIFICATION_ID";
    public static final String GCM_DATA_PREFS_ID = "GCM_DATA";

    /**
     * Call this before messages arrive so FCMMessageService finds the vibration flag. Every call
     * also drops any stored GCM_DATA entry, and apply() writes in the background while later reads
     * in this process already see the new values.
     */
    public static void InitPushNotifications(Activity activity_, boolean vibration_, boolean showWhenAppForeground_, boolean replaceOldWithNew_)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(VIBRATION, vibration_);
        editor.putBoolean(SHOW_WHEN_APP_FOREGROUND, showWhenAppForeground_);
        editor.putBoolean(REPLACE_OLD_WITH_NEW, replaceOldWithNew_);
        if(prefs.contains(GCM_DATA_PREFS_ID)) {
            editor.remove(GCM_DATA_PREFS_ID);
        }
        editor.apply();
    }

    /**
     * Stores the default channel ID, then each channel name keyed by its own ID, so
     * FCMMessageService can look up the name for the default ID. channelNames_ must be at least as
     * long as channelIDs_. If either array is null nothing is written, not even the default ID.
     */
    public static void Localization(Activity activity_, String [] channelIDs_ , String [] channelNames_ , String defaultPushID_)
    {
        Log.d("DC_NOTIFICATION", "FCMManager::Localization");

        if(channelIDs_ == null || channelNames_ == null)
        {
            Log.d("DC_NOTIFICATION", "FCMManager Localization channelIDs_ , channelNames_ is null");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(DC_DEFAULT_PUSH_CHANNEL_NOTIFICATION_ID, defaultPushID_);
        for(int index=0; index<channelIDs_.length; index++)
        {
            Log.d("DC_NOTIFICATION", String.format( "FCMManager Localization channelIDs_ :%s  channelNames_ :%s", channelIDs_[index], channelNames_[index]));
            editor.putString(channelIDs_[index], channelNames_[index]);
        }

        editor.apply();
    }

    /**
     * Returns the Firebase token, or EMPTY when Play services report anything but SUCCESS or when
     * getToken throws. getToken can also return null before a token has been generated.
     */
    public static String RegisterDeviceID(Activity activity_)
    {
        Log.d("DC_NOTIFICATION", "FCMManager RegisterDeviceID");

        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity_);
        switch (result)
        {
            case ConnectionResult.SUCCESS:
                try
                {
                    return FirebaseInstanceId.getInstance().getToken();
                }
                catch (Exception e2)
                {
                    Log.w("DC_NOTIFICATION", String.format( "FCMManager RegisterDevice Fail getToken :%s", e2.toString()));
                }
                break;
            default :
                Log.w("DC_NOTIFICATION", String.format( "FCMManager RegisterDevice Fail isGooglePlayServicesAvailable result :%d", result));
                break;
        }
        return EMPTY;
    }

    /**
     * On devices whose manufacturer is Xiaomi, returns ro.miui.ui.version.code from
     * /system/build.prop; on any other device returns -1. A missing, empty or non-numeric value
     * also gives -1, the non-numeric case through the outer catch.
     */
    public static int GetMIUICode()
    {
        boolean ismiui = Build.MANUFACTURER.equals("Xiaomi");
        try
        {
            if (ismiui)
            {
                String versionCode = "";
                try
                {
                    Properties prop = new Properties();
                    prop.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
                    versionCode = prop.getProperty("ro.miui.ui.version.code", "");
                    if (versionCode != null && !versionCode.isEmpty())
                    {
                        Log.d("DC_NOTIFICATION", String.format("GetMIUICode versionCode:%s", versionCode));
                    }
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }

                if (versionCode == null || versionCode.isEmpty())
                {
                    return -1;
                }
                else
                {
                    return Integer.parseInt(versionCode);
                }
            }
            else
            {
                return -1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Only a seven-character "#RRGGBB" string yields a color; any other length, or no leading '#',
     * returns 0. The string must be non-empty. Example: "#336699" parses to 0x336699, the OR adds
     * full alpha to give 0xff336699, and the cast yields a negative int.
     */
    public static int ColorStringToInt(String colorString_)
    {
        int color = 0;
        if (colorString_.charAt(0) == '#')
        {
            // Use a long to avoid rollovers on #ffXXXXXX
            long colorl = Long.parseLong(colorString_.substring(1), 16);
            if (colorString_.length() == 7) {
                // Set the alpha value
                colorl |= 0x00000000ff000000;
                color = (int) colorl;
            }
        }

        return color;
    }

    /**
     * True when any process at foreground importance lists this app's package in its pkgList;
     * visible or background importance does not count.
     */
    public static boolean isForegroundRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo currentProcInfo : appProcesses) {
            if (currentProcInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String processName : currentProcInfo.pkgList) {
                    if (processName.equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
