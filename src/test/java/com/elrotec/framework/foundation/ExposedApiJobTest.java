/*
 * After init, checks the app's class loader: IEcho must be defined by a plugin's
 * PluginClassLoader, while ICalc resolves to the very class this test was compiled against. The
 * echo service is then found by API name and called through reflection, because the test reaches
 * the plugin-defined IEcho only as a Class object.
 */
package com.elrotec.framework.foundation;

import com.elrotec.plugable.api.ICalc;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * After init the app's class loader serves exposed API classes from the plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class ExposedApiJobTest {

    @Test
    public void appClassLoaderServesApiFromPlugin() throws Exception {
        assertTrue(TestHost.init());
        ClassLoader appLoader = TestHost.app().getClassLoader();

        Class<?> echoApi = appLoader.loadClass("com.elrotec.plugable.api.IEcho");
        assertTrue("defined by the plugin", echoApi.getClassLoader() instanceof PluginClassLoader);
        assertSame("shared by host and plugin", ICalc.class, appLoader.loadClass("com.elrotec.plugable.api.ICalc"));

        Object echo = Framework.getInstance().findService("IEcho");
        assertTrue("declared by @ExposedService on the API", echoApi.isInstance(echo));
        Method method = echoApi.getMethod("echo", String.class);
        // The echo service repeats its input, so "hi" becomes "hi hi".
        assertEquals("hi hi", method.invoke(echo, "hi"));
    }
}
