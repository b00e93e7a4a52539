package com.elrotec.framework.config;

/**
 * <p>Fixed configuration used by Odin.</P>
 * <p>Modify them may cause Odin work in unexpected ways.</P>
 */

public class FixedConfig {

  /**
   * odin framework version
   */
  public static final String VERSION = "0.9.10";

  /**
   * Fields of an interface are implicitly public static final. These String constants are inlined
   * into callers, so changing one needs those callers recompiled.
   */
  public interface Constants {
    /*
     * prefix of plugin APK file name.
     */
    String PLUGIN_APK_PREFIX = "odin_plugin_";

    /*
     * APK file's suffix name.
     */
    String PLUGIN_APK_SUFFIX = ".apk";

    /*
     * plugable module's exposed API name space.
     */
    String PLUGABLE_EXPOSED_API_NAME_SPACE = "com.elrotec.plugable.api";

    /*
     * plugin meta file's prefix mark.
     */
    String PLUGIN_META_FILE_PREFIX = "odin";

    /*
     * plugin meta file's suffix name, file name format: odin*.xml
     */
    String PLUGIN_META_FILE_SUFFIX = ".xml";

    /*
     * plugin addressing file's name.
     */
    String ASSETS_PLUGIN_INDEX_FILE = "odin_plugin_addressing";
  }

}
