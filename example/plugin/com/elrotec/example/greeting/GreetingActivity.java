/*
 * A plugin activity that logs each lifecycle step under its own tag. On create it loads the host's
 * "greeting" layout and its "greeting_text" view, both looked up by name, and fills the text with
 * "Hello, " followed by the "name" extra. None of the overrides calls its superclass method.
 */
package com.elrotec.example.greeting;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.elrotec.framework.foundation.BasePluginActivity;

/**
 * Shows a greeting in the host's layout "greeting".
 */
public class GreetingActivity extends BasePluginActivity {
    private static final String TAG = "GreetingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and the view id are resolved by name at runtime from the resources in effect
        // for this package, because the plugin's own compiled resources do not hold them.
        setContentView(getResources().getIdentifier("greeting", "layout", getPackageName()));
        TextView text = (TextView) findViewById(getResources().getIdentifier("greeting_text", "id", getPackageName()));
        // The extras come from BasePluginActivity, so this line relies on the starter putting a
        // "name" extra, as ExampleApplication does.
        text.setText("Hello, " + getExtras().getString("name"));
        Log.i(TAG, "onCreate, showing \"" + text.getText() + "\"");
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
    }
}
