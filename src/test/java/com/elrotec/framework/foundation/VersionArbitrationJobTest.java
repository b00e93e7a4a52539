/*
 * Seeds the installed dir with calc 0.9.0 and its lib dir, and the pending dir with two 1.1.0
 * snapshots. After init it checks two things. Only the later snapshot is loaded. The installed dir
 * keeps just that snapshot and the logger the host ships in assets.
 */
package com.elrotec.framework.foundation;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Of the versions of one plugin the newest wins, and an older installed copy goes.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionArbitrationJobTest {

    @Test
    public void newestVersionReplacesOlderInstalledCopy() throws Exception {
        File installed = TestHost.installedDir();
        TestHost.placeCalc(installed, "odin_plugin_calc_0x9x0.apk");
        new File(installed, "odin_plugin_calc_0x9x0/lib").mkdirs();
        TestHost.placeCalc(TestHost.pendingDir(), "odin_plugin_calc_1x1x0xsx20261201x120000.apk");
        // This file has the larger time part but the earlier date part, so comparing times alone
        // would wrongly pick it.
        TestHost.placeCalc(TestHost.pendingDir(), "odin_plugin_calc_1x1x0xsx20261130x235959.apk");

        assertTrue(TestHost.init());

        PluginInfo calc = PluginInfo.createSnapshot("odin_plugin_calc", "1.1.0", "20261201.120000");
        boolean loaded = false;
        for (PluginInfo info : Framework.getInstance().getLoadedPluginInfo()) {
            loaded |= calc.strictEquals(info);
        }
        assertTrue("the latest snapshot of 1.1.0 beats release 1.0.0 from raw", loaded);
        String[] files = installed.list();
        // File.list gives no set order, so the names are sorted. The expected list shows the 0.9.0
        // apk, its dir and the older snapshot all removed.
        Arrays.sort(files);
        assertEquals("[odin_plugin_calc_1x1x0xsx20261201x120000, odin_plugin_calc_1x1x0xsx20261201x120000.apk, "
                + "odin_plugin_logger_1x0x0, odin_plugin_logger_1x0x0.apk]", Arrays.toString(files));
    }
}
