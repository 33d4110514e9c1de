/*
 * Base for the Robolectric tests. Each test starts with an empty engine call log, launches
 * XeomaMain through the package's launch intent, and ends with the After method taking any running
 * activity through pause, stop and destroy. Helpers grant permissions, set the XeomaType meta-data
 * before a launch, find started activities and the GL view, and open private fields.
 */
package com.zenlalin.xeoma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Launches XeomaMain as the launcher does and closes it after each test; the engine's part is
 * played through the stand-in's call log (EngineCalls).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness
{
    static final String PACKAGE = "com.zenlalin.xeoma";

    Application application;
    PackageManager packageManager;
    ActivityController<XeomaMain> controller;

    @Before
    public void clearEngineCalls() throws Exception
    {
        application = RuntimeEnvironment.getApplication();
        packageManager = application.getPackageManager();
        // Clearing here means each test sees only the calls made after it starts, because the log
        // file is shared by all tests.
        EngineCalls.clear();
    }

    @After
    public void closeApp()
    {
        // controller is null before the first launch and after a test has closed the app itself.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }

    Intent launchIntent()
    {
        return packageManager.getLaunchIntentForPackage(PACKAGE);
    }

    XeomaMain launch()
    {
        return launch(launchIntent());
    }

    XeomaMain launch(Intent intent)
    {
        // Any earlier activity is closed first, so a test can launch several times and only the
        // newest activity stays open.
        closeApp();
        controller = Robolectric.buildActivity(XeomaMain.class, intent).setup();
        return controller.get();
    }

    void setXeomaType(String type)
    {
        // Edits the package's meta-data bundle in place; tests call it before launch so that the
        // new activity sees the type.
        shadowOf(packageManager).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData.putString("XeomaType", type);
    }

    void grant(String... permissions)
    {
        shadowOf(application).grantPermissions(permissions);
    }

    /** The next activity that the app started with this action, passing over the others. */
    static Intent nextStarted(XeomaMain activity, String action)
    {
        Intent intent;
        do
            intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && !action.equals(intent.getAction()));
        return intent;
    }

    /** A private field of the app or a library, for state that no shadow shows. */
    static Field field(Class<?> type, String name) throws NoSuchFieldException
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    CustomGLSurfaceView glView(XeomaMain activity)
    {
        // The GL view is the first child of the content frame; CameraTest finds the camera preview
        // as the second child.
        return (CustomGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
