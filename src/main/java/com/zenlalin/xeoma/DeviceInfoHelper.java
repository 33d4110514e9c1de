/*
 * Builds a one-line device description from static Build fields, with no context or state needed.
 */
package com.zenlalin.xeoma;

import android.os.Build;

class DeviceInfoHelper
{
    /**
     * One line with the maker, the model and the Android version, for example
     * "Google Pixel 8 Android 15".
     */
    static String getDeviceInfo()
    {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
