/*
 * Stand-in for dex loading, which this host cannot do: a plugin apk built for this host carries
 * JVM .class entries where a device apk carries classes.dex, and findClass reads the class from
 * there. A class that the host app already has is shared, not defined twice, as the interceptor
 * gives one copy of each API class to host and plugin on a device. An apk without the entry gives
 * ClassNotFoundException. Registered in robolectric.properties; defining classes needs
 * --add-opens java.base/java.lang=ALL-UNNAMED.
 */
package com.elrotec.stubs;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

    @RealObject
    private BaseDexClassLoader realObject;

    private String dexPath;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
            ClassLoader parent) {
        this.dexPath = dexPath;
        Shadow.invokeConstructor(BaseDexClassLoader.class, realObject,
                ClassParameter.from(String.class, dexPath),
                ClassParameter.from(File.class, optimizedDirectory),
                ClassParameter.from(String.class, librarySearchPath),
                ClassParameter.from(ClassLoader.class, parent));
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Unlike Android's BaseDexClassLoader, whose findClass searches only its own path list,
        // this one also returns the copy held by the loader of the real object's class. The apk is
        // read first, so a class missing from the apk throws before that loader is asked.
        byte[] bytes = readClass(name);
        ClassLoader host = realObject.getClass().getClassLoader();
        try {
            return host.loadClass(name);
        } catch (ClassNotFoundException notInHost) {
            // the plugin's own class
        }
        synchronized (realObject) {
            try {
                Class<?> loaded = (Class<?>) classLoaderMethod("findLoadedClass", String.class)
                        .invoke(realObject, name);
                if (loaded != null) {
                    return loaded;
                }
                return (Class<?>) classLoaderMethod("defineClass", String.class, byte[].class, int.class, int.class)
                        .invoke(realObject, name, bytes, 0, bytes.length);
            } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    private byte[] readClass(String name) throws ClassNotFoundException {
        try (ZipFile apk = new ZipFile(dexPath)) {
            ZipEntry entry = apk.getEntry(name.replace('.', '/') + ".class");
            if (entry == null) {
                throw new ClassNotFoundException(name + " is not in " + dexPath);
            }
            try (InputStream in = apk.getInputStream(entry)) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private static Method classLoaderMethod(String name, Class<?>... types) throws NoSuchMethodException {
        Method method = ClassLoader.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }
}
