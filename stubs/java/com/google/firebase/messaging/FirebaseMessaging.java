/*
 * Stand-in for Firebase Cloud Messaging's client, whose tokens need Google Play services and
 * Google's servers. It makes one token per instance and hands it out as a completed Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging
{
    private static FirebaseMessaging instance;

    /**
     * This is a random UUID, not a registration token issued by Google's servers.
     */
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance()
    {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken()
    {
        return Tasks.forResult(token);
    }
}
