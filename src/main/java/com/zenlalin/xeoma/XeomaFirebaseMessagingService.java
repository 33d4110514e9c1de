/*
 * Handles Firebase Cloud Messaging events for the app. onNewToken passes each new registration
 * token to native code, tagged as a Firebase token. onMessageReceived turns an incoming message
 * into a system notification: the title and body come from the message's notification part, and
 * any data pairs ride as extras on the intent that opens XeomaMain when the notification is
 * tapped. The native libraries are loaded in a static block when the class is first initialised,
 * before any native method can be called.
 */
package com.zenlalin.xeoma;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class XeomaFirebaseMessagingService extends FirebaseMessagingService
{

    private static final String TAG = "XeomaFirebaseMsgService";
    
    /**
     * Libraries load in array order, so c++_shared is already loaded when mgraphxeoma loads.
     */
    static
    {
        String libraries[] = 
        {
            "c++_shared",
            "mgraphxeoma"
        };    
        for (String name : libraries)
        {
            System.loadLibrary(name);
        }
    }

    public XeomaFirebaseMessagingService()
    {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Map<String, String> data = null;
        // An empty data map is left as null, so showNotification adds no extras.
        if(message.getData().size() > 0)
        {
            data = message.getData();
        }

        String title = null;
        String text = null;
        // A data-only message has no notification part, so title and text stay null and the
        // notification is built without them.
        if (message.getNotification() != null)
        {
            title = message.getNotification().getTitle();
            text = message.getNotification().getBody();
        }
        this.showNotification(title, text, data);
    }

    @Override
    public void onNewToken(String token)
    {
        // The second argument tells native code which messaging system issued this token.
        nativeSetCloudMessagingNotificationToken(token, XeomaMain.CLOUD_MESSAGING_SYSTEM_GOOGLE_FIREBASE);
    }
    
    private void showNotification(String title, String messageBody, Map<String, String> data)
    {
        Intent intent = new Intent(this, XeomaMain.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a XeomaMain already at the top of the task
        // instead of stacking a new one, and that instance receives the new intent with its
        // extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (data != null)
        {
            for (Map.Entry<String, String> entry : data.entrySet())
            {
                // Each data pair becomes a string extra under its own key.
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        String channelId = getString(R.string.default_notification_channel_id);
        // Request code 0 is the same for every message, so FLAG_UPDATE_CURRENT puts this message's
        // data into the pending intent. FLAG_ONE_SHOT makes the intent usable for only one launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                                                                    this,
                                                                    0,
                                                                    intent,
                                                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                                                               );

        NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Every message uses the fixed ID 0, so a new notification replaces the one before it
        // instead of adding another.
        notificationManager.notify(0/* ID of notification */,
                                   notificationBuilder.build());
    }

    public native void nativeSetCloudMessagingNotificationToken(String token, int type);
}
