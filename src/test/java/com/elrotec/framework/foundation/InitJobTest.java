/*
 * Drives Framework.init end to end through the test host and records every listener answer in one
 * list. A null context must fail. A real init must then move a pending apk into the installed
 * directory, keep one already installed, extract the calc plugin's files and load all four
 * plugins. A last call checks that later init calls are answered at once.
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
 * Init installs, extracts and loads the plugins of every source.
 */
@RunWith(RobolectricTestRunner.class)
public class InitJobTest {

    @Test
    public void initLoadsPluginsOfEverySource() throws Exception {
        final List<Boolean> answers = new ArrayList<Boolean>();
        Framework.OnInitListener listener = new Framework.OnInitListener() {
            @Override
            public void onInit(boolean success) {
                // Answers are appended in call order, so across two calls toString reads, for
                // example, [false, true].
                answers.add(success);
            }
        };
        // A null context is refused, and the listener is still called, with false.
        Framework.getInstance().init(null, listener);
        assertEquals("a null context fails", "[false]", answers.toString());

        // The note apk waits in the pending directory; after init it must sit in installed and be
        // gone from pending.
        TestHost.placeNote(TestHost.pendingDir(), "odin_plugin_note_1x0x0.apk");
        // memo is already installed and must load as it is.
        TestHost.placeNote(TestHost.installedDir(), "odin_plugin_memo_2x0x0.apk");
        assertTrue(TestHost.init());
        assertTrue(Framework.getInstance().isInitialized());

        // calc and logger are not placed by this test, so they reach init from its other sources;
        // the list is in name order.
        assertEquals("[odin_plugin_calc 1.0.0, odin_plugin_logger 1.0.0, odin_plugin_memo 2.0.0, "
                + "odin_plugin_note 1.0.0]", TestHost.loadedPlugins().toString());

        // The extraction directory is the raw name, without .apk.
        File calc = new File(TestHost.installedDir(), "odin_plugin_calc_1x0x0");
        assertTrue(new File(TestHost.installedDir(), "odin_plugin_calc_1x0x0.apk").isFile());
        assertTrue(new File(TestHost.installedDir(), "odin_plugin_logger_1x0x0.apk").isFile());
        assertTrue(new File(TestHost.installedDir(), "odin_plugin_note_1x0x0.apk").isFile());
        assertTrue(new File(calc, "meta/odin_calc.xml").isFile());
        assertEquals("only the device ABI's libraries", "[libcalc.so]",
                java.util.Arrays.toString(new File(calc, "lib").list()));
        assertFalse(new File(TestHost.pendingDir(), "odin_plugin_note_1x0x0.apk").exists());

        // Once initialized, init answers true straight away, even with a null context.
        Framework.getInstance().init(null, listener);
        assertEquals("after success a second call is answered at once", "[false, true]", answers.toString());
    }
}
