/*
 * Checks the framework's read side for loaded plugins. Before TestHost.init both queries return
 * null. After it, the loaded set is listed as PluginInfo values, and a plugin's installed apk can
 * be read back as a stream. The stream is compared byte for byte with the raw resource the test
 * host ships, so installing must copy the apk unchanged.
 */
package com.elrotec.framework.foundation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The loaded plugins' names and versions, and the installed apk's bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadedPluginJobTest {

    @Test
    public void loadedPluginInfoAndStream() throws Exception {
        PluginInfo calc = PluginInfo.create("odin_plugin_calc", "1.0.0");
        assertNull(Framework.getInstance().getLoadedPluginInfo());
        assertNull(Framework.getInstance().getLoadedPluginStream(calc));

        assertTrue(TestHost.init());

        List<String> loaded = new ArrayList<String>();
        for (PluginInfo info : Framework.getInstance().getLoadedPluginInfo()) {
            loaded.add(info.toString());
        }
        // The order of getLoadedPluginInfo is not relied on, so the strings are sorted before
        // comparing.
        loaded.sort(null);
        assertEquals("[{name: odin_plugin_calc, version: 1.0.0}, {name: odin_plugin_logger, version: 1.0.0}]",
                loaded.toString());
        byte[] shipped;
        // The host's own raw copy of calc is the reference bytes.
        try (InputStream raw = TestHost.app().getResources().openRawResource(
                com.elrotec.testhost.R.raw.odin_plugin_calc_1x0x0)) {
            shipped = raw.readAllBytes();
        }
        try (InputStream stream = Framework.getInstance().getLoadedPluginStream(calc)) {
            assertArrayEquals(shipped, stream.readAllBytes());
        }
        // An unknown plugin name yields null rather than an exception.
        assertNull(Framework.getInstance().getLoadedPluginStream(PluginInfo.create("odin_plugin_none", "1.0.0")));
    }
}
