/*
 * Hosts a native video-surveillance core inside one Android activity and feeds it everything the
 * platform provides: lifecycle events, camera preview frames, permissions, time zone, language,
 * device identifiers, push-notification data and the messaging token. onCreate reads the edition
 * from manifest meta-data, asks for any missing permissions, prepares the native side, and builds
 * an OpenGL view with a tiny camera preview surface on top of it. A set of TaskHandler objects
 * then polls the native core for SMS, update, camera, rendering, idle and keyboard work while the
 * activity is resumed. The camera is opened on the main thread and stopped in onPause, and each
 * frame goes through onPreviewFrame with a rotation angle. A restart flag, set after permissions
 * are granted, makes onDestroy relaunch the app's launch intent.
 */
package com.zenlalin.xeoma;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaDrm;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Implementing the two Camera callbacks lets the activity register itself with the camera in
 * startCameraInner, so every preview frame arrives in onPreviewFrame and every camera error in
 * onError.
 */
public class XeomaMain extends Activity implements Camera.PreviewCallback, Camera.ErrorCallback
{
    // request codes to distinguish permission and settings results
    private static final int REQUEST_PERMISSIONS_USER   = 1001;
    /**
     * Passed to startActivityForResult when the app settings screen is opened, so that
     * onActivityResult can tell that the user came back from there and check the permissions
     * again.
     */
    private static final int REQUEST_PERMISSIONS_CONFIG = 1002;
    private static final int REQUEST_RESTART            = 1003;

    /**
     * Number of byte arrays handed to the camera before preview starts. The frames cycle through
     * this fixed pool because onPreviewFrame gives each array back after the native core has used
     * it.
     */
    private static final int CAMERA_CALLBACK_BUFFERS_NUMBER = 4;

    private static final String TAG = "XeomaApp";

    /**
     * Name of the manifest meta-data entry that initXeomaType reads. Its string value must match a
     * XeomaType constant name exactly, with the same case, or the type falls back to Undefined.
     */
    private static final String keyXeomaType = "XeomaType";
    public static final int CLOUD_MESSAGING_SYSTEM_GOOGLE_FIREBASE = 0;
    /**
     * Intent extras that mark an intent as coming from a push notification.
     * setNativeNotificationData forwards an intent only when both keys are present.
     */
    public static final String CLOUD_MESSAGING_DATA_KEY_SERVER_ID = "_s";
    public static final String CLOUD_MESSAGING_DATA_KEY_ACCOUNT_ID = "_a";

    /**
     * Runs once, when the class is first initialized, so the libraries are loaded before any
     * native method below can be called. The libraries are loaded in array order, and an
     * UnsatisfiedLinkError from any of them stops the class from initializing.
     */
    static
    {
        String[] libNames = {
                "c++_shared",
                "openal",
                "ffmpeg",
                "mgraphxeoma"
        };
        final int size = libNames.length;
        for(int i = 0; i < size; ++i)
            System.loadLibrary(libNames[i]);
    }

    /**
     * Called exactly once from onCreate, after the logger, the OEM resources, the paths and the
     * time zone have been passed to native code. startParameter is the 0, 2, 3 or 4 chosen by
     * getStartParameter.
     */
    public native void nativeOnCreate(int startParameter, double scaleCoeff, final String deviceInfo);
    /**
     * The lifecycle calls nativeOnStart and nativeOnStop, like nativeOnIdle, are always posted
     * through mGLView.queueEvent, so they run on the GL renderer thread rather than the main
     * thread.
     */
    public native void nativeOnStart();
    public native void nativeOnReStart();
    public native void nativeOnStop();
    public native boolean nativeIsServerStarted();
    public native void nativeOnIdle();
    public native boolean nativeIsRenderingRequested();
    public native void nativeStopCore();
    /**
     * frameData holds one preview buffer from the camera's pool. The rotation is the
     * counter-clockwise correction computed by getRotationForPreviewFramesInDegrees.
     */
    public native void nativeProcessPreviewFrame(byte frameData[], int frameWidth, int frameHeight, int frameRotationInDegrees);
    public native void nativeInitLogger(String path);
    public native void nativeProcessCameraRequests();
    public native void nativeProcessUpdateRequest();
    public native void nativeProcessSMS();
    public native void nativeCheckKeyboardVisibility();
    public native void nativeInitOEMResources(byte[] serializedOEMResources);
    public native byte[] nativeGetSerializedServerList();
    public native void nativeSetCloudMessagingNotificationToken(String notificationToken, int system);
    public native void nativeSetNewCloudMessagingNotification();
    public native void nativeAddCloudMessagingNotificationData(String key, String value);
    public native void nativeClearCloudMessagingNotificationData();
    public native void nativeSetLowMemory(boolean isLowMemory);
    public native void nativeSendLanguage(String languageCode);
    public native void nativeSetCurrentTimeZoneID(String timeZoneID);

