/*
 * Turns each incoming Firebase data message into a status-bar notification. onMessageReceived
 * reads the vibration flag, default channel ID and channel name that FCMManager stored in
 * preferences. It then takes title, text, style, picture URI and sound from the data payload and
 * sets up a NotificationCompat builder with channel, group, color, sound and vibration. Messages
 * with a picture URI go to FCMPictureRunnable and PictureLoadingListener on the main thread for
 * loading; all others are posted at once with a custom RemoteViews layout. Any exception drops the
 * message after logging.
 */
package com.valnero.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.valnero.main.MainActivity;
import com.valnero.xhzgtw.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMessageService extends FirebaseMessagingService
{
    /**
     * These keys are looked up in the message's data map, which is the only part of the payload
     * read apart from the sender.
     */
    public static final String FTT_GCM_TITLE           = "fttbar";                     //notification_title
    public static final String FTT_GCM_MESSAGE         = "alert";                      //notification_message
    public static final String FTT_STYLE               = "fttstyle";                   //fttbar_style
    public static final String FTT_GCM_BIG_PICTURE_URI = "fttimagesrc";                //fttimage_url
    public static final String FTT_SOUND               = "sound";

    @Override
    public void onMessageReceived(RemoteMessage message_)
    {
        Log.d("DC_NOTIFICATION", String.format("FCMMessagingService onMessageReceived FROM:%s ", message_.getFrom()));

        try
        {
            Context mainContext					        = getApplicationContext();
            SharedPreferences prefs 			        = PreferenceManager.getDefaultSharedPreferences(mainContext);

            if(prefs == null)
            {
                Log.d("DC_NOTIFICATION", "FCMMessagingService prefs is null");
            }

            boolean vibration     				        = prefs.getBoolean(FCMManager.VIBRATION,                          false);
            String defaultChannelID                     = prefs.getString(FCMManager.DC_DEFAULT_PUSH_CHANNEL_NOTIFICATION_ID, "");
            // Channel name saved by FCMManager.Localization under the default channel's ID; both
            // are empty strings when Localization has not run.
            String channelName                          = prefs.getString(defaultChannelID,                  "");

            // The millisecond clock, truncated to int, becomes the notification ID, so messages
            // arriving in different milliseconds post separate notifications instead of replacing
            // each other.
            int requestID = (int)System.currentTimeMillis();

            Map<String, String> data                    = message_.getData();
            String title 				                = data.get(FTT_GCM_TITLE);
            String message					            = data.get(FTT_GCM_MESSAGE);
            String fttStyle					            = data.get(FTT_STYLE);
            String bigPictureURI			            = data.get(FTT_GCM_BIG_PICTURE_URI);
            String sound                                = data.get(FTT_SOUND);

            Log.d("DC_NOTIFICATION", String.format("FCMMessagingService data title:%s ",   title));
            Log.d("DC_NOTIFICATION", String.format("FCMMessagingService data alert:%s ",   message));
            Log.d("DC_NOTIFICATION", String.format("FCMMessagingService data alert:%s ",   data.get(FTT_STYLE)));

            // Missing keys become empty strings so the builder and the equals checks below never
            // see null. sound stays nullable and is handled when soundName is chosen.
            if (title           == null) title          = "";
            if (message         == null) message        = "";
            if (fttStyle        == null) fttStyle       = "";
            if (bigPictureURI   == null) bigPictureURI  = "";

            Log.d("DC_NOTIFICATION", String.format("FCMMessagingService title:%s message:%s fttStyle:%s bigPictureURI:%s ",   title, message, fttStyle, bigPictureURI));

            String[] parseValue                        	= null;

            String splitCommaChar                      	= ",";
            String splitColonChar                      	= ":";

            String backgroundColor                     	= "";           //bc
            String textColor                           	= "";           //tc
            // Falls back to the bundled default raw resource name when the payload gives no sound
            // or an empty one.
            String soundName                           	= (sound != null && !sound.equals("")) ? sound : FCMManager.NOTIFICATION_SOUND_NAME;

            // fttstyle is a comma-separated list of key:value pairs. Example:
            // "bc:#336699,tc:#ffffff" sets backgroundColor to "#336699" and textColor to
            // "#ffffff". Unknown keys and pairs without a colon are ignored, a later repeat of a
            // key wins, and text after a second colon is dropped.
            if (fttStyle != null && !fttStyle.equals(""))
            {
                parseValue                      = fttStyle.split(splitCommaChar);

                if(parseValue != null && parseValue.length > 0)
                {
                    for (int i = 0; i < parseValue.length; i++)
                    {
                        String [] splitColon    = parseValue[i].split(splitColonChar);
                        if(splitColon != null && splitColon.length >= 2)
                        {
                            if(splitColon[0].equals("bc"))
                            {
                                backgroundColor = splitColon[1];
                            }
                            else if(splitColon[0].equals("tc"))
                            {
                                textColor       = splitColon[1];
                            }
                        }

                    }
                }
            }
            Log.d("DC_NOTIFICATION", String.format("FCMMessagingService title:%s message:%s titleColor:%s messageColor:%s bigPictureURI:%s",     title, message, backgroundColor, textColor, bigPictureURI));

            Resources res 						        = this.getResources();
            NotificationManager notificationManager     = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            Intent notificationIntent 			        = new Intent(mainContext, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.setAction(LocalNotificationsManager.NOTIFICATION_OPEN_ACTION);

            // Request code 0 makes every notification share one PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes it in place. The SINGLE_TOP and CLEAR_TOP flags bring
            // back an existing MainActivity rather than stacking a new one.
            PendingIntent contentIntent	        = PendingIntent.getActivity(mainContext, 0, notificationIntent , PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mainContext, defaultChannelID);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setSmallIcon(R.drawable.notice);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            // miuiCode is -1 on non-Xiaomi devices or when the version can't be read, and -1 still
            // allows grouping below.
            int     iconIntColor                 = ContextCompat.getColor(mainContext, R.color.colorNotificationIcon);
            int     miuiCode                     = FCMManager.GetMIUICode();

            Log.d("DC_NOTIFICATION", String.format("FCMMessagingService miuiCode:%d",      miuiCode));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Creating a channel whose ID already exists does not reset its importance or
                // lights, so changes to these settings here only take effect on a fresh install.
                NotificationChannel channel = new NotificationChannel(defaultChannelID,channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);

                notificationManager.createNotificationChannel(channel);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                // Older MIUI versions cannot group notifications
                if((miuiCode >= 0 && miuiCode < 9))
                {
                    Log.d("DC_NOTIFICATION", String.format(  "FCMMessagingService Can Not Create Group miuiCode:%d", miuiCode));
                }
                else
                {
                    // The summary is posted only when a notification is already showing, so the
                    // first message stands alone and the second one adds the summary; the fixed ID
                    // makes later summaries replace it. Example: miuiCode 8 skips grouping, while
                    // 9 or -1 groups.
                    StatusBarNotification [] currentNotifications       = notificationManager.getActiveNotifications();
                    if(currentNotifications != null && currentNotifications.length > 0)
                    {
                        Notification summary                        = new NotificationCompat.Builder(mainContext, defaultChannelID)
                                .setSmallIcon(R.drawable.notice)
                                .setGroupSummary(true)
                                .setGroup(FCMManager.DC_NOTIFICATION_GROUP_NAME)
                                .setColor(iconIntColor)
                                .build();
                        notificationManager.notify(FCMManager.DC_NOTIFICATION_GROUP_ID, summary);

                        Log.d("DC_NOTIFICATION", String.format("FCMMessagingService Success Create Group miuiCode:%d", miuiCode));
                    }
                    mBuilder.setGroup(FCMManager.DC_NOTIFICATION_GROUP_NAME);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // The icon tint comes from resources and is replaced just below when the style
                // gives a bc color.
                mBuilder.setColor(iconIntColor);
            }

            mBuilder.setContentTitle(title);
            mBuilder.setContentText(message);

            // Example: bc "#336699" sets accent color 0xff336699. A value that isn't valid hex
            // throws, and the outer catch then drops the message.
            if(backgroundColor != null && backgroundColor.equals("") == false)
            {
                mBuilder.setColor(FCMManager.ColorStringToInt(backgroundColor));
            }

            if(soundName != null && soundName.equals("") == false)
            {
                // Looks the name up among raw resources, where 0 means none was found, so the
                // system default sound is used instead. On Android O and later the channel's
                // settings, not these builder calls, govern sound, vibration and lights.
                int soundResourceID 	= res.getIdentifier(soundName, "raw", mainContext.getPackageName());

                Log.d("DC_NOTIFICATION", String.format("FCMMessagingService soundName:%s resourceID:%d", soundName, soundResourceID));

                if (soundResourceID != 0)
                {
                    Uri uri = Uri.parse("android.resource://" + mainContext.getPackageName() + "/" + soundResourceID);

                    // Lights only, so DEFAULT_SOUND does not override the custom sound URI.
                    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                    mBuilder.setSound(uri);
                }
                else
                {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                }
            }
            else
            {
                mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            }

            if(vibration == true)
            {
                // The pattern alternates wait and vibrate times in milliseconds: wait 500, vibrate
                // 500, pause 500, vibrate 500.
                mBuilder.setVibrate(new long[]{500, 500, 500, 500});
            }
            else
            {
                // An empty pattern means no vibration.
                mBuilder.setVibrate(new long[] {});
            }

            if(bigPictureURI.equals("") == false)
            {
                mBuilder.setContentText(message);

                // The notification is not posted here. The listener gets the ID, builder, manager,
                // intent, texts and channel so it can finish the notification and post it once the
                // picture loads.
                PictureLoadingListener listener = new PictureLoadingListener(requestID, mBuilder, notificationManager, contentIntent, title, message, defaultChannelID, channelName);
                // Posted to the main looper so the loading task is started from the main thread
                // rather than the worker thread that onMessageReceived runs on.
                Handler mHandler 				= new Handler(Looper.getMainLooper());

                FCMPictureRunnable task			= new FCMPictureRunnable(listener, bigPictureURI);
                mHandler.post(task);

                Log.d("DC_NOTIFICATION","FCMMessagingService bigPictureURI");
            }
            else
            {
                Log.d("DC_NOTIFICATION","FCMMessagingService Not bigPictureURI");

                RemoteViews notiLayout 			= new RemoteViews(mainContext.getPackageName(), R.layout.notification_layout);

                notiLayout.setTextViewText(R.id.noti_title_text,   title);
                notiLayout.setTextViewText(R.id.noti_message_text, message);

                Bitmap lIcon = BitmapFactory.decodeResource(res, R.drawable.notice);

                notiLayout.setImageViewBitmap(R.id.noti_game_Icon, lIcon);

                BitmapFactory.Options options        = new BitmapFactory.Options();
                // Decodes the background at its stored pixel size instead of scaling it for screen
                // density.
                options.inScaled                     = false;
                Bitmap bgBitmap                      = BitmapFactory.decodeResource(res, R.drawable.notif_background, options);

                if (bgBitmap == null)
                {
                    Log.d("DC_NOTIFICATION", "FCMMessagingService bgBitmap null");
                }
                else
                {
                    Log.d("DC_NOTIFICATION", "FCMMessagingService bgBitmap Width : " + bgBitmap.getWidth() + " Height : " + bgBitmap.getHeight());
                }

                notiLayout.setImageViewBitmap(R.id.noti_background_image, bgBitmap);
                // The custom layout replaces the standard collapsed notification view.
                mBuilder.setContent(notiLayout);
                notificationManager.notify(requestID, mBuilder.build());
            }
        }
        catch (Exception e)
        {
            // Any failure above, such as a malformed color or a resource lookup error, ends here
            // and no notification is posted.
            Log.d("DC_NOTIFICATION",e.toString());
        }
    }
}
