/*
 * The previous default handler is captured when the instance is constructed, so it must be created
 * before it is installed as the default. When there was no previous handler, the exception is only
 * logged.
 */
package com.zenlalin.xeoma;

import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace, then hands it on to the handler that was the
 * default before, so the process ends as it otherwise would.
 */
class TopExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = "TopExceptionHandler";

    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable exception)
    {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), exception);

        if (previousHandler != null)
            previousHandler.uncaughtException(thread, exception);
    }
}
