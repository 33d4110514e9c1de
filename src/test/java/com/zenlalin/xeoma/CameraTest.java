/*
 * Checks the camera path: startCamera opens the first back camera, previews into the second
 * content view, queues buffers and passes each frame to the engine. Pausing releases the camera,
 * resuming reopens it, and the rotation sent follows display and lens. Without the permission, or
 * with the Client type, startCamera refuses.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;


public class CameraTest extends AppHarness
{
    /**
     * Camera 0 faces front and cameras 1 and 2 face back, so an opened id of 1 shows that the
     * front camera was skipped and the first back camera was taken.
     */
    @Before
    public void addCameras()
    {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        ShadowCamera.addCameraInfo(2, back);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @Test
    public void startCameraPreviewsBackCameraAndSendsFramesUntilStopped() throws Exception
    {
        grant(Manifest.permission.CAMERA);
        XeomaMain activity = launch();

        assertTrue(activity.startCamera());
        // Runs pending main-looper work before the camera is inspected.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = openedCamera(activity);
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertSame(preview.getHolder(), shadowCamera.getPreviewDisplay());
        // Four buffers are queued up front; the test feeds the first one back as a frame.
        assertEquals(4, shadowCamera.getAddedCallbackBuffers().size());

        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = shadowCamera.getAddedCallbackBuffers().get(0);
        shadowCamera.invokePreviewCallback(frame);
        // The engine line carries the buffer length, the preview width and height, and a rotation
        // of 0 in this unrotated setup.
        assertEquals("nativeProcessPreviewFrame " + frame.length + " " + size.width + " " + size.height + " 0",
                EngineCalls.waitFor("nativeProcessPreviewFrame").get(0));

        // Pausing must release the camera; resuming must leave a new, unreleased one in the field.
        controller.pause();
        assertTrue(shadowCamera.isReleased());
        controller.resume();
        assertFalse(shadowOf(openedCamera(activity)).isReleased());

        // After stopCamera and a looper idle the field is null, so no camera stays held.
        activity.stopCamera();
        ShadowLooper.idleMainLooper();
        assertNull(openedCamera(activity));
    }

    @Test
    public void frameRotationFollowsDisplayAndLensFacing() throws Exception
    {
        grant(Manifest.permission.CAMERA);
        XeomaMain activity = launch();
        activity.startCamera();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        // With sensor orientation 90 and the display at 90 degrees, a back lens expects rotation 0
        // and a front lens 180.
        assertEquals(0, rotationOfNextFrame(activity, cameraManager, CameraCharacteristics.LENS_FACING_BACK));
        assertEquals(180, rotationOfNextFrame(activity, cameraManager, CameraCharacteristics.LENS_FACING_FRONT));
    }

    /**
     * Replaces the camera2 list with ids 0 and 1 that share the given facing and sensor
     * orientation 90, so whichever id is looked up gives the same answer. It then feeds one
     * 16-byte frame and returns the line's fifth field, the rotation.
     */
    private int rotationOfNextFrame(XeomaMain activity, CameraManager cameraManager, int lensFacing) throws Exception
    {
        for (String id : cameraManager.getCameraIdList())
            shadowOf(cameraManager).removeCamera(id);
        for (String id : new String[]{"0", "1"}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
            shadowOf(cameraManager).addCamera(id, characteristics);
        }
        // Cleared so that the first nativeProcessPreviewFrame line found comes from this frame.
        EngineCalls.clear();
        shadowOf(openedCamera(activity)).invokePreviewCallback(new byte[16]);
        String[] call = EngineCalls.waitFor("nativeProcessPreviewFrame").get(0).split(" ");
        return Integer.parseInt(call[4]);
    }

    @Test
    public void cameraIsRefusedWithoutFullTypeOrPermission()
    {
        // The first launch lacks the camera permission; the second has it but uses the Client
        // type.
        assertFalse(launch().startCamera());

        grant(Manifest.permission.CAMERA);
        setXeomaType("Client");
        assertFalse(launch().startCamera());
    }

    private static Camera openedCamera(XeomaMain activity) throws Exception
    {
        return (Camera) field(XeomaMain.class, "camera").get(activity);
    }
}
