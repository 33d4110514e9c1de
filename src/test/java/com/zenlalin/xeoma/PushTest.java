/*
 * Tests push handling through the Firebase messaging stubs. An incoming message becomes a
 * high-priority, auto-cancelling notification whose tap intent opens XeomaMain with the message's
 * data pairs as extras. A new token is passed to the engine. Push extras on the launch intent or a
 * new intent reach the engine as data calls only when both _s and _a are present; otherwise the
 * engine only gets a clear call.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushTest extends AppHarness
{
    @Test
    public void messageBecomesNotificationWhoseTapOpensAppWithData()
    {
        XeomaFirebaseMessagingService service = Robolectric.buildService(XeomaFirebaseMessagingService.class).create().get();
        // The map supplies the data pairs copied into the tap intent, and the notification part
        // supplies the title and text.
        service.onMessageReceived(new RemoteMessage(Map.of("_s", "7", "_a", "9"), new RemoteMessage.Notification("Motion", "Camera 1")));

        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(service.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals(R.drawable.ic_stat_notification, notification.getSmallIcon().getResId());
        assertEquals(service.getColor(R.color.colorAccent), notification.color);
        assertEquals("Motion", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Camera 1", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // getSavedIntent exposes the intent wrapped in the PendingIntent, so its target and extras
        // can be checked.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(XeomaMain.class.getName(), tap.getComponent().getClassName());
        assertEquals("7", tap.getStringExtra("_s"));
        assertEquals("9", tap.getStringExtra("_a"));

        // After a second message, the notification at index 0 must carry the second message's
        // data.
        service.onMessageReceived(new RemoteMessage(Map.of("_s", "8", "_a", "9"), new RemoteMessage.Notification("Motion", "Camera 2")));
        notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("8", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("_s"));
    }

    @Test
    public void newTokenGoesToEngine() throws Exception
    {
        Robolectric.buildService(XeomaFirebaseMessagingService.class).create().get().onNewToken("token-1");

        assertEquals(List.of("nativeSetCloudMessagingNotificationToken token-1 0"), EngineCalls.waitFor("nativeSetCloudMessagingNotificationToken"));
    }

    @Test
    public void pushDataReachesEngineOnlyWithServerAndAccount() throws Exception
    {
        // With _s but no _a, only the clear call is expected.
        launch(launchIntent().putExtra("_s", "7").putExtra("_t", "motion"));
        assertEquals(List.of("nativeClearCloudMessagingNotificationData"), pushCalls());

        EngineCalls.clear();
        // With both _s and _a, the clear call comes first, then one add call per pair, then the
        // set call.
        controller.newIntent(launchIntent().putExtra("_s", "7").putExtra("_a", "9"));
        List<String> calls = pushCalls();
        assertEquals("nativeClearCloudMessagingNotificationData", calls.get(0));
        // The two add calls are compared as a set because the order in which the pairs come is not
        // fixed.
        assertEquals(Set.of("nativeAddCloudMessagingNotificationData _s 7", "nativeAddCloudMessagingNotificationData _a 9"),
                new HashSet<>(calls.subList(1, 3)));
        assertEquals(List.of("nativeSetNewCloudMessagingNotification"), calls.subList(3, calls.size()));
    }

    private static List<String> pushCalls()
    {
        // Token calls also contain CloudMessagingNotification, so they are dropped to leave only
        // the data calls.
        return EngineCalls.lines().stream().filter(line -> line.contains("CloudMessagingNotification") && !line.contains("Token")).toList();
    }
}
