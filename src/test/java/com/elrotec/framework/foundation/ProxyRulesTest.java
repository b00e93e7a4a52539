/*
 * Exercises ProxyManager's pool of service stubs and ProxyBase's reflective forwarding, using
 * classes defined in this file in place of a plugin. A HostClassFinder is installed as the shared
 * finder so the nested services count as plugin components. The pool test shows six stubs handed
 * out in order, the same stub again for a service that has one, and release when a proxied service
 * is destroyed. The forwarding test shows how onLifeCycleMethod resolves methods and which
 * failures it rethrows.
 */
package com.elrotec.framework.foundation;

import android.content.Intent;

import com.elrotec.framework.proxy.ProxyManager;
import com.elrotec.framework.proxy.ProxyService3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/**
 * The proxy stubs' pool and the forwarding of calls to the plugin component.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyRulesTest {

    /**
     * Seven distinct service classes, one more than the six stubs, so the pool runs out.
     */
    public static class S1 extends BasePluginService {
    }

    public static class S2 extends S1 {
    }

    public static class S3 extends S1 {
    }

    public static class S4 extends S1 {
    }

    public static class S5 extends S1 {
    }

    public static class S6 extends S1 {
    }

    public static class S7 extends S1 {
    }

    /**
     * Finds the classes above as if a plugin held them.
     */
    private static class HostClassFinder extends PluginClassFinder {
        @Override
        public Class findAllClass(String className, String pluginName) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Maps a service class to the simple name of the stub ProxyManager assigns, or none when it
     * assigns nothing.
     */
    private static String proxyFor(Class<?> service) {
        Class proxy = ProxyManager.getInstance().getProxyClass(new Intent().setClassName("host", service.getName()));
        return proxy == null ? "none" : proxy.getSimpleName();
    }

    @Test
    public void proxyServicesArePooled() {
        // ProxyManager and ProxyBase each hold their own static finder, so both are pointed at the
        // host finder.
        ProxyManager.classFinder = new HostClassFinder();
        ProxyBase.classFinder = ProxyManager.classFinder;
        List<String> proxies = new ArrayList<String>();
        for (Class<?> service : new Class<?>[] {S1.class, S2.class, S3.class, S4.class, S5.class, S6.class, S7.class, S1.class}) {
            proxies.add(proxyFor(service));
        }
        // S7 finds all six stubs taken and gets none; the repeated S1 gets its own ProxyService1
        // again.
        assertEquals("[ProxyService1, ProxyService2, ProxyService3, ProxyService4, ProxyService5, ProxyService6, "
                + "none, ProxyService1]", proxies.toString());
        // String is found by the finder but is no plugin service, so no stub is given.
        assertEquals("not a plugin component", "none", proxyFor(String.class));

        // The intent ProxyService3 would receive while serving S3.
        Intent toS3 = ProxyBase.generateProxyIntent(TestHost.app(), new Intent().setClassName("host", S3.class.getName()),
                ProxyService3.class);
        // Create, one start and destroy on ProxyService3 release its stub.
        Robolectric.buildService(ProxyService3.class, toS3).create().startCommand(0, 1).destroy();
        // The freed ProxyService3 now goes to S7, which got none before.
        assertEquals("the released stub serves the next service", "ProxyService3", proxyFor(S7.class));
        // S3 lost its stub on destroy, and the pool is full again, so it gets none.
        assertEquals("none", proxyFor(S3.class));
    }

    /**
     * onResume is declared here, in a superclass of Remote, so lookup must search superclasses.
     */
    public static class Component {
        protected String onResume() {
            return "resumed";
        }
    }

    /**
     * The methods are package-private, so forwarding must reach non-public methods.
     */
    public static class Remote extends Component {
        int add(int a, int b) {
            return a + b;
        }

        void onCrash() {
            throw new IllegalStateException("plugin fault");
        }

        void onChecked() throws IOException {
            throw new IOException("checked");
        }
    }

    @Test
    public void callsAreForwardedAndPluginFaultsPassedOn() {
        ProxyBase base = new ProxyBase();
        // With no remoteComponent set, any call returns null.
        assertNull("nothing to call yet", base.onLifeCycleMethod("onResume", null, null));
        base.remoteComponent = new Remote();

        Class[] twoInts = {int.class, int.class};
        assertEquals(5, base.onLifeCycleMethod("add", twoInts, new Object[] {2, 3}));
        // The second call with the same name and parameter types reuses the method found before; 4
        // + 5 gives 9.
        assertEquals("the cached method", 9, base.onLifeCycleMethod("add", twoInts, new Object[] {4, 5}));
        assertEquals("declared in a superclass", "resumed", base.onLifeCycleMethod("onResume", null, null));
        // A method that does not exist gives null, not an exception.
        assertNull(base.onLifeCycleMethod("onMissing", null, null));

        // A runtime exception from the plugin method comes out unwrapped, message intact.
        IllegalStateException fault = assertThrows(IllegalStateException.class,
                () -> base.onLifeCycleMethod("onCrash", null, null));
        assertEquals("plugin fault", fault.getMessage());
        // A checked exception is swallowed and the call returns null.
        assertNull("checked exceptions stay here", base.onLifeCycleMethod("onChecked", null, null));
        // Strings passed for int parameters make the invocation itself fail, and that failure also
        // returns null.
        assertNull("a fault of the call itself stays here",
                base.onLifeCycleMethod("add", twoInts, new Object[] {"2", "3"}));
    }
}
