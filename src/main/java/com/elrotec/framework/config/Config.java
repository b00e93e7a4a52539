/*
 * Holds the framework version string and the fixed prefixes, suffixes, API namespace and asset
 * index name used for plugin files.
 */
package com.elrotec.framework.config;

public class Config {
    public static final String VERSION = "0.5.2";

    public interface Constants {
        String PLUGIN_APK_PREFIX = "odin_plugin_";
        String PLUGIN_APK_SUFFIX = ".apk";

        String PLUGABLE_EXPOSED_API_NAME_SPACE = "com.elrotec.plugable.api";

        String PLUGIN_META_FILE_PREFIX = "odin";
        String PLUGIN_META_FILE_SUFFIX = ".xml";

        String ASSETS_PLUGIN_INDEX_FILE = "odin_plugin_addressing";
    }
}
