/*
 * Tests the runtime permission flow, which always uses request code 1001. The set requested at
 * launch shrinks with permissions already granted, a Play Store installer, and the Client type.
 * Granting everything restarts the engine, and once the app closes itself a relaunch intent that
 * clears the task is recorded. A denial shows a dialog that leads to the app's settings page, and
 * the dialog comes back after each return until every permission is granted.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class PermissionsTest extends AppHarness
{
    /**
     * The order here is the expected request order, and the tests pick entries by index: 2 is
     * CAMERA and 4 is SEND_SMS.
     */
    private static final String[] ALL = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.SEND_SMS
    };

    @Test
    public void missingPermissionsAreRequestedByTypeAndInstaller()
    {
        assertArrayEquals(ALL, requestedAtLaunch());

        grant(Manifest.permission.CAMERA);
        // With camera already granted, index 2 drops out and the order of the rest is kept.
        assertArrayEquals(new String[]{ALL[0], ALL[1], ALL[3], ALL[4]}, requestedAtLaunch());

        // Installed from the Play Store, SEND_SMS is no longer requested either.
        packageManager.setInstallerPackageName(PACKAGE, "com.android.vending");
        assertArrayEquals(new String[]{ALL[0], ALL[1], ALL[3]}, requestedAtLaunch());

        // A Client install asks only for storage.
        setXeomaType("Client");
        assertArrayEquals(new String[]{ALL[0]}, requestedAtLaunch());
    }

    /**
     * Launches the app again on each call, so every check sees a fresh permission request.
     */
    private String[] requestedAtLaunch()
    {
        ShadowActivity.PermissionsRequest request = shadowOf(launch()).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        return request.requestedPermissions;
    }

    @Test
    public void allGrantedRestartsEngineAndAppAfterEngineClosesIt() throws Exception
    {
        XeomaMain activity = launch();
        // granted gives an all-zero array, and PERMISSION_GRANTED is 0, so every permission is
        // reported as granted.
        activity.onRequestPermissionsResult(1001, ALL, granted(ALL.length));
        assertEquals(List.of("nativeOnReStart"), EngineCalls.waitFor("nativeOnReStart"));

        activity.closeApplication();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = null;

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(launchIntent().getComponent(), restart.getComponent());
        // Only these three flag bits are compared, so other flags on the intent do not fail the
        // test.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, restart.getFlags() & flags);
    }

    @Test
    public void deniedPermissionShowsDialogUntilSettingsGrantAll() throws Exception
    {
        XeomaMain activity = launch();
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request
        int[] results = granted(ALL.length);
        // Denies only CAMERA, which is enough to bring up the dialog in place of a restart.
        results[2] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1001, ALL, results);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.dialog_text), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.dialog_key_continue), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.dialog_key_settings), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it is run before the settings intent
        // is read.
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), settings.intent.getData());

        // Returning from settings with permissions unchanged must show a new dialog and must not
        // restart the engine.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(EngineCalls.lines().contains("nativeOnReStart"));

        grant(ALL);
        // The result code is RESULT_CANCELED both times, so the outcome depends only on what is
        // granted on return.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("nativeOnReStart"), EngineCalls.waitFor("nativeOnReStart"));
    }

    /**
     * New int arrays are zero-filled, and PERMISSION_GRANTED is 0.
     */
    private static int[] granted(int count)
    {
        return new int[count];
    }
}
