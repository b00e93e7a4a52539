/*
 * Starts the calc plugin service through the framework, then drives the ProxyService1 stub it was
 * mapped to. The stub goes through create, start, bind, unbind, rebind, a second start and
 * destroy. CalcService logs each forwarded call with its start id and word, so the final log
 * proves every stub callback reached the plugin in order.
 */
package com.elrotec.framework.foundation;

import android.app.Application;
import android.content.Intent;

import com.elrotec.framework.proxy.ProxyService1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A plugin service runs inside a pooled ProxyService, which forwards its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyServiceJobTest {
    private static final String CALC_SERVICE = "com.elrotec.testplugin.calc.CalcService";

    @Test
    public void pluginServiceRunsInProxy() throws Exception {
        assertTrue(TestHost.init());
        Application app = TestHost.app();
        Intent intent = new Intent().setClassName(app, CALC_SERVICE).putExtra("word", "one");
        // The first plugin service started takes the first stub, ProxyService1.
        Framework.getInstance().startService(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService1.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1, which the plugin logs as
        // onStartCommand 1 one.
        ServiceController<ProxyService1> controller =
                Robolectric.buildService(ProxyService1.class, started).create().startCommand(0, 1);
        ProxyService1 proxy = controller.get();
        // The plugin's binder comes back through the proxy, as does the true from its onUnbind.
        assertNotNull(proxy.onBind(started));
        assertTrue(proxy.onUnbind(started));
        proxy.onRebind(started);

        // Starting the same running service again must reuse its stub instead of taking another.
        Framework.getInstance().startService(app, intent);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals("the running service keeps its stub", ProxyService1.class.getName(),
                again.getComponent().getClassName());
        // Start id 2 reaches the plugin, which then stops itself through BasePluginService.
        controller.withIntent(again).startCommand(0, 2);
        assertTrue("BasePluginService.stopSelf stops the proxy", shadowOf(proxy).isStoppedBySelf());
        controller.destroy();

        // The word from the first intent, one, appears in both starts.
        assertEquals("[onCreate one, onStartCommand 1 one, onBind, onUnbind, onRebind, onStartCommand 2 one, onDestroy]",
                TestHost.logged("CalcService").toString());
    }
}
