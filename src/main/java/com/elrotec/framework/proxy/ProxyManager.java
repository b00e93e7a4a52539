package com.elrotec.framework.proxy;

import android.content.ComponentName;
import android.content.Intent;

import com.elrotec.framework.foundation.PluginClassFinder;
import com.elrotec.framework.foundation.ProxyServiceBase;
import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * 
 * <p>
 * During Activity and Service components processing, the plugin framework replaces real Activity and Service
 * elements to stub ones. This class provides methods to retrieve target proxy class.
 * 
 */
public class ProxyManager {

    // -----------------------
    // Constant Definition
    // -----------------------

    /**
     * Log tag.
     */
    private static final String TAG = "ProxyManager";

    // ----------------------------------------------
    // Members Declaration
    // ----------------------------------------------

    /**
     * Singleton instance.
     */
    private static ProxyManager instance = new ProxyManager();

    /**
     * Return singleton instance.
     *
     * @return Singleton instance
     */
    public static ProxyManager getInstance() {
        // Created eagerly at class load, so the stubs are already registered before the first
        // lookup.
        return instance;
    }

    /**
     * Plugin class finder.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    public static PluginClassFinder classFinder = null;

    /**
     * The stack of idle stub services.
     */
    private Stack<Class> proxyServices = new Stack<Class>();

    /**
     * The hash map of stub activities.
     */
    private Map<String, Class<?>> proxyActivityMaps = new HashMap<String, Class<?>>();

    /**
     * Current running proxy service index
     */
    private Map<String, Class<?>> runningProxyServiceIndex = new HashMap<String, Class<?>>();

    // ------------------------
    // Default Parameters
    // ------------------------

    private static final int maxTryTimes = 100;

    // ------------------------
    // Beans
    // ------------------------

    private static final String FAKE_CLASS_PROXY_ACTIVITY = "com.elrotec.framework.foundation.BasePluginActivity";
    private static final String FAKE_CLASS_PROXY_FRAGMENT_ACTIVITY = "com.elrotec.framework.extend.support.BasePluginFragmentActivity";
    private static final String FAKE_CLASS_PROXY_SERVICE = "com.elrotec.framework.foundation.BasePluginService";

    // ----------------------------------------------
    // Constructor
    // ----------------------------------------------

    /**
     * Private constructor.
     */
    private ProxyManager() {
        // Services are registered before activities; neither step depends on the other.
        registerProxyServices();
        registerProxyActivities();
    }

    // ----------------------------------------------
    // Private Methods
    // ----------------------------------------------

    /**
     * Put stub ones into hash map.
     */
    private void registerProxyActivities() {
        // Keys are base-class names matched as strings. A value is null if its stub class is
        // missing, and lookup then continues to the superclass.
        proxyActivityMaps.put(
                FAKE_CLASS_PROXY_FRAGMENT_ACTIVITY,
                createProxyClass("com.elrotec.framework.extend.support.ProxyFragmentActivity"));
        proxyActivityMaps.put(
                FAKE_CLASS_PROXY_ACTIVITY,
                createProxyClass("com.elrotec.framework.proxy.ProxyActivity"));
    }

    /**
     * Using a stub activity's name to load its stub class.
     *
     * @param proxyClassName Stub activity's name
     * @return Class instance, or null if not found
     */
    private Class<?> createProxyClass(String proxyClassName) {
        Class cls = null;
        // Create proxy class
        try {
            // A missing stub class is swallowed and yields null rather than failing construction.
            cls = Class.forName(proxyClassName);
        } catch (ClassNotFoundException e) {
        }
        return cls;
    }

