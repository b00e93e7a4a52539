/*
 * Finds plugin classes across the class loaders handed over by PluginCenter as an observer. A
 * lookup either targets the loader of one named plugin or, with no name, tries every loader in
 * activation order. Found classes are cached by class and plugin name.
 */
package com.elrotec.framework.foundation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PluginClassFinder implements PluginCenter.PluginObserver {
    static class FindResultBundle {
        /**
         * Pairs the class found with the plugin whose loader found it.
         */
        Class clazz;
        PluginDetailInfo pluginDetailInfo;
    }

    private List<PluginClassLoader> pluginClsLoaders = new ArrayList<PluginClassLoader>();
    private HashMap<String, Class> exposedClasses = new HashMap<String, Class>();

    @Override
    public void onPluginInstalled(PluginClassLoader classLoader) {
        pluginClsLoaders.add(classLoader);
    }

    Class findExposedClass(String className, String pluginName) {
        // Each plugin's class is cached apart; null stands for any plugin.
        String key = className + "@" + pluginName;
        Class cached = exposedClasses.get(key);
        if (null != cached) {
            return cached;
        }
        Class cls = findAllClass(className, pluginName);
        if (null != cls) {
            exposedClasses.put(key, cls);
        }
        return cls;
    }

    public Class findAllClass(String className, String pluginName) {
        FindResultBundle resultBundle = findClassBundle(className, pluginName);
        return null == resultBundle ? null : resultBundle.clazz;
    }

    /**
     * With a name, only the first loader whose plugin name matches is searched; if it lacks the
     * class the loop stops instead of trying other loaders.
     */
    FindResultBundle findClassBundle(String className, String pluginName) {
        if (null == pluginName) {
            return findClassBundle(className);
        }
        for (PluginClassLoader loader : pluginClsLoaders) {
            if (!pluginName.equals(loader.pluginDetailInfo.getPluginName())) {
                continue;
            }
            Class clazz = loader.searchClass(className);
            if (null != clazz) {
                FindResultBundle bundle = new FindResultBundle();
                bundle.clazz = clazz;
                bundle.pluginDetailInfo = loader.pluginDetailInfo;
                return bundle;
            }
            break;
        }
        return null;
    }

    /**
     * The first loader in activation order that finds the class wins.
     */
    private FindResultBundle findClassBundle(String className) {
        Class clazz = null;
        for (PluginClassLoader loader : pluginClsLoaders) {
            clazz = loader.searchClass(className);
            if (null != clazz) {
                FindResultBundle bundle = new FindResultBundle();
                bundle.clazz = clazz;
                bundle.pluginDetailInfo = loader.pluginDetailInfo;
                return bundle;
            }
        }
        return null;
    }
}
