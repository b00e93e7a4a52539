/*
 * ILogger that sends every level, with or without a throwable, into one android.util.Log.i call
 * under "PluginLogger". Each line is prefixed with the level letter and the caller's tag. It
 * starts closed and drops everything until enable(true). All other settings are accepted and
 * ignored.
 */
package com.elrotec.testplugin.logger;

import android.util.Log;

import com.elrotec.plugable.api.standard.ILogger;

/**
 * A logging service that writes each line it is given under the tag "PluginLogger".
 */
public class PluginLogger implements ILogger {
    private static final String TAG = "PluginLogger";
    private boolean open;

    private void write(String level, String tag, String msg) {
        if (open) {
            // Every level goes out at INFO priority and survives only as the letter. For example,
            // w("T", "x") logs "W/T: x".
            Log.i(TAG, level + "/" + tag + ": " + msg);
        }
    }

    @Override
    public void enable(boolean open) {
        this.open = open;
    }

    @Override
    public void setWriteConsole(boolean isWriteConsole) {
    }

    @Override
    public void setBaseDir(String baseDir) {
    }

    @Override
    public void setFileMaxSize(long size) {
    }

    @Override
    public void setFileAmount(int amount) {
    }

    @Override
    public void setFileRemainPeriod(int days) {
    }

    @Override
    public void setLogLevel(int level) {
    }

    @Override
    public void v(String tag, String msg) {
        write("V", tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        write("D", tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        write("I", tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        write("W", tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        write("E", tag, msg);
    }

    @Override
    public void v(String tag, String msg, Throwable throwable) {
        // The throwable is appended as its toString, for example "msg
        // java.lang.IllegalStateException: boom". No stack trace is written.
        write("V", tag, msg + " " + throwable);
    }

    @Override
    public void d(String tag, String msg, Throwable throwable) {
        write("D", tag, msg + " " + throwable);
    }

    @Override
    public void i(String tag, String msg, Throwable throwable) {
        write("I", tag, msg + " " + throwable);
    }

    @Override
    public void w(String tag, String msg, Throwable throwable) {
        write("W", tag, msg + " " + throwable);
    }

    @Override
    public void e(String tag, String msg, Throwable throwable) {
        write("E", tag, msg + " " + throwable);
    }
}