    /**
     * Get real Intent target class, if replaced with our stub class, then return it. Otherwise, return null.
     *
     * @param intent The intent with recording real target
     * @return Target stub Class instance
     */
    @SuppressWarnings({"HardCodedStringLiteral", "unchecked"})
    public Class getProxyClass(Intent intent) {
        if (null == intent) {
            Logger.i(TAG, "Get proxy class, intent is null, no need to proxy.");
            return null;
        }

        ComponentName componentName = intent.getComponent();
        if (null == componentName) {
            Logger.i(TAG, "Get proxy class, componentName is null, no need to proxy.");
            return null;
        }

        String destClassName = componentName.getClassName();
        if (null == destClassName) {
            Logger.i(TAG, "Get proxy class, destClassName is null, no need to proxy.");
            return null;
        }

        try {
            Logger.d(TAG, "Get proxy class, destClassName is " + destClassName);

            // This is checked first, so starting the same real service again reuses its stub
            // instead of popping another idle one.
            Class<?> runningProxyServiceClass = getRunningProxyService(destClassName);
            if (runningProxyServiceClass != null) {
                Logger.v(TAG, "Proxy service still running, result: " + runningProxyServiceClass);
                return runningProxyServiceClass;
            }

            // If classFinder was never set, the NullPointerException is caught below and null is
            // returned.
            Class<?> destClass = classFinder.findAllClass(destClassName, null);
            if (null == destClass) {
                Logger.i(TAG, "Get proxy class, no class found,  no need to proxy.");
                return null;
            }

            // The original class is passed separately so the superclass walk still records the
            // service under the real class name.
            Class<?> proxyClass = getProxyClass(destClass, destClass);

            Logger.d(TAG, "Get proxy class, result: " + proxyClass);
            return proxyClass;

        } catch (Exception e) {
            Logger.e(TAG, "Get proxy class, exception occurs: ", e);
            return null;
        }
    }

    private Class allocProxyService(Class<?> destClass) {
        if (proxyServices.empty()) {
            Logger.w(TAG, "There is no idle proxy service left, service cannot start");
            return null;
        }

        // Pops the top of the stack; with the registration order, ProxyService1 is handed out
        // first.
        Class proxy = proxyServices.pop();
        // Record running proxy service
        runningProxyServiceIndex.put(destClass.getName(), proxy);
        Logger.v(TAG, "Alloc proxy service: " + proxy + ", actual service: " + destClass.getName());
        return proxy;
    }

    public void releaseProxyService(ProxyServiceBase service) {
        Logger.v(TAG, "Release proxy service: " + service);
        // Remove from running proxy service index
        String actualServiceName  = service.getActualServiceClassName();
        // An empty name leaves nothing to unmap, but the stub is still returned to the idle stack.
        if (!StringUtil.isEmpty(actualServiceName)) {
            runningProxyServiceIndex.remove(actualServiceName);
        }
        // Push stack
        proxyServices.push(service.getClass());
    }

    /**
     * Get real target class for action.
     *
     * @param destClass The Class instance to retrieve
     * @param originClass Original class that an allocated proxy service is recorded for
     * @return Target Class instance
     */
    @SuppressWarnings("rawtypes")
    private Class getProxyClass(Class<?> destClass, Class<?> originClass) {

        // The walk ends at Object, or at null for a class with no superclass.
        if (null == destClass || destClass == Object.class) {
            Logger.v(TAG, "Getting proxy class process finished: " + destClass);
            return null;
        }

        // At each level activity stubs are checked before the service base. The nearest matching
        // ancestor wins, e.g. a subclass of BasePluginFragmentActivity maps to
        // ProxyFragmentActivity.
        Class proxyClass = proxyActivityMaps.get(destClass.getName());
        if (null != proxyClass) {
            return proxyClass;
        }

        // Find whether destClass is SERVICE
        if (FAKE_CLASS_PROXY_SERVICE.equals(destClass.getName())) {
            return allocProxyService(originClass);
        }

        // Not matched at this level, so the search moves one step up the superclass chain.
        return getProxyClass(destClass.getSuperclass(), originClass);
    }

    /**
     * Put stub ones into stack, this allows system support multiple stub Service.
     */
    private void registerProxyServices() {
        // Stub service names are numbered from 1.
        tryRegisterProxyService(1);
    }

    /**
     * With current index, then try to load next related stub Service, and recursive call this method.
     *
     * @param index Service's index
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private void tryRegisterProxyService(int index) {
        // Probes ProxyService1 up to ProxyService99 at most.
        if (index >= maxTryTimes) {
            return;
        }
        try {
            // The first missing index stops the probing. If ProxyService3 were absent, 4 to 6
            // would never be registered.
            Class cls = Class.forName("com.elrotec.framework.proxy.ProxyService" + index);

            // Try to load next
            tryRegisterProxyService(index + 1);
            // The push happens while the recursion unwinds. With 1 to 6 present, 6 is pushed first
            // and 1 last, leaving ProxyService1 on top.
            proxyServices.push(cls);
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Find running ProxyService for the request dest class
     *
     * @param destClassName The class name of destination class
     * @return Target ProxyService class name mapping with the given dest
     */
    private Class getRunningProxyService(String destClassName) {
        return runningProxyServiceIndex.get(destClassName);
    }

}
