/*
 * Commits four copies of the calc plugin from a downloads cache directory. Their names carry a
 * newer version, an older version, a version with too few parts, and a snapshot suffix whose date
 * and time are still placeholder letters. Only the newer copy may reach the pending directory,
 * every copy must leave the downloads directory, and a fresh PluginCenter load then installs the
 * pending file in place of the installed 1.0.0.
 */
package com.elrotec.framework.foundation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A downloaded plugin is committed to the pending dir, or refused and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class CommitJobTest {

    @Test
    public void commitMovesValidNewerPluginToPending() throws Exception {
        assertTrue(TestHost.init());
        File downloads = new File(TestHost.app().getCacheDir(), "downloads");
        // The version is written into the name with "x" for each dot, so "2x0x0" is 2.0.0, newer
        // than the installed 1x0x0, while "0x5x0" is older.
        File newer = TestHost.placeCalc(downloads, "odin_plugin_calc_2x0x0.apk");
        File older = TestHost.placeCalc(downloads, "odin_plugin_calc_0x5x0.apk");
        // "2x0" has only two parts, so the format check refuses it.
        File invalid = TestHost.placeCalc(downloads, "odin_plugin_calc_2x0.apk");
        File badSnapshot = TestHost.placeCalc(downloads, "odin_plugin_calc_1x0x0xsxyyyymmddxhhmmss.apk");
        assertTrue(Framework.getInstance().checkPluginFormatValidation(newer));
        assertFalse(Framework.getInstance().checkPluginFormatValidation(invalid));
        assertFalse(Framework.getInstance().checkPluginFormatValidation(badSnapshot));

        final List<Boolean> results = new ArrayList<Boolean>();
        Framework.OnCommitPluginListener listener = new Framework.OnCommitPluginListener() {
            @Override
            public void onCommitResult(boolean success) {
                results.add(success);
            }
        };
        // The results are read straight after this loop, so each commit must answer the listener
        // before it returns, and in order.
        for (File file : new File[] {newer, older, invalid, badSnapshot}) {
            Framework.getInstance().commitPendingPlugin(file, listener);
        }

        assertEquals("[true, false, false, false]", results.toString());
        assertTrue(new File(TestHost.pendingDir(), "odin_plugin_calc_2x0x0.apk").isFile());
        // Refused files are deleted as well, so the downloads directory is left empty.
        assertEquals(0, downloads.list().length);

        final boolean[] started = new boolean[1];
        // A new PluginCenter stands for the next start of the app. Its callback runs on the main
        // looper, which is run until the flag is set.
        new PluginCenter(TestHost.app()).load(() -> started[0] = true);
        TestHost.runMainLooperUntil(() -> started[0]);
        assertTrue("the next start installs it", new File(TestHost.installedDir(), "odin_plugin_calc_2x0x0.apk").isFile());
        assertFalse("in place of the old one", new File(TestHost.installedDir(), "odin_plugin_calc_1x0x0.apk").exists());
    }
}
