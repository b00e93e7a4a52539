/*
 * Names given before init are dropped. After init, the calc classes named through both the list
 * method and the single-name method must load through the customized interceptor with a
 * PluginClassLoader as their loader. The interceptor is read from Framework's private field
 * through reflection.
 */
package com.elrotec.framework.foundation;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Named classes are served from the plugins by the customized interceptor. The framework
 * chains it in through the interceptor's "parent" field, which JDK 17 hides, so on this host the
 * test asks the customized interceptor itself.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizedInterceptionJobTest {

    @Test
    public void namedClassesAreServedFromPlugins() throws Exception {
        Framework framework = Framework.getInstance();
        framework.interceptClass("com.elrotec.testplugin.calc.Echo");
        // The field is still null, so the name given before init had nowhere to go.
        assertNull("dropped before init", customizedInterceptor());

        assertTrue(TestHost.init());
        framework.interceptClasses(Collections.singletonList("com.elrotec.testplugin.calc.Calc"));
        // Echo is named again, because the call made before init left no trace.
        framework.interceptClass("com.elrotec.testplugin.calc.Echo");

        ClassLoader interceptor = customizedInterceptor();
        for (String name : new String[] {"com.elrotec.testplugin.calc.Calc", "com.elrotec.testplugin.calc.Echo"}) {
            // The loader check proves that the class came from a plugin apk and not from the
            // test's classpath.
            assertTrue(name, interceptor.loadClass(name).getClassLoader() instanceof PluginClassLoader);
        }
    }

    private static ClassLoader customizedInterceptor() throws Exception {
        // The test depends on this private field name; renaming the field breaks the test.
        Field field = Framework.class.getDeclaredField("customizedInterceptor");
        field.setAccessible(true);
        return (ClassLoader) field.get(Framework.getInstance());
    }
}
