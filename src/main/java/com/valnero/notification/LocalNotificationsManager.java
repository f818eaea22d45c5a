/*
 * Keeps a single shared manager that forwards scheduling to LocalNotification and handles
 * cancellation itself. Cancellation reads a JSON array cached in the default SharedPreferences
 * under NOTIFICATION_PREFS_ID, whose entries carry an int under ID_KEY. It cancels the matching
 * AlarmManager alarms aimed at LocalNotificationReceiver. Cancelling one notification removes its
 * entries from the cache, while cancelling all clears the cache.
 */
package com.valnero.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationsManager
{
    /**
     * Created on the first GetInstance call and then returned on every later call.
     */
    private static LocalNotificationsManager _inctance = null;
    public static LocalNotificationsManager GetInstance()
    {
        if(null == _inctance)
        {
            _inctance = new LocalNotificationsManager();
        }
        return _inctance;
    }

    public static final String NOTIFICATION_OPEN_ACTION = "com.thumbage.dc.androidplugin.notifications.intent.OPEN";
    public static final String NOTIFICATION_DELETE_ACTION = "com.thumbage.dc.androidplugin.notifications.intent.DELETE";
    public static final String NOTIFICATION_PREFS_ID =  "LOCAL_NOTIFICATION_CACH";
    public static final String NOTIFICATION_SOUND_NAME = "notification_alarm";

    /**
     * Key names for the fields of cached entries; only ID_KEY is read in this class.
     */
    public static final String ID_KEY = "ID_KEY";
    public static final String CHANNEL_KEY = "CHANNEL_KEY";
    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";
    public static final String SCHEDULE_TIME = "SCHEDULE_TIME";
    public static final String SCHEDULE_OFFSET_TIME_S = "SCHEDULE_OFFSET_TIME_S";
    public static final String SHOW_IF_APP_FOREGROUND = "SHOW_IF_APP_FOREGROUND";
    public static final String VIBRATION = "VIBRATION";
    public static final String REPEATING_KEY = "REPEATING_KEY";
    public static final String REPEAT_DELAY_KEY = "REPEAT_DELAY_KEY";
    public static final String BIG_PICTURE = "BIG_PICTURE";
    public static final String COLOR = "COLOR";
    public static final String WAKE_LOCK_DURATION_MS = "WAKE_LOCK_DURATION_MS";


    /**
     * Passes every argument unchanged to LocalNotification.ScheduleNotification; the manager adds
     * no logic of its own.
     */
    @SuppressLint("NewApi")
    public void ScheduleNotification(Activity activity_, int notificationID_, String channelID_, String title_, String message_, int offsetTimeS_, boolean vibration_, boolean showIfAppForeground_, boolean repeat_, int reapeatDelay_, String bigPictureBase64_, String color_, int wakeLockDurationMS_)
    {
        LocalNotification.ScheduleNotification(activity_, notificationID_, channelID_, title_, message_, offsetTimeS_, vibration_, showIfAppForeground_, repeat_, reapeatDelay_, bigPictureBase64_, color_, wakeLockDurationMS_);
    }

    /**
     * Removes every cached entry with this ID, then cancels the alarm. The alarm is cancelled even
     * when the cache cannot be parsed.
     */
    @SuppressLint("NewApi")
    public void CancelNotification(Activity activity_,int notificationID_)
    {
        Log.d("DC_NOTIFICATION", String.format("LocalNotificationsManager CancelNotification ID:%d",notificationID_));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_.getApplicationContext());
        // A missing key yields an empty string, which is treated as an empty array.
        String cachedJsonString = prefs.getString(NOTIFICATION_PREFS_ID, "");
        JSONArray cachedJsonArray = null;

        //ease cach
        if(!cachedJsonString.isEmpty())
        {
            try {
                // On a parse failure the array stays null, so the cache is left unchanged.
                cachedJsonArray = new JSONArray(cachedJsonString);
            } catch (JSONException e){
                Log.w("DC_NOTIFICATION",e.getMessage());
            }
        }else
        {
            cachedJsonArray = new JSONArray();
        }

        if(cachedJsonArray != null)
        {
            // Walks backwards so that removing index i does not shift entries not yet visited. For
            // example, with IDs [3,5,3] and 3 cancelled, index 2 and then index 0 are removed,
            // leaving [5].
            for(int i = cachedJsonArray.length() -1; i >=0; i--)
            {
                try {
                    JSONObject currentObject = cachedJsonArray.getJSONObject(i);
                    if(currentObject.getInt(ID_KEY) == notificationID_)
                    {
                        cachedJsonArray.remove(i);
                    }
                }catch (JSONException ex)
                {
                    // An entry that is not an object, or has no int ID_KEY, is logged and kept.
                    Log.w("DC_NOTIFICATION",ex.getMessage());
                }
            }

            //update cache
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NOTIFICATION_PREFS_ID, cachedJsonArray.toString());
            editor.apply();
        }

        Intent resultIntent = new Intent(activity_.getApplicationContext(), LocalNotificationReceiver.class);
        AlarmManager mAlarmMgr = (AlarmManager) activity_.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel matches by request code and by an intent with the same receiver
        // component. The notification ID serves as the request code, so only that ID's alarm is
        // affected.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(activity_.getApplicationContext(), notificationID_ , resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmMgr.cancel(mPendingIntent);
    }

    /**
     * Cancels an alarm for each ID found in the cache, then drops the cached list.
     */
    @SuppressLint("NewApi")
    public void CancelAllNotification(Activity activity_)
    {
        Log.d("DC_NOTIFICATION","LocalNotificationsManager CancelAllNotification");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity_.getApplicationContext());
        if(prefs == null){
            Log.d("DC_NOTIFICATION","LocalNotificationsManager CancelAllNotification prefs is null");
            return;
        }

        String cachedJsonString = prefs.getString(NOTIFICATION_PREFS_ID, "");
        JSONArray cachedJsonArray = null;

        //ease cach
        if(!cachedJsonString.isEmpty())
        {
            Log.d("DC_NOTIFICATION","CancelAllNotification cachedJsonString not null");
            try {
                cachedJsonArray = new JSONArray(cachedJsonString);
            } catch (JSONException e){
                Log.w("DC_NOTIFICATION",e.getMessage());
            }
        }else
        {
            cachedJsonArray = new JSONArray();
        }

        // If the cached string cannot be parsed, no alarm is cancelled and the cache stays as it
        // is.
        if(cachedJsonArray != null)
        {
            for(int i = cachedJsonArray.length() -1; i >=0; i--)
            {
                try {
                    JSONObject currentObject = cachedJsonArray.getJSONObject(i);
                    // An entry without a readable ID is skipped, but the cache is still cleared
                    // below.
                    int notificationID = currentObject.getInt(ID_KEY);

                    Log.d("DC_NOTIFICATION",String.format("CancelAllNotification ID : %d",notificationID));

                    Intent resultIntent = new Intent(activity_.getApplicationContext(), LocalNotificationReceiver.class);
                    AlarmManager mAlarmMgr = (AlarmManager) activity_.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent mPendingIntent = PendingIntent.getBroadcast(activity_.getApplicationContext(), notificationID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mAlarmMgr.cancel(mPendingIntent);

                }catch (JSONException ex)
                {
                    Log.w("DC_NOTIFICATION",ex.getMessage());
                }
            }

            //update cache
            SharedPreferences.Editor editor = prefs.edit();
            // Putting null into SharedPreferences removes the key, so the next read returns the
            // empty-string default.
            editor.putString(NOTIFICATION_PREFS_ID, null);
            editor.apply();
        }
    }



}
