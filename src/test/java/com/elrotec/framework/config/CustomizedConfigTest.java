/*
 * Checks the type gate on the shared CustomizedConfig singleton. First, a value of the wrong type
 * is set for every config, and each config must still read null. Then values of the right types
 * are set: list configs gather one entry per call, while the string config keeps only the last
 * value.
 */
package com.elrotec.framework.config;

import com.elrotec.framework.foundation.PluginInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Each config type takes values of its own type; list types append, others replace.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizedConfigTest {

    @Test
    public void typesAreCheckedAndListsAppend() {
        CustomizedConfig config = CustomizedConfig.getInstance();
        // Each of these values is of a type its config refuses. By the second half, FastLoadPlugin
        // takes a PluginInfo, InterceptClass takes one String per call, and
        // PackageNameForRawPlugin takes a String. The two flags refuse a String and an int, and
        // null is refused as well.
        config.setConfig(ConfigType.FastLoadPlugin, "odin_plugin_calc");
        config.setConfig(ConfigType.InterceptClass, Arrays.asList("a.B"));
        config.setConfig(ConfigType.CheckBuildInPluginExistence, "true");
        config.setConfig(ConfigType.RestartWhenActivityReinitialized, 1);
        config.setConfig(ConfigType.PackageNameForRawPlugin, Boolean.TRUE);
        config.setConfig(ConfigType.PackageNameForRawPlugin, null);
        // Loops over every ConfigType, so a newly added type must also still read null at this
        // point.
        for (ConfigType type : ConfigType.values()) {
            assertNull("wrong types are refused: " + type, config.getConfig(type));
        }

        config.setConfig(ConfigType.InterceptClass, "a.B");
        config.setConfig(ConfigType.InterceptClass, "c.D");
        // A single wildcard becomes a list of one element.
        config.setConfig(ConfigType.FastLoadPlugin, PluginInfo.createWildcard());
        config.setConfig(ConfigType.PackageNameForRawPlugin, "com.first");
        config.setConfig(ConfigType.PackageNameForRawPlugin, "com.second");

        // Entries are appended in call order: "a.B", then "c.D".
        assertEquals("[a.B, c.D]", config.getConfig(ConfigType.InterceptClass).toString());
        assertEquals(1, ((List<?>) config.getConfig(ConfigType.FastLoadPlugin)).size());
        // The second String replaces the first.
        assertEquals("com.second", config.getConfig(ConfigType.PackageNameForRawPlugin));
    }
}