    //--------------------------------------------------------------------
    private enum XeomaType
    {
        /**
         * Undefined is kept when the meta-data is missing or holds an unknown name. The other
         * values gate features: WD skips the notification channel, Client gets a reduced
         * permission list and start parameter 3, and only Full may use the camera, the microphone,
         * SMS and self-update.
         */
        Undefined,
        WD,
        Full,
        Client
    }

    /**
     * Stays null unless onCreate finds the Full edition, a microphone and the RECORD_AUDIO
     * permission, so every use checks for null first.
     */
    private AudioRecordProcessorWrapper microphoneProcessor;

    private TaskHandlerManager taskHandlerManager;

    //--------------------------------------------------------------------
    // GUI
    private static List<String> requiredPermissions = null;

    /**
     * Static so that the static getIMEI can query system features. It is set at the start of
     * onCreate.
     */
    private static PackageManager packageManager;


    //--------------------------------------------------------------------
    private CustomGLSurfaceView mGLView;
    private SurfaceView surfaceView;

    /**
     * Width and height in pixels of the preview SurfaceView. The camera gets a display target for
     * startPreview while the surface stays practically invisible above the GL view.
     */
    private static final int surfaceViewSize = 1;

    private Camera camera;
    private Camera.Parameters cameraParameters;
    private Camera.Size previewSize;
    /**
     * Index of the opened back camera as Camera.open knows it, or -1 while none has been found.
     * The rotation calculation looks the camera up by this index.
     */
    private int usedCameraIndex = -1;
    private boolean canUseYV12;

    private boolean cameraStarted;
    /**
     * Set by onPause when it had to close an open camera, so that onResume opens it again and then
     * clears the flag.
     */
    private boolean needToResumeCameraActivity;
    /**
     * Private preferences file. It must be assigned before getStartParameter runs, because that
     * method reads the persisted server state from it.
     */
    SharedPreferences preferences;

    private XeomaType xeomaType = XeomaType.Undefined;

    /**
     * Read by onDestroy, which relaunches the app when this is true. Only restart sets it.
     */
    private boolean isRestartRequested = false;
    private boolean closeAppRequested  = false;

    /**
     * Created in onCreate before the task handlers, because the low-memory task reads it on every
     * run.
     */
    private MemoryHelper memoryHelper;

    //--------------------------------------------------------------------
    private static Activity self;

    /**
     * Must run after setContentView, because addContentView places the surface on top of the
     * existing GL view instead of replacing it. setZOrderOnTop keeps the surface above the GL
     * view, which is also placed on top.
     */
    public void createPreview()
    {
        surfaceView = new SurfaceView(this);
        surfaceView.setZOrderOnTop(true);
        SurfaceHolder holder = surfaceView.getHolder();
        // Needed for camera preview surfaces on old platform versions. Newer versions ignore this
        // value and set the type themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        XeomaMain.this.addContentView(surfaceView, new ViewGroup.LayoutParams(surfaceViewSize, surfaceViewSize));
    }

