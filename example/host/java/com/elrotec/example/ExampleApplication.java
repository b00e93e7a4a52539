/*
 * Starts the plugin framework when Android creates the application. Once init reports success, it
 * logs every loaded plugin, calls the greeting service found by its API name, and hands intents
 * for the plugin's activity and service to the framework. The initAnswered flag is the only state
 * shared with the outside, and ExampleHost polls it to learn when init has finished.
 */
package com.elrotec.example;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.elrotec.framework.foundation.Framework;
import com.elrotec.framework.foundation.PluginInfo;
import com.elrotec.plugable.api.IGreeting;

/**
 * A host app: starts the framework, then uses the greeting plugin's service, activity and service.
 */
public class ExampleApplication extends Application {
    static final String TAG = "Example";

    /**
     * Whether init has answered yet.
     */
    boolean initAnswered;

    @Override
    public void onCreate() {
        super.onCreate();
        Framework.getInstance().init(this, new Framework.OnInitListener() {
            @Override
            public void onInit(boolean success) {
                // Set before the success check, so the flag turns true even when init fails and a
                // runner waiting on it still stops.
                initAnswered = true;
                Log.i(TAG, "init " + (success ? "succeeded" : "failed"));
                if (success) {
                    usePlugins();
                }
            }
        });
    }

    private void usePlugins() {
        Framework framework = Framework.getInstance();
        for (PluginInfo plugin : framework.getLoadedPluginInfo()) {
            Log.i(TAG, "loaded plugin " + plugin);
        }
        // The service is found by API name and returned as a plain Object, so it is cast to the
        // shared IGreeting interface that both host and plugin compile against.
        IGreeting greeting = (IGreeting) framework.findService("IGreeting");
        Log.i(TAG, "greeting service answers: " + greeting.greet("host app"));

        // The intent names the plugin's class and goes through the framework rather than
        // Context.startActivity, and the "name" extra is what GreetingActivity shows.
        framework.startActivity(this, new Intent()
                .setClassName(this, "com.elrotec.example.greeting.GreetingActivity")
                .putExtra("name", "host app"));
        framework.startService(this, new Intent()
                .setClassName(this, "com.elrotec.example.greeting.GreetingService"));
    }
}
