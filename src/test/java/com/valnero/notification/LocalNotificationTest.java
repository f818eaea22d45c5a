/*
 * Tests local notifications end to end in Robolectric. The game schedules them with add_notify or
 * LocalNotificationsManager.ScheduleNotification. A test finds the resulting alarm in the shadow
 * AlarmManager by its PendingIntent request code, fires it and checks what
 * LocalNotificationReceiver posts. Each scheduled entry is also kept in a JSON array in default
 * preferences under LOCAL_NOTIFICATION_CACH. Clearing, resetting, firing and a boot broadcast each
 * rewrite that array, and the tests read and alter it directly. Whether a fired notification shows
 * depends on whether the app's process is reported as in the foreground.
 */
package com.valnero.notification;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.valnero.main.UnityPlayerActivity;
import com.valnero.start.StartApp;
import com.valnero.xhzgtw.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private UnityPlayerActivity game;
    private AlarmManager alarmManager;
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void startGame() throws Exception {
        game = (UnityPlayerActivity) StartApp.startGame().get();
        alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        prefs = PreferenceManager.getDefaultSharedPreferences(game);
    }

    /**
     * Lists only alarms still scheduled; cancelled ones drop out.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    /**
     * The notification id serves as the PendingIntent request code. Returns null when no alarm
     * matches, which the clear checks rely on.
     */
    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : alarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Reads as an empty array when the key is absent, so a fully cleared cache has length 0.
     */
    private JSONArray cache() throws Exception {
        return new JSONArray(prefs.getString("LOCAL_NOTIFICATION_CACH", "[]"));
    }

    /**
     * Wall-clock time used to check trigger times, which are compared with 3000 ms of slack.
     */
    private static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Sends the alarm's PendingIntent and idles so the receiver runs; throws a
     * NullPointerException if no alarm has that id.
     */
    private void fire(int id) throws Exception {
        alarm(id).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reports this app's only process as cached, so the receiver treats the app as in the
     * background; otherwise the started activity counts as in front.
     */
    private void toBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 1, new String[]{game.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Uses channel "0" and a 60-second delay; only the foreground flag, the picture and the colour
     * vary between calls.
     */
    private void schedule(int id, boolean showIfAppForeground, String bigPictureBase64, String color) {
        LocalNotificationsManager.GetInstance().ScheduleNotification(game, id, "0", "title", "text", 60,
                false, showIfAppForeground, false, 0, bigPictureBase64, color, 0);
    }

    @Test
    public void addNotifySetsWakeupAlarmAndCachesIt() throws Exception {
        // Arguments are id, text, delay in seconds and a repeat flag. For id 7 the trigger is now
        // + 600 × 1000 = 600000 ms, and flag 1 gives a daily interval of 86400000 ms.
        game.add_notify(7, "come back", 600, 1);
        game.add_notify(8, "once", 60, 0);

        ScheduledAlarm daily = alarm(7);
        assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
        assertEquals(now() + 600_000, daily.getTriggerAtMs(), 3000);
        assertEquals(86_400_000L, daily.getIntervalMs());
        // Flag 0 leaves the alarm with no repeat interval.
        assertEquals(0L, alarm(8).getIntervalMs());
        assertEquals(LocalNotificationReceiver.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());
        // Entry 0 of the cache is id 7, with its delay kept in seconds.
        JSONObject cached = cache().getJSONObject(0);
        assertEquals(7, cached.getInt("ID_KEY"));
        assertEquals("come back", cached.getString("MESSAGE_KEY"));
        assertEquals(600, cached.getInt("SCHEDULE_OFFSET_TIME_S"));
    }

    @Test
    public void firedAlarmShowsNotificationInCustomLayout() throws Exception {
        toBackground();
        game.add_notify(7, "come back", 600, 0);
        fire(7);

        Notification shown = notifications.getNotification(7);
        assertEquals("come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The title is the saved name of channel "0".
        assertEquals(prefs.getString("0", null), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("0", shown.getChannelId());
        assertEquals(ContextCompat.getColor(game, R.color.colorNotificationIcon), shown.color);
        assertEquals(R.layout.notification_layout, shown.contentView.getLayoutId());
        // Showing the notification removes its cache entry.
        assertEquals(0, cache().length());
    }

    @Test
    public void appInFrontShowsOnlyWhenAsked() throws Exception {
        // With the app in front, the add_notify entry is suppressed, while id 9, asked to show in
        // the foreground, still appears; both leave the cache.
        game.add_notify(7, "come back", 600, 0);
        schedule(9, true, "", "");
        fire(7);
        fire(9);

        assertNull(notifications.getNotification(7));
        assertEquals("text", notifications.getNotification(9).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, cache().length());
    }

    @Test
    public void pictureTextAndColourRules() throws Exception {
        toBackground();
        // The colour is given as decimal parts "a|r|g|b", here alpha 255, red 10, green 20 and
        // blue 30.
        schedule(1, false, "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR42mM4IScHRAwoFABEDQYZ/CfO7AAAAABJRU5ErkJggg==", "255|10|20|30");
        // A picture that is not valid base64 falls back to big text style rather than failing.
        schedule(2, false, "@@not base64@@", "");
        // A colour with only two parts makes the receiver throw a RuntimeException when the intent
        // is handled directly, and nothing is posted for id 3.
        schedule(3, false, "", "255|10");
        fire(1);
        fire(2);

        Notification picture = notifications.getNotification(1);
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(Color.argb(255, 10, 20, 30), picture.color);
        assertEquals(Notification.BigTextStyle.class.getName(), notifications.getNotification(2).extras.getString(Notification.EXTRA_TEMPLATE));
        Intent tooFewParts = shadowOf(alarm(3).operation).getSavedIntent();
        assertThrows(RuntimeException.class, () -> new LocalNotificationReceiver().onReceive(game, tooFewParts));
        assertNull(notifications.getNotification(3));
    }

    @Test
    public void clearAndResetCancelAlarmsAndCache() throws Exception {
        game.add_notify(1, "a", 60, 0);
        game.add_notify(2, "b", 60, 0);
        game.add_notify(3, "c", 60, 1);

        // Clearing id 1 removes its alarm and its cache entry, and the rest keep their order, so
        // id 2 is now first.
        game.clear_notify(1);
        assertNull(alarm(1));
        assertEquals(2, alarms().size());
        assertEquals(2, cache().length());
        assertEquals(2, cache().getJSONObject(0).getInt("ID_KEY"));

        // Reset cancels every alarm and removes the cache key itself.
        game.reset_notify();
        assertTrue(alarms().isEmpty());
        assertFalse(prefs.contains("LOCAL_NOTIFICATION_CACH"));
    }

    @Test
    public void resetKeepsAlarmsAndCacheWhenCacheIsUnreadable() throws Exception {
        game.add_notify(1, "a", 60, 0);
        // With the cache unparseable, reset cancels nothing and leaves the text as it was.
        prefs.edit().putString("LOCAL_NOTIFICATION_CACH", "[{broken").commit();

        game.reset_notify();
        assertEquals(1, alarms().size());
        assertEquals("[{broken", prefs.getString("LOCAL_NOTIFICATION_CACH", ""));
    }

    @Test
    public void bootReschedulesWithTimeLeftWithoutDuplicates() throws Exception {
        game.add_notify(1, "later", 600, 0);
        game.add_notify(2, "missed", 60, 0);
        schedule(3, false, null, null);
        JSONArray cached = cache();
        // SCHEDULE_TIME is read as seconds: moving entry 1 back 200 s leaves 600 − 200 = 400 s,
        // and moving entry 2 back 120 s puts it 60 s in the past.
        cached.getJSONObject(0).put("SCHEDULE_TIME", cached.getJSONObject(0).getInt("SCHEDULE_TIME") - 200);
        cached.getJSONObject(1).put("SCHEDULE_TIME", cached.getJSONObject(1).getInt("SCHEDULE_TIME") - 120);
        prefs.edit().putString("LOCAL_NOTIFICATION_CACH", cached.toString()).commit();
        // All alarms are cancelled, so any alarm present afterwards was made by the boot handling.
        for (ScheduledAlarm alarm : alarms()) {
            alarmManager.cancel(alarm.operation);
        }

        // Sent as a broadcast so the receiver registered for boot picks it up; idling delivers it.
        game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Entry 1 fires with its 400 s left, the missed entry 2 is moved to 1 s ahead, and entry 3
        // keeps its 60 s.
        assertEquals(now() + 400_000, alarm(1).getTriggerAtMs(), 3000);
        assertEquals(now() + 1_000, alarm(2).getTriggerAtMs(), 3000);
        assertEquals(now() + 60_000, alarm(3).getTriggerAtMs(), 3000);
        JSONArray rebuilt = cache();
        // Rebuilding replaces the old entries instead of appending, so there are still three.
        assertEquals(3, rebuilt.length());
        assertEquals(400, rebuilt.getJSONObject(0).getInt("SCHEDULE_OFFSET_TIME_S"), 2);
        assertEquals(1, rebuilt.getJSONObject(1).getInt("SCHEDULE_OFFSET_TIME_S"));
    }

    @Test
    public void bootSkipsEntryMissingKeyAndDropsUnreadableCache() throws Exception {
        game.add_notify(1, "kept", 600, 0);
        game.add_notify(2, "broken", 600, 0);
        JSONArray cached = cache();
        // At boot an entry without CHANNEL_KEY is dropped from the rebuilt cache, while the other
        // is kept.
        cached.getJSONObject(1).remove("CHANNEL_KEY");
        prefs.edit().putString("LOCAL_NOTIFICATION_CACH", cached.toString()).commit();

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new LocalNotificationReceiver().onReceive(game, boot);
        assertEquals(1, cache().length());
        assertEquals(1, cache().getJSONObject(0).getInt("ID_KEY"));

        // Unlike reset, boot handling removes an unparseable cache entirely.
        prefs.edit().putString("LOCAL_NOTIFICATION_CACH", "not json").commit();
        new LocalNotificationReceiver().onReceive(game, boot);
        assertFalse(prefs.contains("LOCAL_NOTIFICATION_CACH"));
    }
}
