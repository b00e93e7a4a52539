/*
 * Exercises the findService overloads against the calc plugin's meta mappings: by API alone, by
 * name and API, with a minimum version, and with a listener. Instances are cached per mapping, so
 * asking again for the same mapping returns the same object. madeBy shows which constructor built
 * each instance.
 */
package com.elrotec.framework.foundation;

import com.elrotec.plugable.api.ICalc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Services mapped in a plugin's meta file are found by name, API and version.
 */
@RunWith(RobolectricTestRunner.class)
public class FindServiceJobTest {

    @Test
    public void findsMappedServices() throws Exception {
        // Before init, a lookup returns null rather than throwing.
        assertNull("nothing before init", Framework.getInstance().findService("ICalc"));
        assertTrue(TestHost.init());
        Framework framework = Framework.getInstance();

        ICalc calc = (ICalc) framework.findService("ICalc");
        assertEquals(49, calc.square(7));
        assertEquals("the first mapping holds the default name; (Context, PluginInfo) is tried first",
                "plugin info odin_plugin_calc", calc.madeBy());
        // The name "calc" together with ".ICalc" resolves to the same mapping and cached instance
        // as the lookup by "ICalc" alone.
        assertSame("one cached instance", calc, framework.findService("calc", ".ICalc"));
        assertEquals("context", ((ICalc) framework.findService("contextCalc", "ICalc", 2)).madeBy());
        assertEquals("none", ((ICalc) framework.findService("plainCalc", "ICalc")).madeBy());

        // A minimum version of 2 is met and 3 is not, here and in isServiceAvailable.
        assertNull("below the minimum version", framework.findService("ICalc", 3));
        assertNull("wrong interface", framework.findService("calc", "IEcho"));
        assertNull("unknown API", framework.findService("IUnknown"));
        assertTrue(framework.isServiceAvailable("calc", "ICalc", 2));
        assertFalse(framework.isServiceAvailable("ICalc", 3));

        Found byApi = new Found();
        Found tooOld = new Found();
        framework.findService("ICalc", byApi);
        // The listener form reports a version miss through onNotFind, which Found records as the
        // string "not found".
        framework.findService("calc", "ICalc", tooOld, 3);
        assertSame(calc, byApi.service);
        assertEquals("not found", tooOld.service);
    }

    /**
     * One field records both outcomes: the service in onFind, or the marker string in onNotFind.
     */
    private static class Found implements Framework.OnServiceFindListener {
        Object service;

        @Override
        public void onFind(Object service) {
            this.service = service;
        }

        @Override
        public void onNotFind() {
            service = "not found";
        }
    }
}
