/*
 * Receives the broadcasts that LocalNotification schedules and turns each into a posted
 * notification, while a boot-completed broadcast is handed to LocalNotification.BootCompleted
 * instead. For an alarm it reads the fields from the intent extras and drops the matching cache
 * entry. It returns early when FCMManager.isForegroundRunning reports true, unless the entry asked
 * to be shown anyway. It then sets up the channel, an optional group summary, color, sound,
 * vibration, a timed wake lock, the tap intent, and either a big-picture style or a custom layout.
 * The result is posted under the notification ID.
 */
package com.valnero.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.valnero.main.MainActivity;
import com.valnero.xhzgtw.R;

import java.util.StringTokenizer;

public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("DC_NOTIFICATION", String.format("LocalNotificationReceiver::onReceive ActionName :%s ", intent.getAction()));

        // Boot broadcasts carry none of the notification extras, so they must branch off before
        // the Bundle is read.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            LocalNotification.BootCompleted(context);
            return;
        }

        Bundle bundle = intent.getExtras();
        String title = bundle.getString(LocalNotificationsManager.TITLE_KEY);
        String message = bundle.getString(LocalNotificationsManager.MESSAGE_KEY);
        // Bundle.getInt returns 0 when the key is missing, and the same default applies to the
        // wake-lock duration below.
        int notificationID = bundle.getInt(LocalNotificationsManager.ID_KEY);
        //NotificationChannel
        String channel = bundle.getString(LocalNotificationsManager.CHANNEL_KEY);
        // The sound comes from a fixed constant, not from the intent, so every local notification
        // uses the same sound name.
        String soundName = LocalNotificationsManager.NOTIFICATION_SOUND_NAME;
        boolean vibration = bundle.getBoolean(LocalNotificationsManager.VIBRATION);
        boolean showIfAppForeground = bundle.getBoolean(LocalNotificationsManager.SHOW_IF_APP_FOREGROUND);
        String bigPictureBase64 = bundle.getString(LocalNotificationsManager.BIG_PICTURE);
        String color = bundle.getString(LocalNotificationsManager.COLOR);
        int wakeLockTimeMs = bundle.getInt(LocalNotificationsManager.WAKE_LOCK_DURATION_MS);

        Log.d("DC_NOTIFICATION", String.format("LocalNotificationReceiver title:%s message:%s",title,message));

        //Remove Cache Notification
        LocalNotification.RemoveCacheJsonObject(context,notificationID);

        Log.d("DC_NOTIFICATION","LocalNotificationReceiver::Notification");

        if (!showIfAppForeground && FCMManager.isForegroundRunning(context))
        {
            Log.d("DC_NOTIFICATION", "LocalNotificationReceiver forground is running}");
            return;
        }

        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
        {
            Log.d("DC_NOTIFICATION", "LocalNotificationReceiver prefs is not null}");
        }
        else
        {
            Log.d("DC_NOTIFICATION", "LocalNotificationReceiver prefs is null}");
        }

        // The channel's display name is stored in preferences under the channel ID itself, and it
        // is empty if it was never stored.
        String channelName = prefs.getString(channel, "");
        Log.d("DC_NOTIFICATION", String.format("LocalNotificationReceiver channelName : %s channelID : %s",channelName,channel));

        int notiIconColor = ContextCompat.getColor(context, R.color.colorNotificationIcon);

        int miuiCode = FCMManager.GetMIUICode();

        Resources res = context.getResources();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager == null)
        {
            Log.d("DC_NOTIFICATION", "LocalNotificationReceiver notificationManager is null}");
        }

        // From Android O on, a notification needs an existing channel, so the channel is created
        // here with default importance before the builder uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            manager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context,channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Grouping is skipped when the MIUI code falls between 0 and 8. Other values,
            // including negative ones, go on to grouping.
            if (miuiCode >= 0 && miuiCode < 9) {
                Log.d("DC_NOTIFICATION", String.format("LocalNotificationReceiver Can Not Create Group miuiCode:%d",miuiCode));
            } else {
                StatusBarNotification[] notifications = manager.getActiveNotifications();
                // A summary is posted only when some notification is already showing, so the first
                // notification stands alone. The fixed group ID means the summary is replaced
                // rather than duplicated.
                if (notifications != null && notifications.length > 0) {
                    Notification summary = new NotificationCompat.Builder(context, channel)
                            .setSmallIcon(R.drawable.notice)
                            .setGroupSummary(true)
                            .setGroup(FCMManager.DC_NOTIFICATION_GROUP_NAME)
                            .setColor(notiIconColor)
                            .build();

                    manager.notify(FCMManager.DC_NOTIFICATION_GROUP_ID, summary);
                    Log.d("DC_NOTIFICATION", String.format("LocalNotificationReceiver Success Create Group miuiCode:%d",miuiCode));
                }
                nb.setGroup(FCMManager.DC_NOTIFICATION_GROUP_NAME);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Default accent color from resources, which the color extra below overrides when it
            // is present.
            nb.setColor(notiIconColor);
        }

        nb.setContentTitle(title);
        nb.setContentText(message);

        if (color != null && !color.equals("")) {
            // The color extra is four '|'-separated integers in alpha, red, green, blue order, for
            // example "255|0|128|0" gives Color.argb(255, 0, 128, 0).
            StringTokenizer rgbStringTokens = new StringTokenizer(color,"|");
            nb.setColor(Color.argb(Integer.parseInt(rgbStringTokens.nextToken()),Integer.parseInt(rgbStringTokens.nextToken()),Integer.parseInt(rgbStringTokens.nextToken()),Integer.parseInt(rgbStringTokens.nextToken())));
        }


        if (soundName != null && !soundName.equals("")) {
            // getIdentifier returns 0 when no raw resource has that name. In that case neither
            // defaults nor a sound are set on the builder.
            int soundID = res.getIdentifier(soundName, "raw", context.getPackageName());
            Log.d("DC_NOTIFICATION", String.format("LocalNotificationReceiver soundName:%s resourceID:%d",soundName,soundID));
            if (soundID != 0) {
                Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundID);
                nb.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                nb.setSound(sound);
            }
        } else {
            nb.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
        }

        if (vibration)
        {
            // The values alternate between wait and vibrate times in milliseconds: wait 250, buzz
            // 500, wait 250, buzz 500.
            long[] pattern = {250,500,250,500};
            nb.setVibrate(pattern);
        }
        else
        {
            long[] pattern = {};
            nb.setVibrate(pattern);
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getClass().getName());
        // The timed acquire releases the lock by itself after wakeLockTimeMs milliseconds, so no
        // release call is needed.
        wl.acquire(wakeLockTimeMs);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(LocalNotificationsManager.NOTIFICATION_OPEN_ACTION);
        // The notification ID is the request code, so each notification gets its own PendingIntent
        // instead of sharing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent(pendingIntent);

        nb.setSmallIcon(R.drawable.notice);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Public visibility shows the full title and text on the lock screen.
            nb.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        if (bigPictureBase64 != null && !bigPictureBase64.equals(""))
        {
            // Big Picture
            try {
                byte[] data = Base64.decode(bigPictureBase64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // BitmapFactory returns null for bytes that are not an image, so throwing here
                // sends that case to the same fallback as bad Base64.
                if (bitmap == null) throw new IllegalArgumentException("BIG_PICTURE is not an image");

                NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setBigContentTitle(title)
                        .setSummaryText(message);

                nb.setStyle(bps);
            }
            catch (Exception exception)
            {
                // If the picture cannot be shown, the notification falls back to expandable plain
                // text of the message.
                nb.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }
        }
        else
        {
            RemoteViews customSmallCardView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

            customSmallCardView.setTextViewText(R.id.noti_message_text, message);
            customSmallCardView.setTextViewText(R.id.noti_title_text, title);
            customSmallCardView.setImageViewResource(R.id.noti_game_Icon, R.drawable.notice);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false decodes the background at its stored pixel size, without scaling it
            // for screen density.
            options.inScaled = false;
            Bitmap bgBitmap = BitmapFactory.decodeResource(res, R.drawable.notif_background, options);

            if (bgBitmap == null) {
                Log.d("DC_NOTIFICATION", "LocalNotificationReceiver bgBitmap null");
            } else {
                Log.d("DC_NOTIFICATION", "LocalNotificationReceiver bgBitmap Width : " + bgBitmap.getWidth() + " Height : " + bgBitmap.getHeight());
            }
            customSmallCardView.setImageViewBitmap(R.id.noti_background_image, bgBitmap);
            nb.setContent(customSmallCardView);
        }
        Notification n = nb.build();

        // Posting under an ID that is already showing replaces that notification.
        manager.notify(notificationID, n);
    }
}