    /**
     * Copies inputPath/inputFile to outputPath/inputFile in 1024-byte chunks and returns false on
     * any failure instead of throwing. The output directory is created first if it is missing.
     */
    private boolean copyFile(String inputPath, String inputFile, String outputPath)
    {
        InputStream in = null;
        OutputStream out = null;
        try {
            //create theOutput directory if it does not exist
            File dir = new File(outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            in = new FileInputStream(inputPath + File.separator + inputFile);
            out = new FileOutputStream(outputPath + File.separator + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 only at end of stream. Writing just the first read bytes of each
            // chunk keeps a short final chunk from carrying stale bytes from the previous one.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();

            // write the output file (You have now copied the file)
            out.flush();
            out.close();
            return true;
        }  catch (Exception ex) {
            ex.printStackTrace();
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {}
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {}
            return false;
        }
    }

    /**
     * Copies the APK at packageGlobalPath into a xeoma folder under public Downloads, then asks
     * the system to open it as a package archive, which starts installation. Any failure,
     * including a failed copy, ends in a log entry and a toast asking the user to update by hand.
     */
    void updateApplication(String packageGlobalPath)
    {
        // only for Full version to avoid uninstallation
        if(xeomaType != XeomaType.Full)
            return;

        if(!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        try {
            String pathDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            File apkFile = new File(packageGlobalPath);
            String apkPath = apkFile.getParent();
            String apkName = apkFile.getName();

            // The copied file path is built again below from the same pieces: Downloads, then
            // xeoma, then the APK name.
            if(!copyFile(apkPath, apkName, pathDownloads + File.separator + "xeoma"))
                throw new IOException("Copying " + apkName + " failed");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            File file = new File(pathDownloads + File.separator + "xeoma" + File.separator + apkName);
            Uri fileUri;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                fileUri = FileProvider.getUriForFile(XeomaMain.this, getPackageName() + ".provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            else
                fileUri = Uri.fromFile(file);

            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            startActivity(intent);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Problems with updating application: " + ex.getMessage());
            showMessage(getString(R.string.update_manually));
        }
    }

    /**
     * A request with REQUEST_PERMISSIONS_USER restarts the app only if nothing was denied, and
     * otherwise shows the dialog that leads to settings. An empty grantResults array, as from a
     * cancelled request, leaves permissionGranted true and so also restarts.
     */
    @Override
    public void onRequestPermissionsResult(
            int                requestCode,
            @NonNull String[]  permissions,
            @NonNull int[]     grantResults)
    {
        if(REQUEST_PERMISSIONS_USER == requestCode)
        {
            boolean permissionGranted = true;
            final int size = grantResults.length;
            // The loop checks every result instead of stopping early, so that each denied
            // permission gets its own warning in the log.
            for(int i = 0; i < size; ++i) {
                if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionGranted = false;
                    Log.w(TAG, "W A R N I N G! Permission denied: " +  permissions[i]);
                }
            }

            if(permissionGranted)
                restart();
            else
                showPermissionDialog(XeomaMain.this);
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The positive button sends the user to the app's system settings, and the result comes back
     * in onActivityResult. The negative button has no listener, so it only closes the dialog and
     * the app keeps running with the permissions it has.
     */
    private void showPermissionDialog(Context context)
    {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(getResources().getString(R.string.app_name));
        dialogBuilder.setMessage(R.string.dialog_text);
        dialogBuilder.setPositiveButton(R.string.dialog_key_settings, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                openApplicationSettings();
            }
        });

        dialogBuilder.setNegativeButton(R.string.dialog_key_continue, null);

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Opens the system details page for this package. If no activity can handle the intent, the
     * exception is only logged.
     */
    private void openApplicationSettings()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        try {
            startActivityForResult(intent, REQUEST_PERMISSIONS_CONFIG);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Can be called from any thread, because the toast is posted to the UI thread. The anonymous
     * Runnable receives the text through its init method, which returns the instance itself so it
     * can be passed directly to runOnUiThread.
     */
    private void showMessage(String message)
    {
        runOnUiThread(new Runnable()
        {
            String text;

            @Override
            public void run()
            {
                try
                {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                } catch (Exception ex)
                {
                    Log.e(TAG, "Problems with showing Toast. Additional info: " + ex.getMessage());
                }
            }

            Runnable init(String message) {
                text = message;
                return this;
            }
        }.init(message));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is ignored because the settings screen does not report anything useful. The
        // permissions are checked again directly, and the dialog reappears until all of them are
        // granted.
        if(requestCode == REQUEST_PERMISSIONS_CONFIG) {
            if (hasSomeDeniedPermission()) {
                showPermissionDialog(XeomaMain.this);
            } else
                restart();
        }
    }

    /**
     * Marks the activity for relaunch in onDestroy and tells the native core about the restart.
     * The relaunch happens only once the activity is destroyed.
     */
    private void restart()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());

        isRestartRequested = true;
        nativeOnReStart();
    }

    //===========================================================================================
    private boolean hasPermission(String permission)
    {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests only the permissions not yet granted, in one batch, and the answer arrives in
     * onRequestPermissionsResult. requiredPermissions must already be filled, so
     * fillRequiredPermissions has to run first.
     */
    private void requestPermissionsIfNeed()
    {
        List<String> missedPermissions = new ArrayList<>();
        for(String permission : requiredPermissions)
            if(!hasPermission(permission))
                missedPermissions.add(permission);

        if(!missedPermissions.isEmpty())
            ActivityCompat.requestPermissions(this, missedPermissions.toArray(new String[missedPermissions.size()]), REQUEST_PERMISSIONS_USER);
    }

    /**
     * Returns true as soon as one required permission is not granted, and false for an empty list.
     */
    private boolean hasSomeDeniedPermission()
    {
        boolean hasSomeDeniedPermission = false;
        for(String permission : requiredPermissions) {
            if (!hasPermission(permission)) {
                hasSomeDeniedPermission = true;
                break;
            }
        }
        return hasSomeDeniedPermission;
    }


    //=========================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order in onCreate matters: the edition is needed for the permission list and the
        // channel, preferences for the start parameter, and the logger, OEM resources, paths and
        // time zone must be set before nativeOnCreate. The window feature must be requested before
        // any content view is set.
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());

        super.onCreate(savedInstanceState);

        packageManager = getPackageManager();

        initXeomaType();

        // Every edition except WD registers the notification channel, including Undefined.
        if(xeomaType != XeomaType.WD)
            createNotificationChannel();

        fillRequiredPermissions();
        requestPermissionsIfNeed();

        nativeSendLanguage(Locale.getDefault().getISO3Language());

        // Handles a notification tap that launched the activity. Taps that reach an already
        // running activity arrive through onNewIntent instead.
        setNativeNotificationData(getIntent());

        // Installed once for the whole process, so every thread without its own handler reports
        // uncaught exceptions through TopExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());

        self = this; // for getDeviceID(), should be opened for access
        XeomaMain.getDeviceID(); // for gathering and return MediaDrm id;

        Log.v(TAG, "OnCreate");
        preferences = getSharedPreferences("com.zenlalin.xeoma", Context.MODE_PRIVATE);

        // The microphone is set up only once, here, so a RECORD_AUDIO grant that arrives later
        // takes effect only after the restart that the permission flow triggers.
        if(xeomaType == XeomaType.Full && packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) && hasPermission(Manifest.permission.RECORD_AUDIO))
            microphoneProcessor = new AudioRecordProcessorWrapper(MediaRecorder.AudioSource.MIC);

        nativeInitLogger(Environment.getExternalStorageDirectory().getAbsolutePath());

        // OEM resources are optional. If the reader returns null, native code never receives them.
        byte[] serializedOEMResources = new OEMResourcesReader(this).getSerializedOEMResources();
        if(serializedOEMResources != null)
            nativeInitOEMResources(serializedOEMResources);

        DisplayHelper displayHelper = new DisplayHelper(this);
        new PathsManager(this).setPaths(false);

        setTimeZoneID();

        nativeOnCreate(getStartParameter(), displayHelper.getScaleCoefficient(), DeviceInfoHelper.getDeviceInfo());

        // requestWindowFeature throws if content has already been added, so this call has to come
        // before setContentView.
        setFullScreenMode();

        initializeCustomGLSurfaceView();

        setContentView(mGLView); // for suppressing warnings for setZOrderOnTop (or setZOrderMediaOverlay) for surfaceView
        // The preview surface is added on top of mGLView as a second child, which is why
        // setContentView has to come first.
        createPreview();

        memoryHelper = new MemoryHelper(this);
        initTaskHandlerManager();

        // The token request is asynchronous. Native code receives it later in the completion
        // listener, after onCreate has returned.
        setCloudMessagingNotificationToken();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Called when a notification reaches the activity while it is already running, and does
        // the same forwarding as onCreate.
        setNativeNotificationData(intent);
    }

    private void setNativeNotificationData(Intent notificationIntent) {
        // The previous notification data is always cleared first, so an intent without the
        // notification extras leaves native code with no notification data at all.
        nativeClearCloudMessagingNotificationData();

        if(notificationIntent == null || !(notificationIntent.hasExtra(CLOUD_MESSAGING_DATA_KEY_SERVER_ID) && notificationIntent.hasExtra(CLOUD_MESSAGING_DATA_KEY_ACCOUNT_ID)))
            return;

        Bundle bundle = notificationIntent.getExtras();
        if (bundle != null) {
            // Every extra in the bundle is forwarded as a string, not only the server and account
            // keys, and native code is told that a new notification exists only after all pairs
            // have been added.
            for (String key : bundle.keySet())
                nativeAddCloudMessagingNotificationData(key, bundle.get(key).toString());

            nativeSetNewCloudMessagingNotification();
        }
    }

    /**
     * The checks run in order. Client gives 3, otherwise a stored isServerStarted flag gives 2,
     * otherwise an app that is not sideloaded gives 4, and a sideloaded app with no running server
     * stays 0. For example, a Full sideloaded install whose server was running at the last onStop
     * gets 2.
     */
    private int getStartParameter()
    {
        int startParameter = 0;
        if(xeomaType == XeomaType.Client)
            startParameter = 3;
        else if(preferences.getBoolean("isServerStarted", false))
            startParameter = 2;
        else if(!isSideLoaded())
            startParameter = 4;

        return startParameter;
    }

    /**
     * Counts as sideloaded when the application label equals "Xeoma" in any letter case, or,
     * failing that, when the package manager reports no installer package.
     */
    private boolean isSideLoaded()
    {
        boolean isSideLoaded = false;

        ApplicationInfo appInfo = getApplicationInfo();
        if(appInfo != null)
        {
            String appName = packageManager.getApplicationLabel(appInfo).toString();
            isSideLoaded = appName.equalsIgnoreCase("Xeoma");
        }
        if(!isSideLoaded)
        {
            String packageName = getPackageName();
            if(packageName != null && !packageName.isEmpty())
            {
                // avoiding unnecessary installer packageName check if we have already "isSideLoaded == true"
                String installer = packageManager.getInstallerPackageName(packageName);
                isSideLoaded = installer == null || installer.isEmpty();
            }
        }
        return isSideLoaded;
    }

    /**
     * Creates the OpenGL view and gives it focus, both normally and in touch mode, so that key
     * input and the soft keyboard opened by showKeyboard go to it.
     */
    private void initializeCustomGLSurfaceView()
    {
        mGLView = new CustomGLSurfaceView(this);

        mGLView.setZOrderOnTop(true);
        mGLView.setFocusable(true);
        mGLView.requestFocus();
        mGLView.setFocusableInTouchMode(true);
        mGLView.requestFocusFromTouch();
    }

    /**
     * Builds the periodic jobs that call into native code. The first constructor argument of each
     * TaskHandler is its interval, and all of them are registered with one manager that onResume
     * starts and onPause stops.
     */
    private void initTaskHandlerManager()
    {
        taskHandlerManager = new TaskHandlerManager();

        // init TaskHandler's
        TaskHandler[] taskHandlers = new TaskHandler[] {
            new TaskHandler(1000, new TaskHandler.TaskHandlerCallback() {
                @Override
                public void processTask() {
                    nativeProcessSMS();
                }
            }),

            new TaskHandler(1000, new TaskHandler.TaskHandlerCallback() {
                @Override
                public void processTask() {
                    nativeSetLowMemory(memoryHelper.isLowMemoryDetected()); // checking is low memory or not every second
                }
            }),

            new TaskHandler(50, new TaskHandler.TaskHandlerCallback() {
                @Override
                public void processTask() {
                    nativeProcessUpdateRequest();
                }
            }),

            new TaskHandler(50, new TaskHandler.TaskHandlerCallback() {
                @Override
                public void processTask() {
                    nativeProcessCameraRequests();
                }
            }),

            new TaskHandler(20, new TaskHandler.TaskHandlerCallback() {
                @Override
                public void processTask() {
                    processRenderingRequest();
                }
            }),

            new TaskHandler(20, new TaskHandler.TaskHandlerCallback() {
                @Override
                public void processTask() {
                    // Idle processing is queued on the GL thread with queueEvent, so it runs in
                    // order with the other native calls made there rather than on the thread that
                    // runs this task.
                    mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnIdle();
                        }
                    });
                }
            }),

