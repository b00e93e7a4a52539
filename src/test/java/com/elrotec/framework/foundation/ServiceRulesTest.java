/*
 * Covers two halves of service discovery. ServiceMappingFileParser turns a meta XML file into one
 * mapping per service element inside an api element. ServiceCenter registers those mappings
 * against classes of a loaded plugin and answers findService by name, interface and version. The
 * registry is built over a real PluginClassLoader for the calc apk so that implementations can be
 * created. Mappings are passed straight to onParsed in the order each test needs.
 */
package com.elrotec.framework.foundation;

import com.elrotec.plugable.api.ICalc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Meta file parsing and the service registry's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    private static final String CALC_API = "com.elrotec.plugable.api.ICalc";

    /**
     * Writes the XML into the cache directory, parses it as plugin odin_plugin_calc and returns
     * each mapping as "api service impl version plugin".
     */
    private static List<String> parse(String xml) throws Exception {
        File file = new File(TestHost.app().getCacheDir(), "odin_test.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        final List<String> mappings = new ArrayList<String>();
        ServiceMappingFileParser parser = new ServiceMappingFileParser();
        parser.setOnServiceListener(new ServiceMappingFileParser.OnServiceMappingParseListener() {
            @Override
            public void onParsed(ServiceMappingFileParser.ServiceMapping desc) {
                // Fields are joined with spaces, so a missing name shows as the word null.
                mappings.add(desc.api + " " + desc.service + " " + desc.impl + " " + desc.version + " " + desc.pluginName);
            }
        });
        parser.parse(file.getPath(), "odin_plugin_calc");
        return mappings;
    }

    @Test
    public void parserReportsEachServiceOfEachApi() throws Exception {
        // A service without a name gets null, empty or self-closed services are skipped, and the
        // order of attributes on api does not matter.
        assertEquals("[a.IOne calc impl.A 3 odin_plugin_calc, a.IOne null impl.B 3 odin_plugin_calc, "
                + "a.ITwo two impl.C 1 odin_plugin_calc]",
                parse("<odin><api name=\"a.IOne\" version=\"3\"><service name=\"calc\">impl.A</service>"
                        + "<service>impl.B</service><service name=\"empty\"></service><service name=\"none\"/></api>"
                        + "<api version=\"1\" name=\"a.ITwo\"><service name=\"two\">impl.C</service></api></odin>")
                        .toString());
        // Services must sit inside an api element to be reported.
        assertEquals("a service outside any api", "[]",
                parse("<odin><service name=\"calc\">impl.A</service></odin>").toString());
        // Without a version attribute the version is 0; the mapping read before the broken tail is
        // still reported.
        assertEquals("malformed files report what came before the fault", "[a.IOne calc impl.A 0 odin_plugin_calc]",
                parse("<odin><api name=\"a.IOne\"><service name=\"calc\">impl.A</service><service>").toString());
    }

    /**
     * Builds a ServiceCenter whose finder knows the calc plugin, so implementation class names
     * resolve.
     */
    private static ServiceCenter centerOverCalcPlugin() throws Exception {
        File apk = TestHost.placeCalc(TestHost.installedDir(), "odin_plugin_calc_1x0x0.apk");
        PluginClassLoader loader = new PluginClassLoader(apk.getPath(), apk.getParent(), null,
                TestHost.app().getClassLoader());
        // The loader is told which plugin file it holds before the finder receives it.
        loader.pluginDetailInfo = PluginDetailInfo.fetch(apk.getName(), true);
        PluginClassFinder finder = new PluginClassFinder();
        finder.onPluginInstalled(loader);
        return new ServiceCenter(TestHost.app(), finder);
    }

    private static ServiceMappingFileParser.ServiceMapping mapping(String service, String impl, int version) {
        // ServiceMapping is an inner class, so creating one needs a parser instance.
        ServiceMappingFileParser.ServiceMapping mapping = new ServiceMappingFileParser().new ServiceMapping();
        mapping.api = CALC_API;
        mapping.service = service;
        mapping.impl = "com.elrotec.testplugin.calc." + impl;
        mapping.version = version;
        mapping.pluginName = "odin_plugin_calc";
        return mapping;
    }

    @Test
    public void higherVersionReplacesAndDefaultNameGoesToTheFirst() throws Exception {
        ServiceCenter center = centerOverCalcPlugin();
        // For the name calc, versions arrive as 1, 3, 2; the test expects version 3's ContextCalc
        // to hold the name in the end.
        center.onParsed(mapping("calc", "PlainCalc", 1));
        center.onParsed(mapping("calc", "ContextCalc", 3));
        center.onParsed(mapping("calc", "Calc", 2));
        // A second name for the same API must not take over the default entry.
        center.onParsed(mapping("other", "Calc", 5));

        assertEquals("context", ((ICalc) center.findService("calc", "ICalc", 3)).madeBy());
        // A null name finds the default entry, which stays with the first mapping, version 1.
        assertEquals("the default name stays with the first mapping", "none",
                ((ICalc) center.findService(null, "ICalc", 1)).madeBy());
        // The default entry does not answer a request for version 2.
        assertNull(center.findService(null, "ICalc", 2));
        // An empty interface name finds nothing.
        assertNull("no interface", center.findService("calc", "", 0));
    }

    @Test
    public void exposedClassAnnotationRegistersServices() throws Exception {
        ServiceCenter center = centerOverCalcPlugin();
        assertNull(center.findService(null, "IUnknown", 0));
        // IEcho is found with no mapping fed in, so its registration comes from the calc plugin's
        // own classes.
        Object echo = center.findService(null, "IEcho", 0);
        assertEquals("com.elrotec.testplugin.calc.Echo", echo.getClass().getName());

        // ICalc lacks the exposing annotation, so passing it adds no entry.
        center.onExposedClassFound(ICalc.class);
        assertNull("an API without the annotation registers nothing", center.findService(null, "ICalc", 0));
    }
}
