/*
 * Loads one plugin apk through DexClassLoader. searchClass limits a lookup to that apk, and the
 * plugin settler links the loader back to its plugin's detail info after construction.
 */
package com.elrotec.framework.foundation;

import dalvik.system.DexClassLoader;

/**
 * The class loader of one plugin apk.
 */
public class PluginClassLoader extends DexClassLoader {

    /**
     * The plugin this loader reads, set by the plugin settler once the loader is made.
     */
    PluginDetailInfo pluginDetailInfo;

    public PluginClassLoader(String dexPath, String optimizedDirectory, String libraryPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, libraryPath, parent);
    }

    /**
     * Looks only in this plugin's own apk, never in the parent: the parent chain holds the
     * interceptor, which asks every plugin's searchClass, so asking it would recurse.
     *
     * @return the class, or null when this plugin does not hold it
     */
    public Class searchClass(String className) {
        // A class that this loader has already defined is returned as it is, without searching the
        // apk again.
        Class cls = findLoadedClass(className);
        if (cls != null) {
            return cls;
        }
        try {
            return findClass(className);
        } catch (ClassNotFoundException e) {
            // A miss is reported as null rather than as an exception, so a caller can try the next
            // plugin.
            return null;
        }
    }
}
