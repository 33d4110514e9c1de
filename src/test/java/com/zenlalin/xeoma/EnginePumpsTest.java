/*
 * Checks the repeating engine calls made while the activity is resumed, the low-memory flag they
 * carry, and how engine render requests and renderer callbacks meet the GL view. PUMPS lists the
 * seven calls that must each appear at least once after launch.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

public class EnginePumpsTest extends AppHarness
{
    private static final List<String> PUMPS = List.of("nativeProcessSMS", "nativeSetLowMemory", "nativeProcessUpdateRequest",
            "nativeProcessCameraRequests", "nativeIsRenderingRequested", "nativeOnIdle", "nativeCheckKeyboardVisibility");

    @Test
    public void resumeStartsSevenPumpsPauseStopsThemStopSavesServerState() throws Exception
    {
        launch();
        // Waiting for nativeOnStart first means the pumps are checked only after start.
        EngineCalls.waitFor("nativeOnStart");
        for (String pump : PUMPS)
            assertFalse(pump, EngineCalls.waitFor(pump).isEmpty());

        controller.pause();
        // The count taken after a 300 ms settle must not grow over the next 300 ms, which shows no
        // pump runs while paused.
        Thread.sleep(300);
        int callsAfterPause = EngineCalls.lines().size();
        Thread.sleep(300);
        assertEquals(callsAfterPause, EngineCalls.lines().size());

        controller.stop();
        // Stopping must save isServerStarted as true and call nativeOnStop exactly once.
        assertTrue(application.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE).getBoolean("isServerStarted", false));
        assertEquals(List.of("nativeOnStop"), EngineCalls.waitFor("nativeOnStop"));
        controller.destroy();
        // Set to null so the After method does not pause an activity that is already destroyed.
        controller = null;
    }

    @Test
    public void lowMemoryStateReachesEngine() throws Exception
    {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.lowMemory = true;
        // The shadow reports low memory, so the pump's line must carry true.
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        launch();

        assertEquals("nativeSetLowMemory true", EngineCalls.waitFor("nativeSetLowMemory").get(0));
    }

    @Test
    public void engineRenderingRequestMakesGlViewRenderAndRendererReachesEngine() throws Exception
    {
        CustomGLSurfaceView view = glView(launch());
        Object glThread = field(GLSurfaceView.class, "mGLThread").get(view);
        Field requestRender = field(glThread.getClass(), "mRequestRender");
        // The GL thread's private request flag is cleared, so a later true can only come from a
        // new render request made after the touch.
        requestRender.set(glThread, false);

        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        EngineCalls.waitFor("nativeOnMouseEvent");
        // Polls for up to about two seconds, because the request arrives asynchronously.
        for (int tries = 0; tries < 100 && !requestRender.getBoolean(glThread); ++tries)
            Thread.sleep(20);
        assertTrue(requestRender.getBoolean(glThread));

        // The renderer is called directly with null GL objects, which it never reads, and each
        // callback must reach the engine once with its arguments.
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(GLSurfaceView.class, "mRenderer").get(view);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        assertEquals(List.of("nativeOnSurfaceCreated"), EngineCalls.waitFor("nativeOnSurfaceCreated"));
        assertEquals(List.of("nativeOnSurfaceChanged 640 480"), EngineCalls.waitFor("nativeOnSurfaceChanged"));
        assertEquals(List.of("nativeOnDrawFrame"), EngineCalls.waitFor("nativeOnDrawFrame"));
    }
}
