/*
 * Runs the example app as a plain Java program under Robolectric. main runs the single test with
 * JUnit, prints any failure traces and exits with 0 on success or 1 otherwise. The test waits for
 * the app's init callback, then replays the activity and service intents that the app recorded as
 * started into ProxyActivity and ProxyService1, driving each through its whole lifecycle. At the
 * end it prints only the log lines whose tags belong to the app or the greeting plugin.
 */
package com.elrotec.example;

import android.content.Intent;
import android.os.Looper;

import com.elrotec.framework.proxy.ProxyActivity;
import com.elrotec.framework.proxy.ProxyService1;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app the way Android would, in Robolectric: the app is made from its manifest
 * and created, the main looper runs until init has answered, and the proxy activity and service
 * that the app asked for are started from the recorded intents. Prints what the app and its
 * plugin logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Any log line whose tag is not in this list is left out of the printout.
     */
    private static final List<String> SHOWN_TAGS = Arrays.asList(ExampleApplication.TAG, "GreetingActivity",
            "GreetingService");

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        // idle runs the tasks queued on the main looper, and sleep gives work on other threads
        // time to post the init answer. The loop ends only once the callback has set the flag.
        while (!app.initAnswered) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        // The app's shadow returns the next intent that was recorded as started, or null when
        // nothing was started, for example when init failed.
        Intent activity = shadowOf(app).getNextStartedActivity();
        if (activity != null) {
            // setup takes the activity through create, start and resume; pause, stop and destroy
            // then finish the lifecycle, so every GreetingActivity log line is printed.
            Robolectric.buildActivity(ProxyActivity.class, activity).setup().pause().stop().destroy();
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            // flags 0 and startId 1, so GreetingService logs "onStartCommand 1".
            Robolectric.buildService(ProxyService1.class, service).create().startCommand(0, 1).destroy();
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (SHOWN_TAGS.contains(item.tag)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
