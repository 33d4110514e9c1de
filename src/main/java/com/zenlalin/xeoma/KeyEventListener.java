/*
 * Turns view key events into nativeOnKey calls, each queued onto the surface view's GL thread. A
 * multi-character event is split into one call per character. Key-down events send the raw key
 * code, marked special, for back, enter and delete, and the key's Unicode character for any other
 * key.
 */
package com.zenlalin.xeoma;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

class KeyEventListener implements View.OnKeyListener {
    private static final String LOG_TAG = "Key Event Listener";

    private GLSurfaceView glSurfaceView;

    KeyEventListener(GLSurfaceView surfaceView) {
        glSurfaceView = surfaceView;
    }

    /*
        Returns "true" if should stop event propagation
    */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean result = false;

        int keyAction = keyEvent.getAction();

        // A multiple event with an unknown key code carries a whole string in getCharacters rather
        // than a repeated key.
        if (keyAction == KeyEvent.ACTION_MULTIPLE) {
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                String multipleChars = keyEvent.getCharacters();
                Log.d(LOG_TAG, "Action Multiple: " + multipleChars);
                onMultipleKeysEvent(multipleChars);
                result = true;
            }

        }

        if (keyAction == KeyEvent.ACTION_DOWN) {
            Log.d(LOG_TAG, "Action Down: " + keyCode);
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DEL:
                    onKeyEvent(keyCode, true);
                    break;
                default:
                    // Keys with no character, such as modifiers, give 0 here and are still
                    // forwarded.
                    onKeyEvent(keyEvent.getUnicodeChar(), false);
                    break;
            }
            // Every key-down is consumed, back included, so the activity's default back handling
            // does not run; key-up events are not consumed.
            result = true;
        }


        return result;
    }

    private void onKeyEvent(final int keyCode, final boolean specialKey) {
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeOnKey(keyCode, specialKey);
            }
        });
    }

    private void onMultipleKeysEvent(final String multipleChars) {
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < multipleChars.length(); i++) {
                    nativeOnKey(multipleChars.charAt(i), false);
                }
            }
        });
    }

    public native void nativeOnKey(int keyCode, boolean specialKey);
}
