/*
 * Plugin screen that logs every lifecycle call and shows the "word" extra in a host layout. Back
 * returns a result with square 49 and closes the screen. Any other key starts a new instance with
 * the word "again".
 */
package com.elrotec.testplugin.calc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elrotec.framework.foundation.BasePluginActivity;

/**
 * Logs each lifecycle call under its own tag; shows the host's layout plugin_screen.
 */
public class CalcActivity extends BasePluginActivity {
    private static final String TAG = "CalcActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + getExtras().getString("word"));
        // Layout and view ids are found by name at run time. A missing name gives id 0,
        // findViewById then returns null, and setText throws.
        setContentView(getResources().getIdentifier("plugin_screen", "layout", getPackageName()));
        TextView label = (TextView) findViewById(getResources().getIdentifier("plugin_label", "id", getPackageName()));
        label.setText("calc " + getExtras().getString("word"));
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

    /**
     * Back answers the caller and closes the screen; any other key opens this screen once more.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // setResult comes before finish so the result is in place when the screen closes.
            setResult(Activity.RESULT_OK, new Intent().putExtra("square", 49));
            finish();
        } else {
            startActivity(new Intent().setClassName(this, CalcActivity.class.getName()).putExtra("word", "again"));
        }
        // Returning true marks every key as handled, so Back never reaches the default handling.
        return true;
    }
}
