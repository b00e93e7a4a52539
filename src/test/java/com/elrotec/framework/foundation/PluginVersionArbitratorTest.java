/*
 * Feeds PluginVersionArbitrator four sets of plugin files (raw, assets, pending and installed) and
 * reads back the install operations it decides. Across the three sources the newest version of
 * each plugin wins. On ties pending beats raw, which beats assets. An installed copy is replaced
 * only by a strictly newer version. In the descriptions source 0 is raw, 1 assets and 2 pending,
 * as the expected strings show.
 */
package com.elrotec.framework.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Which source each plugin is installed from, and whether the installed copy goes.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginVersionArbitratorTest {

    /**
     * The names carry no .apk, so fetch is called with false.
     */
    private static List<PluginDetailInfo> infos(String... rawNames) {
        List<PluginDetailInfo> infos = new ArrayList<PluginDetailInfo>();
        for (String rawName : rawNames) {
            infos.add(PluginDetailInfo.fetch("odin_plugin_" + rawName, false));
        }
        return infos;
    }

    private static String arbitrate(List<PluginDetailInfo> raw, List<PluginDetailInfo> assets,
            List<PluginDetailInfo> pending, List<PluginDetailInfo> installed) {
        // Installed copies go in keyed by plugin name, unlike the three source lists.
        HashMap<String, PluginDetailInfo> installedMap = new HashMap<String, PluginDetailInfo>();
        for (PluginDetailInfo info : installed) {
            installedMap.put(info.getPluginName(), info);
        }
        PluginVersionArbitrator arbitrator = new PluginVersionArbitrator();
        arbitrator.setDataSource(raw, assets, pending, installedMap);
        List<String> ops = new ArrayList<String>();
        for (PluginInstallOperation op : arbitrator.arbitratePluginOperation()) {
            ops.add(op.description());
        }
        // Operation order is not relied on; sorting makes the string stable.
        ops.sort(null);
        return ops.toString();
    }

    @Test
    public void newestOfAllSourcesWins() {
        // type i installs where nothing is installed, shown as old:-. a comes from assets because
        // 1.1.0 beats raw 1.0.0. b comes from pending because 2.0.0 beats assets 1.0.0. c exists
        // only in raw.
        assertEquals("[[type:i, old:-, new:odin_plugin_a_1x1x0, source:1], "
                + "[type:i, old:-, new:odin_plugin_b_2x0x0, source:2], "
                + "[type:i, old:-, new:odin_plugin_c_1x0x0, source:0]]",
                arbitrate(infos("a_1x0x0", "c_1x0x0"), infos("a_1x1x0", "b_1x0x0"), infos("b_2x0x0"), infos()));
        // Two snapshots of the same 1.0.0 are ranked by their time, so the later one in assets
        // wins.
        assertEquals("snapshot times order", "[[type:i, old:-, new:odin_plugin_a_1x0x0xsx20261201x000001, source:1]]",
                arbitrate(infos("a_1x0x0xsx20261201x000000"), infos("a_1x0x0xsx20261201x000001"), infos(), infos()));
    }

    @Test
    public void tiesPreferPendingThenRawThenAssets() {
        // The same version in all three sources: pending is chosen.
        assertEquals("[[type:i, old:-, new:odin_plugin_a_1x0x0, source:2]]",
                arbitrate(infos("a_1x0x0"), infos("a_1x0x0"), infos("a_1x0x0"), infos()));
        // Without pending, raw wins over assets.
        assertEquals("[[type:i, old:-, new:odin_plugin_a_1x0x0, source:0]]",
                arbitrate(infos("a_1x0x0"), infos("a_1x0x0"), infos(), infos()));
    }

    @Test
    public void installedCopyIsUpdatedOnlyByNewer() {
        // type u replaces the installed 1.0.0; raw 1.2.0 beats assets 1.1.0.
        assertEquals("[[type:u, old:odin_plugin_a_1x0x0, new:odin_plugin_a_1x2x0, source:0]]",
                arbitrate(infos("a_1x2x0"), infos("a_1x1x0"), infos(), infos("a_1x0x0")));
        // a is offered only at equal or lower versions, and b has no source at all, so both stay
        // as installed.
        assertEquals("same or older than installed: nothing to do", "[]",
                arbitrate(infos("a_1x0x0"), infos("a_0x9x0"), infos("a_1x0x0"), infos("a_1x0x0", "b_1x0x0")));
    }
}
