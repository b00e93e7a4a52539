/*
 * Runs PluginSettler on one calc-style apk in the installed directory and inspects what it
 * extracts. It expects only the library of the application's primary ABI, the meta directory, and
 * a call to every registered MetaFileParser. Settling is asynchronous, so each call runs the main
 * looper until the listener has the class loaders. A corrupted apk shows that a failed extraction
 * removes its directory and is redone on the next settle. A fast-load config skips extraction yet
 * still yields a loader.
 */
package com.elrotec.framework.foundation;

import com.elrotec.framework.config.ConfigType;
import com.elrotec.framework.config.CustomizedConfig;
import com.elrotec.framework.utils.ThreadUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Extraction of an installed plugin: the device ABI's libraries, meta files, fast load.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginSettlerTest {
    /**
     * Collects one "file of plugin" entry per parser call across every settle in a test, which is
     * why the retry test expects a single entry.
     */
    private final List<String> parsed = new ArrayList<String>();

    /**
     * Places a fresh calc apk under the given file name, then settles it.
     */
    private String settle(String fileName) throws Exception {
        TestHost.placeCalc(TestHost.installedDir(), fileName);
        return settleInstalled(fileName);
    }

    /**
     * Settles the one installed plugin and answers its loader's plugin.
     */
    private String settleInstalled(String fileName) throws Exception {
        // The map is keyed by plugin name and holds just this plugin, so the settler has exactly
        // one plugin to handle.
        HashMap<String, PluginDetailInfo> plugins = new HashMap<String, PluginDetailInfo>();
        PluginDetailInfo info = PluginDetailInfo.fetch(fileName, true);
        plugins.put(info.getPluginName(), info);
        ThreadUtil.prepareForRun();
        PluginSettler settler = new PluginSettler(plugins, new PluginFileHelper(TestHost.app()), TestHost.app());
        // The recorder parser only notes which meta file reached it and for which plugin.
        settler.addMetaFileParser(new MetaFileParser() {
            @Override
            public String name() {
                return "recorder";
            }

            @Override
            public void parse(String metaFilePath, String pluginName) {
                parsed.add(new File(metaFilePath).getName() + " of " + pluginName);
            }
        });
        final List<PluginClassLoader> loaders = new ArrayList<PluginClassLoader>();
        settler.settlePluginFiles(new PluginSettler.OnSettleListener() {
            @Override
            public void onSettled(List<PluginClassLoader> classLoaders) {
                loaders.addAll(classLoaders);
            }
        });
        // Settling ends asynchronously; the main looper runs until the callback has filled the
        // list.
        TestHost.runMainLooperUntil(() -> !loaders.isEmpty());
        assertEquals(1, loaders.size());
        // Even a settle whose extraction failed must report exactly one loader; its raw name has
        // no .apk.
        return loaders.get(0).pluginDetailInfo.getRawName();
    }

    @Test
    public void extractsLibrariesOfTheDeviceAbi() throws Exception {
        // Setting arm64-v8a as the primary ABI makes the 64-bit library the only one extracted.
        TestHost.app().getApplicationInfo().primaryCpuAbi = "arm64-v8a";
        assertEquals("odin_plugin_calc_1x0x0", settle("odin_plugin_calc_1x0x0.apk"));
        File root = new File(TestHost.installedDir(), "odin_plugin_calc_1x0x0");
        assertEquals("[libcalc64.so]", Arrays.toString(new File(root, "lib").list()));
        assertEquals("[odin_calc.xml]", Arrays.toString(new File(root, "meta").list()));
        assertEquals("[odin_calc.xml of odin_plugin_calc]", parsed.toString());
    }

    @Test
    public void failedExtractionIsDoneAgainOnTheNextSettle() throws Exception {
        // The intact bytes are kept so the apk can be restored for the second settle.
        File apk = TestHost.placeCalc(TestHost.installedDir(), "odin_plugin_calc_1x0x0.apk");
        byte[] intact = Files.readAllBytes(apk.toPath());
        byte[] broken = intact.clone();
        // Looks for a ZIP local header signature (PK, 3, 4) whose name field is odin_calc.xml; the
        // loop has no bound, so the apk must hold that entry.
        for (int at = 0; ; at++) {
            // local header of the meta file; its deflated data then starts with a reserved block type
            if (broken[at] == 'P' && broken[at + 1] == 'K' && broken[at + 2] == 3 && broken[at + 3] == 4
                    && new String(broken, at + 30, 13, StandardCharsets.UTF_8).equals("odin_calc.xml")) {
                // In a local header the name starts at offset 30 and the byte at offset 28 is the
                // extra field length, so the index is 30 + 13 for the name + the extra length, the
                // first byte of the entry's compressed data.
                broken[at + 30 + 13 + (broken[at + 28] & 0xFF)] = (byte) 0xFF;
                break;
            }
        }
        Files.write(apk.toPath(), broken);
        settleInstalled(apk.getName());
        File root = new File(TestHost.installedDir(), "odin_plugin_calc_1x0x0");
        // The partly written extraction directory must be deleted, not left half filled.
        assertFalse("a failed extraction leaves nothing behind", root.exists());

        // With the bytes restored, the next settle must extract from scratch.
        Files.write(apk.toPath(), intact);
        settleInstalled(apk.getName());
        // Matching the source xml's length shows the meta file was fully inflated this time.
        assertEquals(new File("src/test/plugins/calc/odin_calc.xml").length(),
                new File(root, "meta/odin_calc.xml").length());
        // A single entry: the failed settle never reached the parser.
        assertEquals("[odin_calc.xml of odin_plugin_calc]", parsed.toString());
    }

    @Test
    public void fastLoadSkipsExtractionButLoads() throws Exception {
        // Naming odin_plugin_quick 1.0.0 for fast load before settling makes the settler skip its
        // extraction.
        CustomizedConfig.getInstance().setConfig(ConfigType.FastLoadPlugin, PluginInfo.create("odin_plugin_quick", "1.0.0"));
        assertEquals("odin_plugin_quick_1x0x0", settle("odin_plugin_quick_1x0x0.apk"));
        // No extraction directory and no parser call, yet a loader came back.
        assertFalse(new File(TestHost.installedDir(), "odin_plugin_quick_1x0x0").exists());
        assertEquals("[]", parsed.toString());
    }
}
