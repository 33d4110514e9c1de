/*
 * Checks how touches, keys and the soft keyboard reach the engine from the GL view. Touch
 * positions are sent relative to the window's visible display frame. Special keys go by key code
 * and others by character, and key-ups are not consumed.
 */
package com.zenlalin.xeoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class InputTest extends AppHarness
{
    @Test
    public void touchesGoToEngineRelativeToVisibleFrameAndLongPressAddsButtonOne() throws Exception
    {
        XeomaMain activity = launch();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The expected coordinates subtract the visible frame's left and top from the raw 30 and
        // 40; with a frame at 0, 0 they stay 30 40.
        String at = " " + (30 - frame.left) + " " + (40 - frame.top);

        long now = SystemClock.uptimeMillis();
        glView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0));
        // Advancing the looper past the long-press timeout turns the held touch into a long press.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        glView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 30, 40, 0));

        // The down, the long press and the up give the argument pairs 0 0, 0 1 and 1 0, all at the
        // same point.
        List<String> expected = List.of("nativeOnMouseEvent 0 0" + at, "nativeOnMouseEvent 0 1" + at, "nativeOnMouseEvent 1 0" + at);
        assertEquals(expected, EngineCalls.waitFor("nativeOnMouseEvent", expected.size()));
    }

    @Test
    public void specialKeysGoByCodeOthersByCharacterAndKeyUpsPassOn() throws Exception
    {
        View view = glView(launch());
        for (int keyCode : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_A})
            assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // A multiple-characters event with the text hi is consumed and sent as one key per
        // character.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "hi", 0, 0)));
        // A key-up is not consumed and sends nothing, which is why the expected list has no line
        // for it.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));

        // Back, Enter and Del go as their key codes 4, 66 and 67 with true; a and the letters of
        // hi go as their character codes 97, 104 and 105 with false.
        List<String> expected = List.of("nativeOnKey 4 true", "nativeOnKey 66 true", "nativeOnKey 67 true",
                "nativeOnKey 97 false", "nativeOnKey 104 false", "nativeOnKey 105 false");
        assertEquals(expected, EngineCalls.waitFor("nativeOnKey", expected.size()));
    }

    @Test
    public void keyboardShowsAndHidesForGlViewWhichReportsHiddenHeightAndTakesPlainKeys() throws Exception
    {
        XeomaMain activity = launch();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.showKeyboard(true);
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible());
        activity.showKeyboard(false);
        assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());

        CustomGLSurfaceView view = glView(activity);
        EngineCalls.clear();
        // Measuring the view must report to the engine the decor height minus the visible frame's
        // bottom, the height the keyboard covers.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        int hiddenHeight = activity.getWindow().getDecorView().getHeight() - frame.bottom;
        assertEquals(List.of("nativeOnIMEShow " + hiddenHeight), EngineCalls.waitFor("nativeOnIMEShow"));

        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = view.onCreateInputConnection(editorInfo);
        // The connection asks for TYPE_NULL, meaning plain key events rather than composed text.
        assertEquals(InputType.TYPE_NULL, editorInfo.inputType);
        // Window focus is given before the key is sent through the connection.
        controller.windowFocusChanged(true);
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("nativeOnKey 66 true"), EngineCalls.waitFor("nativeOnKey"));
    }
}
