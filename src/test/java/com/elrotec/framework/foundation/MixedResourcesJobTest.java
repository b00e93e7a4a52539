/*
 * Builds four contexts after init: the converted application context, a ProxyActivity hosting the
 * calc activity, a ProxyService2 and a host MainActivity created after init. Each must read both a
 * host string and an asset of the calc plugin. A context that sees only one side fails the loop.
 */
package com.elrotec.framework.foundation;

import android.content.Context;
import android.content.Intent;

import com.elrotec.framework.hack.ContextImplHook;
import com.elrotec.framework.proxy.ProxyActivity;
import com.elrotec.framework.proxy.ProxyService2;
import com.elrotec.testhost.MainActivity;
import com.elrotec.testhost.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * One Resources over host and plugins, read through every context the framework gives.
 */
@RunWith(RobolectricTestRunner.class)
public class MixedResourcesJobTest {

    @Test
    public void hostAndPluginResourcesReadTogether() throws Exception {
        // Before init there is nothing to convert to, so the result is null.
        assertNull(Framework.getInstance().convertForPlugin(TestHost.app()));
        assertTrue(TestHost.init());

        Context converted = Framework.getInstance().convertForPlugin(TestHost.app());
        Intent toCalc = new Intent().setClassName(TestHost.app(), "com.elrotec.testplugin.calc.CalcActivity")
                .putExtra("word", "x");
        // generateProxyIntent wraps the calc intent for ProxyActivity; setup runs the activity
        // through create, start and resume.
        Context proxyActivity = Robolectric.buildActivity(ProxyActivity.class,
                ProxyActivityBase.generateProxyIntent(TestHost.app(), toCalc)).setup().get();
        // Built without an intent; only its resources are read here.
        Context proxyService = Robolectric.buildService(ProxyService2.class).create().get();
        // Created after init, so its base context comes from the hooked instrumentation.
        MainActivity createdAfterInit = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("the instrumentation hook wraps its context",
                createdAfterInit.getBaseContext() instanceof ContextImplHook);

        // The same two reads run on every context, so a context missing either host or plugin
        // resources fails here.
        for (Context context : new Context[] {converted, proxyActivity, proxyService, createdAfterInit}) {
            assertEquals("Test host", context.getString(R.string.app_name));
            assertEquals("calc plugin asset\n", pluginAsset(context));
        }
    }

    /**
     * Reads calc_note.txt whole and decodes it as UTF-8; the stream is closed by
     * try-with-resources.
     */
    private static String pluginAsset(Context context) throws IOException {
        try (InputStream in = context.getAssets().open("calc_note.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
