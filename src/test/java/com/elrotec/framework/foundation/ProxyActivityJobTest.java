/*
 * Follows a calc plugin activity from Framework.startActivity into ProxyActivity. The framework
 * rewrites the intent to target ProxyActivity and carries the real class name in an extra. The
 * proxy then runs the plugin activity and forwards its lifecycle and key events. CalcActivity logs
 * each call, so the log shows the order of forwarded callbacks. The test also checks that
 * startActivityForResult keeps its request code and that non-plugin intents pass through
 * untouched.
 */
package com.elrotec.framework.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elrotec.framework.proxy.ProxyActivity;
import com.elrotec.testhost.MainActivity;
import com.elrotec.testhost.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A plugin activity runs inside ProxyActivity, which forwards its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyActivityJobTest {
    private static final String CALC_ACTIVITY = "com.elrotec.testplugin.calc.CalcActivity";

    @Test
    public void pluginActivityRunsInProxy() throws Exception {
        assertTrue(TestHost.init());
        Application app = TestHost.app();
        // Started from the application context rather than an activity, which is why NEW_TASK must
        // be set below.
        Framework.getInstance().startActivity(app, new Intent().setClassName(app, CALC_ACTIVITY).putExtra("word", "seven"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), started.getComponent().getClassName());
        // extra.class carries the plugin class name that the proxy runs.
        assertEquals(CALC_ACTIVITY, started.getStringExtra("extra.class"));
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityController<ProxyActivity> controller = Robolectric.buildActivity(ProxyActivity.class, started).setup();
        ProxyActivity proxy = controller.get();
        // The label shows the plugin's onCreate ran with the word extra: calc seven.
        assertEquals("calc seven", ((TextView) proxy.findViewById(R.id.plugin_label)).getText().toString());

        // On Enter the calc activity starts itself again; that intent is routed to ProxyActivity
        // too, with the plugin's extras moved into extra.bundle.
        proxy.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent again = shadowOf(proxy).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("again", again.getBundleExtra("extra.bundle").getString("word"));

        // Back is consumed; the plugin sets a result and finishes, and 49 is seven squared.
        assertTrue(proxy.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Activity.RESULT_OK, shadowOf(proxy).getResultCode());
        assertEquals(49, shadowOf(proxy).getResultIntent().getIntExtra("square", 0));
        assertTrue(proxy.isFinishing());
        // Pause, stop and destroy are driven here so that they reach the plugin as well.
        controller.pause().stop().destroy();

        // Key codes 66 and 4 are Android's ENTER and BACK, logged in the order pressed.
        assertEquals("[onCreate seven, onStart, onResume, onKeyDown 66, onKeyDown 4, onPause, onStop, onDestroy]",
                TestHost.logged("CalcActivity").toString());

        // Started from an activity, the request code 5 must survive the rewrite to ProxyActivity.
        Framework.getInstance().startActivityForResult(proxy, new Intent().setClassName(app, CALC_ACTIVITY), 5);
        ShadowActivity.IntentForResult forResult = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(5, forResult.requestCode);
        assertEquals(ProxyActivity.class.getName(), forResult.intent.getComponent().getClassName());

        Intent hostOwn = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Framework.getInstance().startActivity(app, hostOwn);
        // assertSame: the very Intent object is started, not a rewritten copy.
        assertSame("a non-plugin intent starts unchanged", hostOwn, shadowOf(app).getNextStartedActivity());
    }
}
