/*
 * Stand-in for Firebase Cloud Messaging's service, which Google Play services binds on a
 * device. A subclass overrides what it takes; whoever delivers a message or a token calls it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onMessageReceived(RemoteMessage message)
    {
    }

    public void onNewToken(String token)
    {
    }
}
