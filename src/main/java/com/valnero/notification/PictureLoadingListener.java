/*
 * Posts a prepared notification once its picture has loaded, using a builder, a manager and a
 * content intent captured at construction. When the bitmap arrives, onPictureLoaded registers the
 * channel on Android O and later. On N and later it may post a group summary. It then adds colour
 * and a big-picture style with the stored title and message, and posts the notification under the
 * captured request ID.
 */
package com.valnero.notification;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.valnero.xhzgtw.R;

class PictureLoadingListener  implements PictureLoadingTaskListener {
    /**
     * Used as the notify ID, so posting again with the same ID replaces the shown notification.
     */
    private int _requestId = 0;
    private NotificationCompat.Builder _builder = null;
    private NotificationManager _manager = null;
    private PendingIntent _intent = null;
    private String _title = "";
    private String _message = "";
    private String _channelID = "";
    private String _channelName  = "";

    @SuppressWarnings("unused")
    private PictureLoadingListener()
    {
        super();
    }

    public PictureLoadingListener(int requestID_,
                                  NotificationCompat.Builder notificationBuilder_,
                                  NotificationManager notificationManager_,
                                  PendingIntent pendingIntent_,
                                  String title_,
                                  String message_,
                                  String channelID_,
                                  String channelName_
    )
    {
        super();

        _requestId =  requestID_;
        _builder  = notificationBuilder_;
        _manager = notificationManager_;
        _intent = pendingIntent_;

        _title = title_;
        _message = message_;

        _channelID = channelID_;
        _channelName = channelName_;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onPictureLoaded(Bitmap picture)
    {
        // Reads the builder's mContext field, which the RestrictedApi suppression covers.
        int color = ContextCompat.getColor(_builder.mContext, R.color.colorNotificationIcon);

        int code = FCMManager.GetMIUICode();
        Log.d("DC_NOTIFICATION", String.format("PictureLoadingListener miuiCode:%d",code));


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            // Created with default importance and lights on. Registering the same channel ID again
            // is allowed by the platform.
            NotificationChannel notificationChannel = new NotificationChannel(_channelID, _channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);

            _manager.createNotificationChannel(notificationChannel);
            _builder.setChannelId(_channelID);
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            // For codes 0 to 8 no summary is posted. Negative codes and codes of 9 and above go on
            // to the summary step.
            if(code >= 0 && code < 9)
            {
                // MIUI below version 9: no group summary is created
                Log.d("DC_NOTIFICATION", String.format("PictureLoadingListener Can Not Create Group miuiCode:%d",code));
            } else {

                StatusBarNotification[] allnotific = _manager.getActiveNotifications();

                // A summary is posted only if notifications are already showing. With nothing
                // active, as for the first notification, no summary appears yet.
                if(allnotific !=null && allnotific.length > 0)
                {
                    NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(_builder.mContext, _channelID)
                            .setSmallIcon(R.drawable.notice)
                            .setGroupSummary(true)
                            .setGroup(FCMManager.DC_NOTIFICATION_GROUP_NAME)
                            .setColor(color);

                    // Always uses the fixed DC_NOTIFICATION_GROUP_ID, so each new summary replaces
                    // the previous one.
                    _manager.notify(FCMManager.DC_NOTIFICATION_GROUP_ID, groupBuilder.build());
                    Log.d("DC_NOTIFICATION", String.format("PictureLoadingListener Success Create Group miuiCode:%d",code));
                }
            }

            _builder.setGroup(FCMManager.DC_NOTIFICATION_GROUP_NAME);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            _builder.setColor(color);
        }

        // The title and message go into the expanded picture view. The collapsed content comes
        // from whatever the builder already holds.
        _builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setBigContentTitle(_title).setSummaryText(_message));
        _builder.setContentIntent(_intent).setAutoCancel(true);

        // Sets the group on every API level, including below N, where the block above is skipped.
        _builder.setGroup(FCMManager.DC_NOTIFICATION_GROUP_NAME);

        _manager.notify(_requestId, _builder.build());
    }

}
