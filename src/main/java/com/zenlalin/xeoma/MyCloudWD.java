/*
 * Gives one static lookup: the absolute path of the given context's app-specific external files
 * directory.
 */
package com.zenlalin.xeoma;

import android.content.Context;

class MyCloudWD
{
    /**
     * The storage root used instead of the shared external storage: the app's external files
     * folder.
     */
    static String getRootFolder(Context context)
    {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }
}
