/*
 * A plugin service that logs each start together with its start id, and logs when it is destroyed.
 * The return mode is left to BasePluginService.
 */
package com.elrotec.example.greeting;

import android.content.Intent;
import android.util.Log;

import com.elrotec.framework.foundation.BasePluginService;

public class GreetingService extends BasePluginService {
    private static final String TAG = "GreetingService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand " + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }
}
