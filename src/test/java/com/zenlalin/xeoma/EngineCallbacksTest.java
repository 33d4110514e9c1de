/*
 * Calls the methods that the engine calls back into, on XeomaMain and on the GL view, and checks
 * their effects on Android services: clipboard, URL viewing, SMS, update installs and device
 * identity. Several results depend on the XeomaType set before launch, which the harness changes
 * in place between launches.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TimeZone;

public class EngineCallbacksTest extends AppHarness
{
    @Test
    public void clipboardTakesTextAndGivesFirstItemOrEmpty()
    {
        XeomaMain activity = launch();
        CustomGLSurfaceView view = glView(activity);

        // Text put on the clipboard comes back unchanged, and a cleared clip gives an empty string
        // rather than null.
        view.setTextToClipboard("camera 7");
        assertEquals("camera 7", view.getTextFromClipboard());
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        assertEquals("", view.getTextFromClipboard());
    }

    @Test
    public void openUrlStartsViewActivityAndLogsWhenNothingOpensIt()
    {
        XeomaMain activity = launch();
        glView(activity).openURL("https://example.org/archive");
        assertEquals(Uri.parse("https://example.org/archive"), nextStarted(activity, Intent.ACTION_VIEW).getData());

        // With activity checking on, an intent that no activity handles fails to start, and
        // openURL must log the error under the view's tag instead of letting it escape.
        shadowOf(application).checkActivities(true);
        glView(activity).openURL("nothing-opens-this:x");
        assertTrue(ShadowLog.getLogsForTag("Custom GL Surface View").stream().anyMatch(log -> log.msg.startsWith("ERROR Open URL: nothing-opens-this:x")));
    }

    @Test
    public void smsIsSentWithEmptyTextAsSpaceOnlyByFullType()
    {
        grant(Manifest.permission.SEND_SMS);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());

        // With the full type, the SMS permission and the telephony feature, an empty message is
        // sent as a single space to the given number.
        launch().sendSMS("+15550100", "");
        assertEquals("+15550100", smsManager.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(" ", smsManager.getLastSentTextMessageParams().getText());

        smsManager.clearLastSentTextMessageParams();
        // The WD type sends nothing, so the cleared last message stays null.
        setXeomaType("WD");
        launch().sendSMS("+15550100", "alarm");
        assertNull(smsManager.getLastSentTextMessageParams());
    }

    @Test
    public void updateCopiesApkToDownloadsAndOpensInstallerOnProviderUri() throws Exception
    {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // External storage is set to the parent of the Downloads folder, so Downloads lies inside
        // it.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // FileProvider keeps the roots it read first in a static cache, which outlives each test's storage folders
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        XeomaMain activity = launch();
        File apk = new File(activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});

        // Expected result: the file is copied to the xeoma folder under Downloads, and the
        // installer is opened on a provider URI for that copy with read permission granted.
        activity.updateApplication(apk.getAbsolutePath());

        File copy = new File(downloads, "xeoma/update.apk");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        Intent installer = nextStarted(activity, Intent.ACTION_VIEW);
        // The URI must come from the app's provider authority, which is the package name plus
        // .provider.
        assertEquals(FileProvider.getUriForFile(activity, PACKAGE + ".provider", copy), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void updateOutsideProviderRootToastsAndOtherTypesDoNothing() throws Exception
    {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        XeomaMain activity = launch();
        File apk = new File(activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1});

        // Storage roots are left at their defaults here, so the copy falls outside the provider's
        // roots; the manual-update toast must appear and nothing is started.
        activity.updateApplication(apk.getAbsolutePath());
        assertEquals(activity.getString(R.string.update_manually), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity, Intent.ACTION_VIEW));

        // The Client type ignores the update: no installer starts and no second toast appears, so
        // the count stays at 1.
        setXeomaType("Client");
        XeomaMain client = launch();
        client.updateApplication(apk.getAbsolutePath());
        assertNull(nextStarted(client, Intent.ACTION_VIEW));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void deviceIdentityForEngine()
    {
        launch();

        // The device id is non-empty, the IMEI is empty without the phone permission, and the time
        // zone is the default zone's id.
        assertFalse(XeomaMain.getDeviceID().isEmpty());
        assertEquals("", XeomaMain.getIMEI());
        assertEquals(TimeZone.getDefault().getID(), XeomaMain.getTimeZoneID());
    }
}
