/*
 * Asks the system activity service whether memory is low, taking a fresh snapshot on every call.
 */
package com.zenlalin.xeoma;

import android.app.ActivityManager;
import android.content.Context;

class MemoryHelper
{
    private final ActivityManager activityManager;

    MemoryHelper(Context context)
    {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Whether the system considers itself low on memory right now.
     */
    boolean isLowMemoryDetected()
    {
        // A new MemoryInfo is filled in place by getMemoryInfo, so no earlier reading is reused.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }
}
