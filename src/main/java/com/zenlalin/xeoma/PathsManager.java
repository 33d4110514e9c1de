/*
 * Looks up the app's storage locations from Android and hands each one to native code. setPaths
 * reads six paths in a fixed order (internal data, external or cloud root, cache, pictures,
 * movies, documents), logs each one, and passes it to its matching native setter. The only state
 * is the Context given at construction, which the internal, cache and cloud lookups rely on.
 */
package com.zenlalin.xeoma;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

public class PathsManager
{
    private static final String TAG = "PathsManager";
	
    private Context context = null;

    PathsManager(Context context)
    {
        this.context = context;
    }
    
    /**
     * The useCloud flag changes only the external path; the other five paths come out the same
     * either way. Each value is logged just before it is passed on, so the log shows what native
     * code was given.
     */
    void setPaths(boolean useCloud)
    {
    	String internalStorageDirectoryPath = getInternalStorageDirPath();
    	Log.d(TAG, "Internal storage directory path is " + internalStorageDirectoryPath);
    	nativeSetInternalStorageDirPath(internalStorageDirectoryPath);
		String externalStorageDirectoryPath = getExternalStorageDirPath(useCloud);
		Log.d(TAG, "External storage directory path is " + externalStorageDirectoryPath);
		nativeSetExternalStorageDirPath(externalStorageDirectoryPath);
		String cacheDirectoryPath = getCacheDirPath();
		Log.d(TAG, "Cache directory path is " + cacheDirectoryPath);
		nativeSetCacheDirPath(cacheDirectoryPath);
		String pictureDirPath = getPictureDirPath();
		Log.d(TAG, "Picture directory path is " + pictureDirPath);
		nativeSetPictureDirPath(pictureDirPath);
		String videoDirPath = getVideoDirPath();
		Log.d(TAG, "Video directory path is " + videoDirPath);
		nativeSetVideoDirPath(videoDirPath);
		String documentDirPath = getDocumentDirPath();
		Log.d(TAG, "Document directory path is " + documentDirPath);
		nativeSetDocumentDirPath(documentDirPath);
    }

	private String getInternalStorageDirPath()
	{
		// dataDir is the app's own data directory as recorded in its ApplicationInfo.
		return this.context.getApplicationInfo().dataDir;
	}

	private String getExternalStorageDirPath(boolean useCloud)
	{
		// With useCloud true, the root folder from MyCloudWD takes the place of the device's
		// external storage root.
		if (useCloud)
		{
			return MyCloudWD.getRootFolder(this.context);
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	private String getCacheDirPath()
	{
		return this.context.getCacheDir().getAbsolutePath();
	}

	private String getPictureDirPath()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	private String getVideoDirPath()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
	}

	private String getDocumentDirPath()
	{
		// The public Documents directory constant only exists from KitKat (API 19), so older
		// devices get the Downloads directory instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		}
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
	}

    private native void nativeSetDocumentDirPath(String path);
	private native void	nativeSetInternalStorageDirPath(String path);
	private native void nativeSetExternalStorageDirPath(String path);
	private native void nativeSetCacheDirPath(String path);
    private native	void nativeSetPictureDirPath(String path);
    private native	void nativeSetVideoDirPath(String path);
    
}
