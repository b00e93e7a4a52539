package com.elrotec.testhost;

import android.app.Activity;

/**
 * The test host's own launcher screen.
 */
public class MainActivity extends Activity {
}
