/*
 * Pins the plugin file-name grammar. A name is odin_plugin_, a plugin name, then three x-separated
 * version numbers, optionally followed by xsx, a date field and a time field, and then .apk when
 * fetch's second argument is true. Versions compare as numbers field by field. A snapshot ranks
 * below the release with the same numbers, and snapshots rank among themselves by their time.
 */
package com.elrotec.framework.foundation;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Plugin file names and the version order that arbitration and commits rest on.
 */
public class PluginDetailInfoTest {

    @Test
    public void fetchReadsNameAndVersion() {
        // The plugin name may hold underscores; only the last field is the version, so my_calc
        // stays whole and 1x20x3 becomes 1.20.3.
        PluginDetailInfo file = PluginDetailInfo.fetch("odin_plugin_my_calc_1x20x3.apk", true);
        assertEquals("odin_plugin_my_calc", file.getPluginName());
        assertEquals("odin_plugin_my_calc_1x20x3", file.getRawName());
        assertEquals("{name: odin_plugin_my_calc, version: 1.20.3}", file.toInfo().toString());
        // With false the input is a raw name without .apk, and getFullName puts the suffix back.
        assertEquals("a raw name gets the suffix", "odin_plugin_calc_1x0x0.apk",
                PluginDetailInfo.fetch("odin_plugin_calc_1x0x0", false).getFullName());

        // The s marker, an eight-digit date and a six-digit time follow the version; toInfo joins
        // them all with dots.
        PluginDetailInfo snapshot = PluginDetailInfo.fetch("odin_plugin_calc_1x0x0xsx20261201x123000.apk", true);
        assertTrue(snapshot.isSnapshotVersion());
        assertEquals("{name: odin_plugin_calc, version: 1.0.0.20261201.123000}", snapshot.toInfo().toString());
    }

    @Test
    public void fetchRefusesOtherNames() {
        // Refused in turn: wrong prefix, wrong extension, no .apk though one is required, no
        // version, two or four numbers, a letter or s in place of a number, a seven-digit date, a
        // date not in digits, and a marker other than s.
        String[] invalid = {
            "plugin_calc_1x0x0.apk", "odin_plugin_calc_1x0x0.jar", "odin_plugin_calc_1x0x0", "odin_plugin_calc",
            "odin_plugin_calc_1x0.apk", "odin_plugin_calc_1x0x0x0.apk", "odin_plugin_calc_1xax0.apk",
            "odin_plugin_calc_1xsx0.apk", "odin_plugin_calc_1x0x0xsx2026120x093000.apk",
            "odin_plugin_calc_1x0x0xsxyyyymmddxhhmmss.apk", "odin_plugin_calc_1x0x0xtx20261201x093000.apk",
        };
        for (String name : invalid) {
            assertNull(name, PluginDetailInfo.fetch(name, true));
        }
    }

    @Test
    public void latestVersionComparesNumbersThenSnapshotTime() {
        // 0x9x9 below 0x10x0 shows the fields compare as numbers, not text; every snapshot of
        // 1.0.0 sits below release 1.0.0.
        String[] ascending = {
            "0x9x9", "0x10x0", "1x0x0xsx20261130x235959", "1x0x0xsx20261201x000000", "1x0x0xsx20261201x000001",
            "1x0x0", "1x0x1", "2x0x0",
        };
        // Each neighbouring pair is compared from both sides, so the answer must not depend on
        // which one is asked.
        for (int i = 1; i < ascending.length; i++) {
            PluginDetailInfo older = PluginDetailInfo.fetch("odin_plugin_calc_" + ascending[i - 1], false);
            PluginDetailInfo newer = PluginDetailInfo.fetch("odin_plugin_calc_" + ascending[i], false);
            assertSame(ascending[i], newer, older.judgeLatestVersion(newer));
            assertSame(ascending[i], newer, newer.judgeLatestVersion(older));
        }
        PluginDetailInfo one = PluginDetailInfo.fetch("odin_plugin_calc_1x0x0", false);
        // Equal versions return the receiver, whether or not the other name carried .apk.
        assertSame("on a tie the one asked keeps", one,
                one.judgeLatestVersion(PluginDetailInfo.fetch("odin_plugin_calc_1x0x0.apk", true)));
    }
}
