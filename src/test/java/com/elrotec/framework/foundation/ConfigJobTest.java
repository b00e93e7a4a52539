/*
 * Applies config settings before init and checks what they change. With
 * RestartWhenActivityReinitialized set, a ProxyActivity created from saved state before init
 * relaunches the host's main activity and finishes itself. Fast-loading the logger through a
 * wildcard, checking that built-in plugins exist, and pointing the raw-plugin package at "android"
 * then decide which plugins init loads, and a ghost plugin placed in the installed directory must
 * survive init.
 */
package com.elrotec.framework.foundation;

import android.content.Intent;
import android.os.Bundle;

import com.elrotec.framework.config.ConfigType;
import com.elrotec.framework.config.CustomizedConfig;
import com.elrotec.framework.proxy.ProxyActivity;
import com.elrotec.testhost.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings of config(ConfigType, value).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobTest {

    @Test
    public void configChangesHowPluginsLoad() throws Exception {
        Framework framework = Framework.getInstance();
        framework.config(ConfigType.RestartWhenActivityReinitialized, true);
        Intent toCalc = new Intent().putExtra("extra.class", "com.elrotec.testplugin.calc.CalcActivity");
        // Passing a non-null Bundle makes the creation count as a re-initialization. extra.class
        // names the plugin activity that the proxy would show.
        ProxyActivity recreated = Robolectric.buildActivity(ProxyActivity.class, toCalc).create(new Bundle()).get();
        Intent relaunch = shadowOf(recreated).getNextStartedActivity();
        assertEquals("recreated before init, the app starts over", MainActivity.class.getName(),
                relaunch.getComponent().getClassName());
        assertTrue(recreated.isFinishing());

        // A plain String is not a PluginInfo, so this call is refused like the String flag on the
        // next line, although only the flag is asserted.
        framework.config(ConfigType.FastLoadPlugin, "odin_plugin_logger");
        framework.config(ConfigType.CheckBuildInPluginExistence, "true");
        assertEquals("wrong types are refused", null,
                CustomizedConfig.getInstance().getConfig(ConfigType.CheckBuildInPluginExistence));
        framework.config(ConfigType.FastLoadPlugin, PluginInfo.createWildcard("odin_plugin_logger"));
        framework.config(ConfigType.CheckBuildInPluginExistence, true);
        // The android package's R$raw class names no plugin, so no raw plugin is added.
        framework.config(ConfigType.PackageNameForRawPlugin, "android");
        // "0x1x0" is 0.1.0, the version shown for the ghost in the expected list.
        TestHost.placeNote(TestHost.installedDir(), "odin_plugin_ghost_0x1x0.apk");

        assertTrue(TestHost.init());

        assertEquals("android's R$raw names no plugin; the assets index entry without a file is dropped, "
                + "so the installed ghost stays", "[odin_plugin_ghost 0.1.0, odin_plugin_logger 1.0.0]",
                TestHost.loadedPlugins().toString());
        // A fast-loaded plugin is neither extracted into a "name_version" directory nor has its
        // meta file parsed, so the ILogger service it would declare stays unavailable.
        assertFalse("fast load extracts nothing", new File(TestHost.installedDir(), "odin_plugin_logger_1x0x0").exists());
        assertFalse("and parses no meta file", framework.isServiceAvailable(".standard.ILogger"));
    }
}
