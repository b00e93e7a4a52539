/*
 * Runs tasks on the current thread, a fresh background thread or through a Handler, chosen by
 * ThreadType in runOnThread. The Handler is bound to whatever thread calls prepareForRun, so
 * runOnUiThread targets the main thread only if prepareForRun ran there.
 */
package com.elrotec.framework.utils;

import android.os.Handler;
import android.os.Looper;

import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.versionsafe.AvailableAfterVersion;

public class ThreadUtil {
    private static final String TAG = "ThreadUtil";

    private static Handler handler = null;

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void prepareForRun() {
        handler = new Handler();
    }

    public static void runOnUiThread(Runnable r) {
        // Before prepareForRun the task is dropped with a warning, not run.
        if (handler == null) {
            Logger.w(TAG, "Need prepare for run before using");
            return;
        }

        handler.post(r);
    }

    @AvailableAfterVersion("0.9.3")
    public static void runOnNewBackgroundThread(final Runnable r) {
        // Each call starts its own new thread; nothing is pooled.
        new Thread() {
            @Override
            public void run() {
                r.run();
            }
        }.start();
    }

    @AvailableAfterVersion("0.9.4")
    public enum ThreadType {
        CurrentThread, UiThread, BackgroundThread
    }

    @AvailableAfterVersion("0.9.4")
    public static void runOnThread(final Runnable r, ThreadType type) {
        if (type == ThreadType.CurrentThread) {
            r.run();
        } else if (type == ThreadType.BackgroundThread) {
            runOnNewBackgroundThread(r);
        } else if (type == ThreadType.UiThread) {
            runOnUiThread(r);
        } else {
            Logger.w(TAG, "Thread type not support: " + type);
        }
    }

    private ThreadUtil() {
    }
}
