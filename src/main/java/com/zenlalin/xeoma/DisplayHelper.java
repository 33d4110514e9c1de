/*
 * Wraps one activity and reads its display density from that activity's resources on every call
 * rather than keeping a copy.
 */
package com.zenlalin.xeoma;

import android.app.Activity;

class DisplayHelper
{
    private final Activity activity;

    DisplayHelper(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * The display's logical density, for example 1.0 at 160 dpi and 2.0 at 320 dpi.
     */
    double getScaleCoefficient()
    {
        return activity.getResources().getDisplayMetrics().density;
    }
}
