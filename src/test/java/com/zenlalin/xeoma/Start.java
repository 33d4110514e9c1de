/*
 * Asserts nothing; its output goes only to standard output. The engine's threads run in real time,
 * so the test sleeps, and the main looper's clock is advanced by hand to keep the two in step.
 */
package com.zenlalin.xeoma;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a launcher does, in Robolectric: mvn test -Dtest=Start. It runs a few
 * seconds with the engine pumps going, then shows the first call of each kind in the engine's
 * call log and how often it came.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void launch() throws Exception
    {
        EngineCalls.clear();
        // Builds the intent from the package manager, the same way a launcher resolves the app.
        Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenlalin.xeoma");
        ActivityController<XeomaMain> controller = Robolectric.buildActivity(XeomaMain.class, launchIntent).create().start().resume();
        for (int second = 0; second < 3; ++second) {
            Thread.sleep(1000);
            // Each real second of sleep lets the background threads run, then the main looper's
            // clock moves one second so its posted work runs too.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        controller.pause().stop().destroy();
        // Gives the background threads time to log their last calls after teardown, before the log
        // is read.
        Thread.sleep(500);

        Map<String, String> firstCalls = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String line : EngineCalls.lines()) {
            // The call name is the text before the first space, so "nativeSendSoundInfoParameters
            // 44100 1 2" counts under nativeSendSoundInfoParameters.
            String name = line.split(" ", 2)[0];
            // Both maps are LinkedHashMaps, so names print in the order they were first seen.
            firstCalls.putIfAbsent(name, line);
            counts.merge(name, 1, Integer::sum);
        }
        System.out.println("Engine call log: " + EngineCalls.LOG);
        for (Map.Entry<String, String> call : firstCalls.entrySet())
            System.out.println(String.format("%5d x  %s", counts.get(call.getKey()), call.getValue()));
    }
}
