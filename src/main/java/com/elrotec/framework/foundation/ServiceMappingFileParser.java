/*
 * Reads a service mapping XML file with a pull parser and reports each api-to-implementation entry
 * to a listener. Each api start tag sets the current interface name and version. Every later
 * non-empty service tag under a named api becomes a ServiceMapping with that interface, the
 * service name, the implementation class from the tag text, the version and the plugin name passed
 * to parse. Mappings reach the listener one at a time as they are read.
 */
package com.elrotec.framework.foundation;

import android.util.Xml;

import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.utils.FileUtil;
import com.elrotec.framework.utils.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ServiceMappingFileParser implements MetaFileParser {
    private static final String TAG = "ServiceMappingFileParser";

    // tag names and attributes for file parsing
    private static final String API_START_TAG_NAME = "api";
    private static final String SERVICE_START_TAG_NAME = "service";

    private static final String NAME_ATTR_NAME = "name";
    private static final String VERSION_ATTR_NAME = "version";

    interface OnServiceMappingParseListener {
        void onParsed(ServiceMapping desc);
    }

    class ServiceMapping {
        String api;
        String service;
        String impl;
        int version;
        String pluginName;
    }

    /**
     * Without a listener the file is still read, but nothing is reported.
     */
    private OnServiceMappingParseListener listener = null;

    void setOnServiceListener(OnServiceMappingParseListener listener) {
        this.listener = listener;
    }

    @Override
    public void parse(String metaFilePath, String pluginName) {
        String api = null;
        int version = 0;
        XmlPullParser parser = Xml.newPullParser();
        InputStream in = null;

        try {
            in = new FileInputStream(metaFilePath);
            parser.setInput(in, "utf-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if (API_START_TAG_NAME.equals(tagName)) {
                            // tag <api name = "com.some.package.application.interface" version = "100">
                            api = null;
                            // api was just cleared, so an api tag with no name attribute stops
                            // later service tags from being reported until the next named api.
                            for (int i = 0; i < parser.getAttributeCount(); i ++) {
                                String key = parser.getAttributeName(i);
                                String value = parser.getAttributeValue(i);
                                if (NAME_ATTR_NAME.equals(key)) {
                                    api = value;
                                } else if (VERSION_ATTR_NAME.equals(key)) {
                                    try {
                                        // A value that is not an integer is logged and leaves
                                        // version as it was.
                                        version = Integer.valueOf(value);
                                    } catch (Exception e) {
                                        Logger.w(TAG, "Attribute 'version' is invalid: " + value +
                                                ", meta file: " + metaFilePath);
                                    }
                                }
                            }
                        } else if (SERVICE_START_TAG_NAME.equals(tagName) && !StringUtil.isEmpty(api)) {
                            // tag <service name="XXXService">com.some.package.Implementation</service>
                            if (parser.isEmptyElementTag()) {
                                // A self-closing service tag has no implementation text to report.
                                continue;
                            }

                            ServiceMapping desc = new ServiceMapping();
                            desc.api = api;
                            // The service name is the first attribute's value, whatever that
                            // attribute is called; with no attributes it stays null and
                            // ServiceCenter.onParsed falls back to the default name.
                            desc.service = parser.getAttributeCount() > 0 ? parser.getAttributeValue(0) : null;
                            // nextText returns the element's text and leaves the parser on its end
                            // tag.
                            desc.impl =  parser.nextText();
                            desc.version = version;
                            desc.pluginName = pluginName;

                            if (!StringUtil.isEmpty(desc.impl) && listener != null) {
                                listener.onParsed(desc);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            // Mappings already passed to the listener before the error stay delivered.
            Logger.w(TAG, "Parse meta file failed, xml pull exception");
        } catch (IOException e) {
            // A file that cannot be opened also ends here, as FileNotFoundException is an
            // IOException.
            Logger.w(TAG, "Parse meta file failed, io error");
        } finally {
            // in is still null when opening the file failed.
            FileUtil.safeCloseStream(in);
        }
    }

    @Override
    public String name() {
        return "ServiceMapping";
    }
}
