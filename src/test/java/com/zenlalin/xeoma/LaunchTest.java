/*
 * Checks what a launch of XeomaMain hands to the engine and sets up. This covers the exact order
 * of the first eleven engine calls, the start parameter and density in nativeOnCreate, the
 * notification channel by type, the push token, the crash handler and the OEM asset, plus the view
 * layout and the keep-screen-on flag.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LaunchTest extends AppHarness
{
    @Test
    public void launchHandsLanguagePathsAndTimeZoneToEngineBeforeCreateAndStart() throws Exception
    {
        XeomaMain activity = launch();
        EngineCalls.waitFor("nativeOnStart");

        List<String> names = new ArrayList<>();
        for (String line : EngineCalls.lines())
            names.add(line.split(" ")[0]);
        // These first eleven calls must come in this order, so the language, logger, storage paths
        // and time zone are all set before nativeOnCreate.
        assertEquals(List.of("nativeSendLanguage", "nativeClearCloudMessagingNotificationData", "nativeInitLogger",
                "nativeSetInternalStorageDirPath", "nativeSetExternalStorageDirPath", "nativeSetCacheDirPath",
                "nativeSetPictureDirPath", "nativeSetVideoDirPath", "nativeSetDocumentDirPath",
                "nativeSetCurrentTimeZoneID", "nativeOnCreate"), names.subList(0, 11));
        // nativeOnStart must come after nativeOnCreate, which sits at index 10.
        assertTrue(names.indexOf("nativeOnStart") > 10);
        // Indexes 0, 5 and 9 are the language, cache path and time zone calls of the list above.
        assertEquals("nativeSendLanguage " + Locale.getDefault().getISO3Language(), EngineCalls.lines().get(0));
        assertEquals("nativeSetCurrentTimeZoneID " + TimeZone.getDefault().getID(), EngineCalls.lines().get(9));
        assertEquals("nativeSetCacheDirPath " + activity.getCacheDir().getAbsolutePath(), EngineCalls.lines().get(5));
        // nativeOnCreate carries the start parameter, 0 for this default launch, and then the
        // display density.
        String[] create = EngineCalls.lines().get(10).split(" ");
        assertEquals("0", create[1]);
        assertEquals(activity.getResources().getDisplayMetrics().density, Double.parseDouble(create[2]), 1e-6);

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(glView(activity), content.getChildAt(0));
        // The camera preview view is laid out at 1 by 1 pixel.
        SurfaceView preview = (SurfaceView) content.getChildAt(1);
        assertEquals(1, preview.getLayoutParams().width);
        assertEquals(1, preview.getLayoutParams().height);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void startParameterFollowsTypeLastServerStateAndInstaller() throws Exception
    {
        // Expected values: the full type gives 0 without a saved server state and 2 with one,
        // Client with one gives 3, and the full type with an installer package name set and no
        // saved state gives 4.
        assertEquals(0, launchedStartParameter(false));
        assertEquals(2, launchedStartParameter(true));
        setXeomaType("Client");
        assertEquals(3, launchedStartParameter(true));

        setXeomaType("Full");
        packageManager.setInstallerPackageName(PACKAGE, "com.android.vending");
        assertEquals(4, launchedStartParameter(false));
    }

    private int launchedStartParameter(boolean serverStartedAtLastStop) throws Exception
    {
        // Each run closes the previous launch, saves isServerStarted as a stop would, and clears
        // the log, so the first nativeOnCreate line belongs to this launch.
        closeApp();
        application.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE).edit().putBoolean("isServerStarted", serverStartedAtLastStop).commit();
        EngineCalls.clear();
        launch();
        return Integer.parseInt(EngineCalls.waitFor("nativeOnCreate").get(0).split(" ")[1]);
    }

    @Test
    public void watchdogTypeGetsNoNotificationChannel()
    {
        // The WD type must not create the default notification channel.
        setXeomaType("WD");
        XeomaMain activity = launch();

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(notificationManager.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));
    }

    @Test
    public void pushTokenGoesToEngineAtLaunch() throws Exception
    {
        launch();

        // The token from the messaging library is handed on with a trailing 0 argument.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(List.of("nativeSetCloudMessagingNotificationToken " + token + " 0"),
                EngineCalls.waitFor("nativeSetCloudMessagingNotificationToken"));
    }

    @Test
    public void uncaughtExceptionIsLoggedByTopExceptionHandlerAndHandedOn() throws Exception
    {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A recording default handler is installed before launch, so the handler the app installs
        // at launch captures it as its previous handler; the original is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> handedOn.add(exception));
        try {
            launch();
            RuntimeException crash = new RuntimeException("crash");
            // The exception thrown on a new thread must be logged with its throwable and reach the
            // recording handler exactly once.
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            thread.join();

            assertEquals(List.of(crash), handedOn);
            assertTrue(ShadowLog.getLogsForTag("TopExceptionHandler").stream().anyMatch(log -> log.throwable == crash));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void oemResourcesAssetGoesToEngine() throws Exception
    {
        File apk = File.createTempFile("oem", ".apk");
        // A zip holding assets/resource.oem with 3000 bytes is added as an asset path, and the
        // engine must receive that size.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/resource.oem"));
            zip.write(new byte[3000]);
        }
        application.getAssets().addAssetPath(apk.getAbsolutePath());
        launch();

        assertEquals(List.of("nativeInitOEMResources 3000"), EngineCalls.waitFor("nativeInitOEMResources"));
    }
}
