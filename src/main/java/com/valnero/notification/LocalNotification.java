/*
 * Schedules local notifications through AlarmManager and keeps a JSON array of them in the default
 * SharedPreferences so they can be restored after a reboot. ScheduleNotification first appends an
 * entry to that array, then packs the same fields into a broadcast intent aimed at
 * LocalNotificationReceiver. BootCompleted empties the array and reschedules each entry with the
 * time it has left, and ScheduleNotification re-adds each entry as it goes. RemoveCacheJsonObject,
 * called when a notification fires, drops entries by ID. All three read and write the single
 * preferences key LocalNotificationsManager.NOTIFICATION_PREFS_ID.
 */
package com.valnero.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocalNotification {

    /**
     * Delegates to the Context overload, passing the application context instead of the activity.
     */
    public static void ScheduleNotification(Activity activity_, int notificationID_, String channelID_, String title_, String message_, int offsetTimeS_, boolean vibration_, boolean showIfAppForeground_, boolean repeat_, int reapeatDelay_,String bigPictureBase64_, String color_,int wakeLockDurationMS_)
    {
        ScheduleNotification(activity_.getApplicationContext(),notificationID_,channelID_,title_,message_,offsetTimeS_,vibration_,showIfAppForeground_,repeat_,reapeatDelay_,bigPictureBase64_,color_,wakeLockDurationMS_);
    }
    /**
     * offsetTimeS_ is the delay in seconds from now, and reapeatDelay_ is the repeat interval in
     * seconds. The cache entry is written before the alarm is set, so a reboot after this call can
     * find it.
     */
    public static void ScheduleNotification(Context context_, int notificationID_, String channelID_, String title_, String message_, int offsetTimeS_,boolean vibration_, boolean showIfAppForeground_, boolean repeat_, int reapeatDelay_, String bigPictureBase64_, String color_,int wakeLockDurationMS_){
        Log.d("DC_NOTIFICATION",String.format("LocalNotification ScheduleLocalNotification ID:%d",notificationID_));


        // CacheNotification
        CacheNotification(context_, title_,message_,offsetTimeS_,notificationID_,channelID_,vibration_,showIfAppForeground_,repeat_,reapeatDelay_,bigPictureBase64_,color_,wakeLockDurationMS_);


        // The extras carry the cached fields except the offset and schedule time, which the
        // receiver has no use for.
        Intent intent = new Intent(context_, LocalNotificationReceiver.class);
        intent.putExtra(LocalNotificationsManager.TITLE_KEY, title_);
        intent.putExtra(LocalNotificationsManager.MESSAGE_KEY, message_);
        intent.putExtra(LocalNotificationsManager.ID_KEY, notificationID_);
        intent.putExtra(LocalNotificationsManager.VIBRATION,vibration_);
        intent.putExtra(LocalNotificationsManager.SHOW_IF_APP_FOREGROUND,showIfAppForeground_);
        intent.putExtra(LocalNotificationsManager.REPEATING_KEY,repeat_);
        intent.putExtra(LocalNotificationsManager.REPEAT_DELAY_KEY,reapeatDelay_);
        intent.putExtra(LocalNotificationsManager.BIG_PICTURE,bigPictureBase64_);
        intent.putExtra(LocalNotificationsManager.COLOR,color_);
        intent.putExtra(LocalNotificationsManager.WAKE_LOCK_DURATION_MS,wakeLockDurationMS_);

        // The channel ID is only the key here; the receiver looks up the channel's display name
        // separately.
        intent.putExtra(LocalNotificationsManager.CHANNEL_KEY,channelID_);

        // The trigger time is now plus the offset, for example an offset of 60 fires one minute
        // from now. AlarmManager fires a trigger time that is already past right away.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND,offsetTimeS_);

        // Using the notification ID as request code gives each ID its own PendingIntent.
        // Scheduling the same ID again matches the earlier one, and FLAG_UPDATE_CURRENT swaps in
        // the new extras, so the new alarm replaces the old.
        PendingIntent sender = PendingIntent.getBroadcast(context_, notificationID_, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context_.getSystemService(Activity.ALARM_SERVICE);
        if (repeat_) {
            // The interval is converted to milliseconds, for example 3600 seconds becomes
            // 3,600,000.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), reapeatDelay_ * 1000, sender);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

    /**
     * Appends one entry without checking for an existing entry with the same ID, so rescheduling
     * an ID leaves duplicates. RemoveCacheJsonObject later removes all of them together.
     */
    private static void CacheNotification(Context context_, String title_, String message_, int seconds_, int notificationID_,String channelID_, boolean vibration_, boolean showIfAppForeground_, boolean repeating_, int delay_, String bigPictureBase64_,String color_,int wakeLockTime_)
    {
        SharedPreferences sharedpreferences =  PreferenceManager.getDefaultSharedPreferences(context_);

        // An empty default means the first call starts a fresh array.
        String jsonCurrentString = sharedpreferences.getString(LocalNotificationsManager.NOTIFICATION_PREFS_ID, "");

        JSONArray jsonArray = null;
        if (!jsonCurrentString.isEmpty()) {
            try {
                jsonArray = new JSONArray(jsonCurrentString);
            } catch (JSONException e) {
                Log.w("DC_NOTIFICATION",e.getMessage());
            }
        }
        else
        {
            jsonArray = new JSONArray();
        }

        // The array is null only when the stored string failed to parse. In that case nothing is
        // written and the stored string stays as it was.
        if (jsonArray != null) {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(LocalNotificationsManager.TITLE_KEY,title_);
                jsonObject.put(LocalNotificationsManager.MESSAGE_KEY,message_);
                jsonObject.put(LocalNotificationsManager.SCHEDULE_OFFSET_TIME_S,seconds_);
                jsonObject.put(LocalNotificationsManager.ID_KEY, notificationID_);
                jsonObject.put(LocalNotificationsManager.VIBRATION,vibration_);
                jsonObject.put(LocalNotificationsManager.SHOW_IF_APP_FOREGROUND,showIfAppForeground_);
                jsonObject.put(LocalNotificationsManager.REPEATING_KEY,repeating_);
                jsonObject.put(LocalNotificationsManager.REPEAT_DELAY_KEY,delay_);
                jsonObject.put(LocalNotificationsManager.BIG_PICTURE,bigPictureBase64_);
                jsonObject.put(LocalNotificationsManager.COLOR,color_);
                jsonObject.put(LocalNotificationsManager.WAKE_LOCK_DURATION_MS,wakeLockTime_);
                jsonObject.put(LocalNotificationsManager.CHANNEL_KEY,channelID_);

                // Seconds since the epoch at caching time. BootCompleted adds the offset to this
                // value to find when the entry is due.
                int calculateTimeFromUnixEpoc = (int)(Calendar.getInstance().getTimeInMillis() / 1000L);
                jsonObject.put(LocalNotificationsManager.SCHEDULE_TIME,calculateTimeFromUnixEpoc);

                jsonArray.put(jsonObject);
            } catch (JSONException exception_) {
                exception_.printStackTrace();
            }


            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(LocalNotificationsManager.NOTIFICATION_PREFS_ID,jsonArray.toString());
            // apply() writes asynchronously, but later reads in the same process already see the
            // new value.
            editor.apply();
        }
    }

    /**
     * Runs after boot, when the alarms set earlier are gone, and restores every cached entry that
     * still parses.
     */
    public static void BootCompleted(Context context_)
    {
        Log.d("DC_NOTIFICATION","LocalNotification::BootCompleted");
        SharedPreferences sharedpreferences =  PreferenceManager.getDefaultSharedPreferences(context_);


        String jsonCurrentString = sharedpreferences.getString(LocalNotificationsManager.NOTIFICATION_PREFS_ID, "");

        // Remove All Cache
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // The key is cleared before the loop because ScheduleNotification caches each entry again.
        // Without the removal, every entry would be stored twice after each boot.
        editor.remove(LocalNotificationsManager.NOTIFICATION_PREFS_ID);
        editor.apply();

        JSONArray jsonArray = null;
        if (!jsonCurrentString.isEmpty()) {
            try {
                jsonArray = new JSONArray(jsonCurrentString);
            } catch (JSONException e) {
                Log.w("DC_NOTIFICATION",e.getMessage());
            }
        }
        else
        {
            jsonArray = new JSONArray();
        }

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int scheduleOffsetTime = jsonObject.getInt(LocalNotificationsManager.SCHEDULE_OFFSET_TIME_S);
                    int scheduleTime = jsonObject.getInt(LocalNotificationsManager.SCHEDULE_TIME);

                    int calculateTimeFromUnixEpoc = (int)(Calendar.getInstance().getTimeInMillis() / 1000L);
                    // For example, an entry cached at 1000 with offset 600 that is restored at
                    // 1300 gets 1000+600-1300 = 300 seconds. Restored at 1700, it is already past
                    // due.
                    if ((scheduleTime + scheduleOffsetTime) < calculateTimeFromUnixEpoc)
                    {
                        // An overdue entry fires one second after boot instead of being dropped. A
                        // repeating entry restarts its interval from that time.
                        scheduleOffsetTime = 1;
                    }
                    else
                    {
                        scheduleOffsetTime = (scheduleTime + scheduleOffsetTime) - calculateTimeFromUnixEpoc;
                    }

                    // A missing or mistyped key throws JSONException, which skips only this entry.
                    // Because the cache was already cleared, that entry is gone for good. A null
                    // picture or color was cached as no key at all, so those two read back as null.
                    ScheduleNotification(context_,jsonObject.getInt(LocalNotificationsManager.ID_KEY),
                            jsonObject.getString(LocalNotificationsManager.CHANNEL_KEY),
                            jsonObject.getString(LocalNotificationsManager.TITLE_KEY),
                            jsonObject.getString(LocalNotificationsManager.MESSAGE_KEY),
                            scheduleOffsetTime,
                            jsonObject.getBoolean(LocalNotificationsManager.VIBRATION),
                            jsonObject.getBoolean(LocalNotificationsManager.SHOW_IF_APP_FOREGROUND),
                            jsonObject.getBoolean(LocalNotificationsManager.REPEATING_KEY),
                            jsonObject.getInt(LocalNotificationsManager.REPEAT_DELAY_KEY),
                            jsonObject.optString(LocalNotificationsManager.BIG_PICTURE, null),
                            jsonObject.optString(LocalNotificationsManager.COLOR, null),
                            jsonObject.getInt(LocalNotificationsManager.WAKE_LOCK_DURATION_MS));

                } catch (JSONException e) {
                    Log.w("DC_NOTIFICATION",e.getMessage());
                }
            }
        }
    }

    /**
     * Rewrites the cached array without any entry carrying this ID. A null context, an empty cache
     * or unparsable JSON leaves the preferences untouched.
     */
    public static void RemoveCacheJsonObject(Context context_,int notificationID_)
    {
        Log.d("DC_NOTIFICATION", "LocalNotification::RemoveCacheJsonObject");
        if (context_ == null)
        {
            Log.d("DC_NOTIFICATION", "LocalNotification::RemoveCacheJsonObject context is null");
        }
        else
        {
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context_);
            if (sharedpreferences == null)
            {
                Log.d("DC_NOTIFICATION", "LocalNotification::RemoveCacheJsonObject prefs is null");
            }
            else
            {
                String jsonBeforeString = sharedpreferences.getString(LocalNotificationsManager.NOTIFICATION_PREFS_ID, "");

                JSONArray jsonArrayBefore = null;
                if (!jsonBeforeString.isEmpty()) {
                    try {
                        jsonArrayBefore = new JSONArray(jsonBeforeString);
                    } catch (JSONException e) {
                        Log.w("DC_NOTIFICATION",e.getMessage());
                        return;
                    }
                }

                if (jsonArrayBefore != null)
                {
                    JSONArray afterJsonArray = new JSONArray();
                    for (int i = 0; i < jsonArrayBefore.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonArrayBefore.getJSONObject(i);
                            // An entry whose ID cannot be read throws, is not copied, and so also
                            // disappears from the rewritten array.
                            if (jsonObject != null && jsonObject.getInt(LocalNotificationsManager.ID_KEY) != notificationID_)
                            {
                                afterJsonArray.put(jsonObject);
                            }
                        } catch (JSONException e) {
                            Log.w("DC_NOTIFICATION",e.getMessage());
                        }
                    }

                    // Logs both arrays in full, including any Base64 picture data they hold.
                    Log.d("DC_NOTIFICATION", String.format("LocalNotification RemoveBefore : %s  RemoveAfter : %s Remove ID : %d",jsonArrayBefore.toString(),afterJsonArray.toString(),notificationID_));

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(LocalNotificationsManager.NOTIFICATION_PREFS_ID, afterJsonArray.toString());
                    editor.apply();
                }
            }
        }
    }
}
