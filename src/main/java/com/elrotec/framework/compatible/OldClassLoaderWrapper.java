/*
 * Plugin class loader whose class search is delegated to a separately wrapped loader rather than
 * its own dex path.
 */
package com.elrotec.framework.compatible;

import com.elrotec.framework.foundation.PluginClassLoader;

import java.lang.reflect.Method;

class OldClassLoaderWrapper extends PluginClassLoader {
    private ClassLoader oldClassLoader;

    OldClassLoaderWrapper(ClassLoader classLoader, String dexPath, String optimizedDirectory,
                          String libraryPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, libraryPath, parent);

        oldClassLoader = classLoader;
    }

    @Override
    public Class searchClass(String className) {
        try {
            // findClass is protected on ClassLoader, so it is reached by reflection and forced
            // accessible. It searches only the wrapped loader itself, not its parents. Any
            // failure, including class-not-found, yields null.
            Method m = ClassLoader.class.getDeclaredMethod("findClass", String.class);
            m.setAccessible(true);
            return (Class) m.invoke(oldClassLoader, className);
        } catch (Exception e) {
            return null;
        }
    }
}
