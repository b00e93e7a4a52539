/*
 * Stand-in for the app's class loader that Android gives every app: a dalvik.system.PathClassLoader.
 * Robolectric hands the app its own sandbox loader instead, and JDK 17 hides the "parent" field of
 * java.lang.ClassLoader from reflection. On Android that field is a plain one, and loadClass
 * delegates through it; this loader does the same with a field of its own under that name.
 */
package com.elrotec.stubs;

import dalvik.system.PathClassLoader;

public class HostPathClassLoader extends PathClassLoader {

    /**
     * The loader asked first, as Android's PathClassLoader asks its parent. Reflection may point
     * it elsewhere.
     */
    private ClassLoader parent;

    /**
     * @param appClasses the loader holding the app's own classes, here Robolectric's sandbox
     */
    public HostPathClassLoader(ClassLoader appClasses) {
        super("", appClasses);
        parent = appClasses;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> loaded = findLoadedClass(name);
        // Unlike Android's ClassLoader.loadClass, this never falls back to findClass when the
        // parent throws, and it ignores resolve.
        return loaded != null ? loaded : parent.loadClass(name);
    }
}