            new TaskHandler(50, new TaskHandler.TaskHandlerCallback() {
                @Override
                public void processTask() {
                    nativeCheckKeyboardVisibility();
                }
            })
        };

        final int size = taskHandlers.length;
        for(int i = 0; i < size; ++i)
        {
            TaskHandler taskHandler = taskHandlers[i];
            taskHandlerManager.addHandler(taskHandler);
        }
    }


    /**
     * Unlike restart, this does not set isRestartRequested, so onDestroy lets the app end instead
     * of relaunching it.
     */
    public void closeApplication()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());
        closeAppRequested = true;
        finish();
    }

    @SuppressWarnings("deprecation")
	@Override
    public boolean onTouchEvent(MotionEvent me)
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName() + ". " + me.getAction() + " @" + me.getX() + "x" + me.getY());

        // Returning true marks every touch that reaches the activity as consumed. The event is
        // only logged.
        return true;
    }

    private void setFullScreenMode()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onStart()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());
        super.onStart();

        // Keeps the display on for as long as the window is visible. The flag belongs to the
        // window and is never cleared here.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeOnStart();
            }
        });
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());
        super.onResume();

        // The GL view must be resumed alongside the activity so that its renderer thread
        // continues. The camera and the microphone restart only when onPause stopped them.
        mGLView.onResume();

        if(needToResumeCameraActivity) {
            startCameraInner();
            needToResumeCameraActivity = false;
        }

        if(microphoneProcessor != null)
            microphoneProcessor.start();

        // The periodic native polling runs only between onResume and onPause.
        taskHandlerManager.startHandlers();
    }

    /**
     * Must run on the main thread. Calling it while a camera is already open does nothing. Any
     * failure while setting up releases the camera through stopCameraInner, so camera is either
     * null or previewing when the method returns.
     */
    public void startCameraInner()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());

        if(camera != null)
            return;

        // camera preview (back-facing camera)
        camera = openBackFacingCamera();

        if(camera != null)
        {
            if(initializeCameraParameters())
            {
                try {
                    // Attaches the 1x1 preview surface. setPreviewDisplay throws IOException when
                    // the surface is not usable, and that case goes to the outer catch.
                    camera.setPreviewDisplay( surfaceView.getHolder());

                    previewSize = cameraParameters.getPreviewSize();

                    if(previewSize != null)
                    {
                        // Buffer size is width times height times bits per pixel divided by 8. For
                        // example, 640x480 in NV21, which uses 12 bits per pixel, gives 640 * 480
                        // * 12 / 8 = 460800 bytes. Without a known size, the camera falls back to
                        // a callback that allocates a new array for every frame.
                        int previewFrameSize = previewSize.width * previewSize.height *
                                ImageFormat.getBitsPerPixel(cameraParameters.getPreviewFormat()) / 8;
                        for(int i = 0; i < CAMERA_CALLBACK_BUFFERS_NUMBER; ++i)
                            camera.addCallbackBuffer(new byte[previewFrameSize]);

                        camera.setPreviewCallbackWithBuffer(this);
                    } else
                        camera.setPreviewCallback(this);

                    try {
                        camera.startPreview();

                    } catch (Exception ex) {
                        Log.e(TAG, "Problems with starting camera preview. Additional info: " + ex.getMessage());
                        stopCameraInner();
                    }

                } catch (IOException iOex) {
                    Log.e(TAG, "Problems with camera preview appeared. Additional info: " + iOex.getMessage());
                    stopCameraInner();
                }
            } else
                stopCameraInner();
        }
    }

    /**
     * Opens the first back-facing camera in index order and records its index. It returns null
     * when there is none or when opening fails, and in that case usedCameraIndex keeps its
     * previous value.
     */
    private Camera openBackFacingCamera()
    {
        Camera openedCamera = null;
        try
        {
            int cameraNumber = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera backCamera = null;
            for(int i = 0; i < cameraNumber; ++i)
            {
                Camera.getCameraInfo(i, cameraInfo);
                if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCamera = Camera.open(i);
                    usedCameraIndex = i;
                    break;
                }
            }
            openedCamera = backCamera;
        } catch (Exception ex)
        {
            Log.e(TAG, "Camera failed to open. Additional info: " + ex.getMessage());
        }

        return openedCamera;
    }

    /**
     * getParameters throws RuntimeException when the camera service has failed, and the method
     * reports that as false so the caller releases the camera.
     */
    private boolean initializeCameraParameters()
    {
        boolean initialized = false;
        try {
            cameraParameters = camera.getParameters();

            initialized = true;

        } catch (RuntimeException ex) {
            Log.e(TAG, "Camera parameters initialization failed" + ex.getMessage());
        }
        return initialized;
    }

    /**
     * Returns false without touching the camera unless the edition is Full, the device has a
     * camera and the CAMERA permission is granted. Otherwise the actual opening is posted to the
     * main thread, so this method may be called from another thread, and true means only that it
     * was scheduled.
     */
    public boolean startCamera()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());

        boolean isCameraOpened = false;

        if(xeomaType == XeomaType.Full && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && hasPermission(Manifest.permission.CAMERA))
            isCameraOpened = true;

        if(!isCameraOpened)
            return false;

        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startCameraInner();
            }
        });
        return true;
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());

        // The polling stops before the GL view pauses, so the idle and render tasks stop sending
        // work to the view.
        taskHandlerManager.stopHandlers();

        mGLView.onPause();

        // Only a camera that is actually open is marked for reopening, so a camera the native side
        // never started stays closed after resume.
        if(camera != null) {
            needToResumeCameraActivity = true;
            stopCameraInner();
        }

        if(microphoneProcessor != null)
            microphoneProcessor.stop();

        super.onPause();
    }

    /**
     * Main-thread counterpart of startCameraInner. Setting camera to null lets a later start open
     * it again, and calling this twice does nothing the second time.
     */
    public void stopCameraInner()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());

        if (camera != null)
        {
            // The frame callback is removed before stopping and releasing, so no frame arrives for
            // a camera that has already been released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Posts the release to the main thread, in the same way as startCamera, so the camera is
     * touched only from that thread.
     */
    public void stopCamera()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());

        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopCameraInner();
            }
        });
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());
        super.onStop();

        // Saves whether the server was running, so that the next launch picks start parameter 2.
        // apply writes to disk asynchronously and does not block the main thread.
        preferences.edit().putBoolean("isServerStarted", nativeIsServerStarted()).apply();

        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeOnStop();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());

        super.onDestroy();

        // The launch intent starts a fresh task and clears the old one. It is sent from the dying
        // activity, so the new instance runs onCreate again and rechecks the permissions.
        if (isRestartRequested) {
            Context context = getBaseContext();
            Intent restartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.w(TAG, "Restart Activity");

            startActivity(restartIntent);
        }
    }

    //============================================================================
    public void showKeyboard(boolean show)
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());

        // The GL view is the input target for show and the source of the window token for hide, so
        // it must already be attached to the window.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null)
        {
            if (show)
                imm.showSoftInput(mGLView, 0);
            else
                imm.hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
        }
    }

    //============================================================================
    /*
    * Methods to get uniq device ID
    * */

    // tries the known DRM schemes one by one until one of them returns a device unique id
    public static String getDRMDeviceId() {
        // Returns the first deviceUniqueId property that one of the listed DRM schemes can read,
        // formatted by Arrays.toString, or an empty string when every scheme fails.
        String serial = "";

        // The scheme identifiers are tried in array order. A scheme the device does not support
        // makes the MediaDrm constructor throw, and the loop moves on to the next one.
        UUID[] drmuuids = new UUID[]{
                new UUID(-1301668207276963122L, -6645017420763422227L),
                new UUID(1186680826959645954L, -5988876978535335093L),
                new UUID(-2129748144642739255L, 8654423357094679310L),
                new UUID(-7348484286925749626L, -6083546864340672619L)
        };

        MediaDrm mediaDrm = null;
        for (UUID u : drmuuids) {
            try {
                mediaDrm = new MediaDrm(u);
                try {
                    byte[] bid = mediaDrm.getPropertyByteArray("deviceUniqueId");
                    // Arrays.toString never returns an empty string; it gives "null" for a null
                    // array and "[]" for an empty one. So the first property read that succeeds
                    // ends the loop.
                    serial = Arrays.toString(bid);
                } finally {
                    // The DRM object is freed in finally even when the property read throws. close
                    // replaced release from Android P on, and below JELLY_BEAN_MR2 neither call is
                    // made.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        mediaDrm.close();
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        mediaDrm.release();
                }
                if (!serial.isEmpty()) {
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "DRM NOT AVAILABLE");
            }
        }
        return serial;

    }

    /**
     * Returns an empty string on Android Q and later, before onCreate has set self, or on devices
     * without telephony. Otherwise it returns the first SIM's value and only logs the second SIM
     * and the readiness details.
     */
    public static String getIMEI() {
        String imeiOrBlank = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && self != null && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(self);

            String imeiSIM1 = telephonyInfo.getImeiSIM1();
            String imeiSIM2 = telephonyInfo.getImeiSIM2();

            boolean isSIM1Ready = telephonyInfo.isSIM1Ready();
            boolean isSIM2Ready = telephonyInfo.isSIM2Ready();

            boolean isDualSIM = telephonyInfo.isDualSIM();

            String imei = " IME1 : " + imeiSIM1 +
                    "\n" +
                    " IME2 : " + imeiSIM2 +
                    "\n" +
                    " IS DUAL SIM : " + isDualSIM +
                    "\n" +
                    " IS SIM1 READY : " + isSIM1Ready +
                    "\n" +
                    " IS SIM2 READY : " + isSIM2Ready +
                    "\n";
            Log.v(TAG, imei);

            imeiOrBlank = imeiSIM1;
        }

        return imeiOrBlank;
    }

    // MediaDrm id on Android O and later, otherwise Android ID
    static public String getDeviceID()
    {
        // On Android O and later the DRM id is preferred. When that is empty, ANDROID_ID is used
        // if an activity exists, and below O without an activity a DRM lookup is tried instead.
        String deviceUniqueIdentifier = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getDRMDeviceId() : "";
        if(deviceUniqueIdentifier.isEmpty())
        {
            if (self != null) {
                deviceUniqueIdentifier = Settings.Secure.getString(self.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {   // no Activity to get Android ID from
                deviceUniqueIdentifier = getDRMDeviceId();
            }
        }
        return deviceUniqueIdentifier;
    }

    static public String getTimeZoneID()
    {
        return TimeZone.getDefault().getID();
    }


    /**
     * Sends the default time zone ID, for example "Europe/Paris", to native code once during
     * onCreate.
     */
    public void setTimeZoneID()
    {
        String timezoneID = getTimeZoneID();

        Log.d(TAG, "Timezone ID is " + timezoneID);
        nativeSetCurrentTimeZoneID(timezoneID);
    }

    //==============================================================================
    public void sendSMS(final String phoneNumber, final String message)
    {
        Log.d(TAG, new Object(){}.getClass().getEnclosingMethod().getName());

        // Sending requires the Full edition, telephony hardware and the SEND_SMS permission, which
        // is only requested for sideloaded installs. Otherwise the call silently does nothing.
        if(xeomaType == XeomaType.Full && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && hasPermission(Manifest.permission.SEND_SMS)) {
            final SmsManager smsManager = SmsManager.getDefault();
            // sendTextMessage throws IllegalArgumentException for empty text, so an empty message
            // is sent as a single space. The text is not split, and the message is sent without
            // sent or delivery notifications.
            if(smsManager != null)
                smsManager.sendTextMessage(phoneNumber, null, (message.isEmpty() ? " " : message), null, null);
        }
    }

    //==================================================================================
    public void processRenderingRequest()
    {
        // Frames are redrawn only when native code asks for it. This check runs on the 20 ms
        // rendering task.
        if(nativeIsRenderingRequested())
            mGLView.requestRender();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // The callback's own camera parameter is checked, and it shadows the field. previewSize
        // comes from the field set in startCameraInner.
        if(camera != null)
        {
            nativeProcessPreviewFrame(data, previewSize.width,  previewSize.height, getRotationForPreviewFramesInDegrees());
            // With setPreviewCallbackWithBuffer, the camera skips frames once all pooled buffers
            // are out, so each buffer must be handed back after it has been processed.
            camera.addCallbackBuffer(data); // return callback buffer for using it further
        }
    }

    /**
     * Combines the display rotation with the sensor orientation that Camera2 reports for
     * usedCameraIndex, and returns 0 when no camera was opened, when the index is not in the
     * Camera2 list, or when the lookup throws.
     */
    private int getRotationForPreviewFramesInDegrees()
    {
        int angleToCorrectImageInCounterClockWiseDirection = 0;

        if(usedCameraIndex >= 0) // camera was opened
        {
            WindowManager windowManager = getWindowManager();
            int degrees = 0;

            int deviceRotation = windowManager.getDefaultDisplay().getRotation();

            switch (deviceRotation)
            {
                case Surface.ROTATION_0:        // 0
                    break;
                case Surface.ROTATION_90:       // 1
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:      // 2
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:      // 3
                    degrees = 270;
                    break;
            }

            // Turns the clockwise display rotation into its counter-clockwise complement. For
            // example, ROTATION_90 gives 90 and then (360 - 90) % 360 = 270, while ROTATION_0
            // stays 0.
            degrees = (360 - degrees) % 360;

            try {
                CameraManager camManager = (CameraManager) getSystemService(CAMERA_SERVICE);
                String[] cameraIdList = camManager.getCameraIdList();

                if(cameraIdList.length > usedCameraIndex)
                {
                    String cameraId = cameraIdList[usedCameraIndex]; // not sure it is good approach, because Camera and Camera2Id can be different

                    CameraCharacteristics characteristics = camManager.getCameraCharacteristics(cameraId);
                    Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                    if(sensorOrientation != null) {
                        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        // Front and back lenses mirror each other, so the two terms are subtracted
                        // for the front lens and added for the back lens. For example, a back
                        // sensor at 90 with degrees 270 gives (90 + 270) % 360 = 0, and a front
                        // sensor at 270 with degrees 90 gives (270 - 90 + 360) % 360 = 180.
                        if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
                            angleToCorrectImageInCounterClockWiseDirection = (sensorOrientation - degrees + 360) % 360;
                        else
                            angleToCorrectImageInCounterClockWiseDirection = (sensorOrientation + degrees) % 360;
                    }
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return angleToCorrectImageInCounterClockWiseDirection;
    }

    /**
     * Camera errors are only logged. The camera is not released or reopened here.
     */
    @Override
    public void onError(int error, Camera camera)
    {
        Log.v(TAG,"Camera ERROR: " + error);
    }

    private void initXeomaType()
    {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Missing meta-data makes bundle null, and a value that is not an exact constant name
            // makes valueOf throw. Both cases end in the catch below, which sets Undefined.
            xeomaType  =  XeomaType.valueOf(bundle.getString(keyXeomaType));
            Log.d(TAG, "Init Xeoma Type: '" + xeomaType.toString() + "'\n");
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Failed Init Xeoma Type: " + ex.getMessage());
            xeomaType = XeomaType.Undefined;
        }
    }

    //================================
    private void fillRequiredPermissions()
    {
        // The list is rebuilt from scratch on each onCreate. Client asks only for storage, the
        // other editions also ask for phone state, camera and audio, and SMS is added only for
        // sideloaded installs.
        requiredPermissions = new ArrayList<>();

        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(xeomaType != XeomaType.Client)
        {
            requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
            requiredPermissions.add(Manifest.permission.CAMERA);
            requiredPermissions.add(Manifest.permission.RECORD_AUDIO);

            if(isSideLoaded())
                requiredPermissions.add(Manifest.permission.SEND_SMS);
        }
    }

    /**
     * The token arrives asynchronously in the listener. A failed fetch is only logged, so native
     * code may never receive a token.
     */
    private void setCloudMessagingNotificationToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            } else {
                                String token = task.getResult();

                                nativeSetCloudMessagingNotificationToken(token, CLOUD_MESSAGING_SYSTEM_GOOGLE_FIREBASE);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createNotificationChannel() {  // prevent changing default notification channel parameters in notifications received from a FCM console.
        // Notification channels exist only from Android O on, so older versions skip this. The
        // channel ID and name come from string resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try {
                String channelId = getString(R.string.default_notification_channel_id);
                String channelName = getString(R.string.default_notification_channel_name);

                NotificationChannel channel = new NotificationChannel(channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH);

                NotificationManager manager = getSystemService(NotificationManager.class);
                // Creating a channel whose ID already exists does not change the importance it
                // already has, so repeated calls on every onCreate cause no harm.
                manager.createNotificationChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
