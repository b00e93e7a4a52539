package com.elrotec.framework.foundation;

/**
 * Plugin metadata(META-INF/MANIFEST.MF)interface definition for <br/>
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
     * of plugin metadata(META-INF/MANIFEST.MF) file.
     */
    String name();

    /**
     * Parser metadata records. <br/>
     * @param key metadata name
     * @param value metadata value
     */
    void parse(String key, String value);
}
