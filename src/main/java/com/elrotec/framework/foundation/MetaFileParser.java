package com.elrotec.framework.foundation;

/**
 * Plugin meta file (odin*.xml) interface definition for <br/>
 * parser class. Any framework could use this interface to define <br/>
 * some interested metadata process action. <br/>
 * You should create a implement class for actual functional, and <br/>
 * add it to {@link PluginCenter} by
 * {@link PluginCenter#addMetaFileParser(MetaFileParser)} <br/>
 * before do load operation.
 */
interface MetaFileParser {
    /**
     * Return parser's name, it will be used to extract metadata <br/>
     * of plugin meta files (odin*.xml).
     */
    String name();

    /**
     * Parser metadata records. <br/>
     * @param metaFilePath path of an extracted meta file
     * @param pluginName name of the plugin the file came from
     */
    void parse(String metaFilePath, String pluginName);
}
