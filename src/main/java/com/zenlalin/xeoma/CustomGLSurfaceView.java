/*
 * Routes touch, long-press and key input from an OpenGL view to native code, and offers clipboard
 * and URL helpers. Input arrives on the UI thread, but each native call is posted with queueEvent
 * so that it runs on the GL rendering thread. Raw screen positions are turned into positions
 * inside the window's visible frame before they are sent. Each measure pass also reports the
 * keyboard height to native code.
 */
package com.zenlalin.xeoma;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class CustomGLSurfaceView extends GLSurfaceView {
    private final String TAG = "Custom GL Surface View";
    private GestureDetector gestureDetector;
    private Activity activity;
    private ClipboardManager clipboardManager = null;

    public CustomGLSurfaceView(Activity activity) {
        super(activity);
        this.activity = activity;

        setRenderer(new CustomRenderer());
        // Frames are drawn only when a render is requested, not continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        initGestureDetector();

        setOnKeyListener(new KeyEventListener(this));

        clipboardManager = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(final MotionEvent event) {
                Log.v("Gesture Detector", "Long press detected");

                // Coordinates are read into ints now, so the queued runnable does not touch the
                // event later.
                final int xCoord = (int) event.getRawX();
                final int yCoord = (int) event.getRawY();

                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Rect visibleFrame = getWindowVisibleRect();
                        // A long press is sent as a down on button 1, while ordinary touches use
                        // button 0 and their own action. For example, raw (500, 300) with a
                        // visible frame at left 0, top 72 gives (500, 228).
                        nativeOnMouseEvent(MotionEvent.ACTION_DOWN, 1, xCoord - visibleFrame.left, yCoord - visibleFrame.top);
                    }
                });
            }
        });
    }

    public native void nativeOnMouseEvent(int action, int mouseButton, int xCoord, int yCoord);

    public native void nativeOnIMEShow(int viewHeight);

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // TYPE_NULL with a non-editor BaseInputConnection makes the soft keyboard send key events,
        // which reach KeyEventListener, instead of composed text.
        outAttrs.inputType = android.text.InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;

        return new BaseInputConnection(this, false);
    }

    private Rect getWindowVisibleRect() {
        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        return visibleFrame;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Every event also goes to the gesture detector, so long presses are found alongside the
        // raw stream.
        super.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        final int action = event.getAction();
        final int xCoord = (int) event.getRawX();
        final int yCoord = (int) event.getRawY();

        queueEvent(new Runnable() {
            @Override
            public void run() {
                Rect visibleFrame = getWindowVisibleRect();
                nativeOnMouseEvent(action, 0, xCoord - visibleFrame.left, yCoord - visibleFrame.top);
            }
        });

        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Sent on every measure pass, whether or not the height changed.
                nativeOnIMEShow(getKeyboardHeight());
            }
        });
    }

    private int getKeyboardHeight() {
        Rect windowVisibleFrame = new Rect();
        getWindowVisibleDisplayFrame(windowVisibleFrame);

        // Gives the height of the decor view below the visible frame. For example, a decor height
        // of 1920 and a visible bottom of 1200 give 720, and a frame that reaches the bottom gives
        // 0.
        return activity.getWindow().getDecorView().getHeight() - windowVisibleFrame.bottom;
    }

    /*
        NOTE: Getting text from the Android system clipboard using the ClipData class.
     */
    public String getTextFromClipboard() {
        // Stays empty when there is no clipboard service, no clip, no items, a first item without
        // text, or any exception; only the first item is read.
        String result = "";

        if (clipboardManager != null) {

            try {
                ClipData clipData = clipboardManager.getPrimaryClip();

                if (clipData != null && clipData.getItemCount() > 0) {

                    CharSequence clipItemText = clipData.getItemAt(0).getText();
                    result = clipItemText != null ? clipItemText.toString() : "";
                }

            } catch (Exception e) {
                Log.e(TAG, "ERROR get text from clipboard. " + e.getLocalizedMessage());
            }
        }

        return result;
    }

    /*
        NOTE: Setting text to the Android system clipboard using the ClipData class.
     */
    public void setTextToClipboard(String text) {

        if (clipboardManager != null) {

            try {
                // The text is used as both the clip label and its content.
                ClipData clipData = ClipData.newPlainText(text, text);
                clipboardManager.setPrimaryClip(clipData);

            } catch (Exception e) {
                Log.e(TAG, "ERROR set text to clipboard: " + text + ". " + e.getLocalizedMessage());
            }
        }
    }

    public void openURL(String url) {

        // Failures, such as no app able to handle the URL, are logged and swallowed.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);

        } catch (Exception e) {
            Log.e(TAG, "ERROR Open URL: " + url + ". " + e.getLocalizedMessage());
        }
    }
}
