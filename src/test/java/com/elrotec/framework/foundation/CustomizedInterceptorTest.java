/*
 * Builds a CustomizedInterceptor over the test's class loader with two listed names and a stub
 * finder, and checks the three routes through loadClass: listed and found in a plugin, listed but
 * not found, and not listed.
 */
package com.elrotec.framework.foundation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

/**
 * The customized interceptor asks its finder for listed names only, and its parent otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizedInterceptorTest {

    /**
     * Stands for a class that a plugin holds.
     */
    static class Served {
    }

    @Test
    public void onlyListedNamesComeFromThePlugins() throws Exception {
        CustomizedInterceptor interceptor = new CustomizedInterceptor(getClass().getClassLoader());
        interceptor.addInterceptClasses(Arrays.asList("plugin.Served", "java.lang.Runnable"));
        // With no finder the name cannot be served from plugins, and the parent has no class
        // called plugin.Served, so the load fails.
        assertThrows("no finder yet", ClassNotFoundException.class, () -> interceptor.loadClass("plugin.Served"));

        interceptor.setClassFinder(new PluginClassFinder() {
            @Override
            Class findExposedClass(String className, String pluginName) {
                // The stub ignores the plugin name. It returns null for Runnable, meaning "in no
                // plugin", and Served for every other name.
                return className.equals("java.lang.Runnable") ? null : Served.class;
            }
        });
        // The interceptor accepts the class the finder returns even though its name differs from
        // the one requested.
        assertSame(Served.class, interceptor.loadClass("plugin.Served"));
        assertSame("not in the plugins: the parent's", Runnable.class, interceptor.loadClass("java.lang.Runnable"));
        // Thread is not listed, so the stub, which would have returned Served, is never asked.
        assertSame("not listed: the parent's", Thread.class, interceptor.loadClass("java.lang.Thread"));
    }
}
