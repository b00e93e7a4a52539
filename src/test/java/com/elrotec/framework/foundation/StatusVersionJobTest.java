/*
 * Checks the version string the framework reports and how VersionSafeTool compares a requested
 * version against it. It then starts the test host with its shipped plugins and checks what
 * status() logs.
 */
package com.elrotec.framework.foundation;

import com.elrotec.framework.versionsafe.VersionSafeTool;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Status diagnostics, the framework version and version checks.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusVersionJobTest {

    @Test
    public void statusAndVersion() throws Exception {
        assertEquals("0.9.10", Framework.getInstance().getVersion());
        assertTrue(VersionSafeTool.checkAvailability("0.9.10"));
        // 0.9.9 is accepted beside the running 0.9.10 because the third parts compare as 9 < 10.
        // As text, "9" would sort after "10".
        assertTrue("numeric, not text order", VersionSafeTool.checkAvailability("0.9.9"));
        // Both 0.10.0 and 1.0 are newer than the running 0.9.10, so neither is available.
        assertFalse(VersionSafeTool.checkAvailability("0.10.0"));
        assertFalse(VersionSafeTool.checkAvailability("1.0"));

        assertTrue(TestHost.init());
        // Clearing here drops the lines init logged, so only the output of status() is checked.
        // Each entry is rebuilt as "tag: message" to match the expected strings.
        ShadowLog.clear();
        Framework.getInstance().status();
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            lines.add(item.tag + ": " + item.msg);
        }
        String status = lines.toString();
        assertTrue(status, status.contains("Framework: Version: 0.9.10, init state: 0"));
        assertTrue(status, status.contains("Framework: Classloader chain: "));
        assertTrue(status, status.contains("PluginCenter: Activated: {name: odin_plugin_calc, version: 1.0.0}"));
        assertTrue(status, status.contains("ServiceCenter: calc -> {name: calc, api: com.elrotec.plugable.api.ICalc, "
                + "impl: com.elrotec.testplugin.calc.Calc, version: 2, pluginName: odin_plugin_calc}"));
    }
}
