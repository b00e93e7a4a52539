/*
 * Plugin service that logs each lifecycle call, with the "word" extra on create and start. It
 * answers every bind with a new Binder.
 */
package com.elrotec.testplugin.calc;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.elrotec.framework.foundation.BasePluginService;

/**
 * Logs each lifecycle call under its own tag; its second start stops it.
 */
public class CalcService extends BasePluginService {
    private static final String TAG = "CalcService";

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate " + getExtras().getString("word"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand " + startId + " " + getExtras().getString("word"));
        // startId counts starts from 1, so the second start stops the service. START_STICKY is
        // still returned.
        if (startId == 2) {
            stopSelf();
        }
        return android.app.Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        // Returning true makes a later bind, after all clients have unbound, arrive as onRebind
        // instead of onBind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }
}
