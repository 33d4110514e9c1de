/*
 * Only the new width and height of a size change reach native code; the GL10 and EGLConfig
 * arguments are dropped, and each callback returns once its native method returns, so a frame
 * lasts as long as the native draw takes.
 */
package com.zenlalin.xeoma;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL thread's surface and frame calls to native code, which does the drawing.
 */
class CustomRenderer implements GLSurfaceView.Renderer
{
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        nativeOnSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        nativeOnSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        nativeOnDrawFrame();
    }

    public native void nativeOnSurfaceCreated();
    public native void nativeOnSurfaceChanged(int width, int height);
    public native void nativeOnDrawFrame();
}
