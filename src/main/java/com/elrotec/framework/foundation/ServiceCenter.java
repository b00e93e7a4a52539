/*
 * Keeps a registry from service names to service descriptions and builds service instances on
 * demand. Descriptions come from ExposedService annotations on interface classes, either through
 * onExposedClassFound or lazily in findService, and from parsed mapping files through onParsed.
 * Each description may be bound under its own name and also under a default name, made by
 * stripping the API namespace from the interface name. findService checks the interface and a
 * minimum version, then creates the implementation once and caches it in the shared description.
 */
package com.elrotec.framework.foundation;

import android.content.Context;

import com.elrotec.framework.config.FixedConfig;
import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.utils.StringUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

class ServiceCenter implements Interceptor.InterceptObserver, ServiceMappingFileParser.OnServiceMappingParseListener {
    /**
     * Several names can point to the same ServiceInfo object and then share one cached instance.
     */
    private final HashMap<String, ServiceInfo> service2ServiceInfo = new HashMap<String, ServiceInfo>();
    private Context context;
    private PluginClassFinder classFinder;
    private static final String TAG = "ServiceCenter";
    private final Object lock = new Object();

    ServiceCenter(Context ctx, PluginClassFinder classFinder) {
        this.context = ctx;
        this.classFinder = classFinder;
    }

    /**
     * Runs the same annotation processing that findService uses on a miss, under the same lock.
     */
    @Override
    public void onExposedClassFound(Class clazz) {
        synchronized (lock) {
            processExposedClass(clazz);
        }
    }

    /**
     * Entries from a mapping file carry that file's plugin name, so their classes are later looked
     * up in that plugin.
     */
    @Override
    public void onParsed(ServiceMappingFileParser.ServiceMapping desc) {
        // format one service mapping, like
        // api = com.some.package.SomeServiceAPI
        // service = SomeService
        // impl = com.some.package.SomeServiceImpl
        String defaultServiceName = getDefaultServiceName(desc.api);
        if (StringUtil.isEmpty(desc.service)) {
            // no service specified, use default name
            registerService(ServiceInfo.newInstance(defaultServiceName, desc.api, desc.impl,
                    desc.version, desc.pluginName), null);
        } else {
            // With an explicit name, the default name is also bound only while nothing is stored
            // under it, so the first mapping seen for an interface stays its default.
            Object defaultService = service2ServiceInfo.get(defaultServiceName);
            registerService(ServiceInfo.newInstance(desc.service, desc.api, desc.impl,
                    desc.version, desc.pluginName), defaultService == null ? defaultServiceName : null);
        }
    }

    /**
     * version is a minimum: a stored version below it fails, and 0 accepts any non-negative stored
     * version. For example, findService(null, "SomeServiceAPI", 2) looks up key ".SomeServiceAPI"
     * and needs the namespaced interface at version 2 or more. Every failure returns null.
     */
    Object findService(String serviceName, String interfaceName, int version) {
        if (StringUtil.isEmpty(interfaceName)) {
            Logger.i(TAG, "Find service failed, interface name cannot be null");
            return null;
        }

        String actualServiceName = serviceName;
        if (StringUtil.isEmpty(serviceName)) {
            // use default service name
            actualServiceName = getStrictShortName(interfaceName);
            Logger.d(TAG, "Service name is empty, find default service: " + actualServiceName);
        }

        String interfaceFullName = getInterfaceFullName(interfaceName);
        ServiceInfo serviceInfo;
        synchronized (lock) {
            serviceInfo = service2ServiceInfo.get(actualServiceName);
            // On a miss, the interface class is looked up and its annotation registered, then the
            // lookup is repeated once.
            if (serviceInfo == null) {
                // initialization for later inject
                Class apiCls = classFinder.findExposedClass(interfaceFullName, null);
                if (apiCls == null) {
                    Logger.i(TAG, "Find service failed, cannot found exposed class: " + interfaceFullName);
                    return null;
                }

                processExposedClass(apiCls);
                serviceInfo = service2ServiceInfo.get(actualServiceName);
                if (serviceInfo == null) {
                    Logger.i(TAG, "Find service failed, cannot found service info: " + actualServiceName);
                    return null;
                }
            }

            // Rejects a name that was registered for a different interface.
            if (!serviceInfo.api.equals(interfaceFullName)) {
                Logger.i(TAG, "Find service failed, service interface not match input: " + interfaceFullName);
                return null;
            }

            if (serviceInfo.version < version) {
                Logger.i(TAG, "Find service failed, service version too old, service: " + actualServiceName +
                        ", need: " + version +
                        ", found: " + serviceInfo.version);
                return null;
            }

            // Created once; if every constructor form fails, the instance stays null, null is
            // returned and the next call tries again.
            if (serviceInfo.instance == null) {
                generateServiceInstance(serviceInfo);
            }

            return serviceInfo.instance;
        }
    }

    /**
     * Logs each key, so a ServiceInfo bound under two names appears twice.
     */
    void status() {
        Logger.d(TAG, "Service center status begin to output");
        for (Map.Entry<String, ServiceInfo> entry: service2ServiceInfo.entrySet()) {
            Logger.d(TAG, entry.getKey() + " -> " + entry.getValue().description());
        }
        Logger.d(TAG, "Service center status end output");
    }

    private void processExposedClass(Class clazz) {
        ExposedService anno = (ExposedService) clazz.getAnnotation(ExposedService.class);
        if (anno == null) {
            Logger.v(TAG, "No annotation found from exposed class: " + clazz.getName());
            return;
        }

        String[] services = anno.name();
        String[] impls = anno.impl();
        int version = anno.version();

        // Without impls nothing is registered, even when names are given.
        if (impls == null || impls.length == 0) {
            Logger.d(TAG, "Cannot find impl from annotation, class: " + clazz.getName());
            return;
        }

        String defaultServiceName = getDefaultServiceName(clazz.getName());
        if (services == null || services.length == 0) {
            // means use the class full name, strip the api package prefix
            // for example: com.elrotec.plugable.api.SomeServiceAPI --> .SomeServiceAPI
            registerService(ServiceInfo.newInstance(defaultServiceName, clazz.getName(), impls[0], version, null),
                    null);
            return;
        }

        // use default name for first service implementation, for example,
        // api: com.elrotec.plugable.api.SomeServiceAPI;
        // impls: com.some.package.Impl1ServiceAPI,  com.some.package.Impl2ServiceAPI
        // names: name1, name2;
        // bind name1->Impl1ServiceAPI; also bind .SomeServiceAPI->Impl1ServiceAPI
        for (int i = 0; i < services.length && i < impls.length; i ++) {
            // Names and impls are paired by index up to the shorter array, so extra entries in
            // either are ignored; pluginName is null for entries that come from annotations.
            registerService(ServiceInfo.newInstance(services[i], clazz.getName(), impls[i], version, null),
                    i == 0 ? defaultServiceName : null);
        }
    }

    /**
     * Removes the package text wherever it occurs, not only as a prefix. For example,
     * "com.elrotec.plugable.api.SomeServiceAPI" becomes ".SomeServiceAPI".
     */
    private String getDefaultServiceName(String fullInterfaceName) {
        // lax way
        return fullInterfaceName.replace(FixedConfig.Constants.PLUGABLE_EXPOSED_API_NAME_SPACE, "");
    }

    /**
     * "SomeServiceAPI" and ".SomeServiceAPI" both give "com.elrotec.plugable.api.SomeServiceAPI".
     */
    private String getInterfaceFullName(String shortName) {
        return FixedConfig.Constants.PLUGABLE_EXPOSED_API_NAME_SPACE + getStrictShortName(shortName);
    }

    /**
     * Adds a leading dot only when missing, so "Foo" and ".Foo" give the same key.
     */
    private String getStrictShortName(String shortName) {
        if (shortName.startsWith(".")) {
            return shortName;
        } else {
            return "." + shortName;
        }
    }

    /**
     * Both the interface and the implementation must be found in the plugin named in info before
     * any constructor is tried. Forms are tried from richest to plainest, and the first success
     * sets info.instance.
     */
    private boolean generateServiceInstance(ServiceInfo info) {
        if (classFinder == null) {
            return false;
        }

        Class apiCls = classFinder.findExposedClass(info.api, info.pluginName);
        if (apiCls == null) {
            Logger.v(TAG, "Generate service instance failed, not found exposed class: " + info.api +
                    ", plugin: " + info.pluginName);
            return false;
        }

        PluginClassFinder.FindResultBundle implClsBundle = classFinder.findClassBundle(info.impl, info.pluginName);
        if (implClsBundle == null) {
            Logger.v(TAG, "Generate service instance failed, not found impl class: " + info.impl +
                    ", plugin: " + info.pluginName);
            return false;
        }

        // try v3, context and plugin info is support
        if (tryConstructorV3(info, implClsBundle.clazz, implClsBundle.pluginDetailInfo)) {
            return true;
        }

        // try v2, context only
        if (tryConstructorV2(info, implClsBundle.clazz)) {
            return true;
        }

        // try v1
        return tryConstructorV1(info, implClsBundle.clazz);
    }

    /**
     * Last resort; needs an accessible no-argument constructor.
     */
    private boolean tryConstructorV1(ServiceInfo info, Class implCls) {
        // empty constructor for V1 version
        try {
            Logger.d(TAG, "Try constructor v1: " + implCls.getName());
            info.instance = implCls.newInstance();
            return true;
        } catch (InstantiationException e) {
            Logger.d(TAG, "Constructor v1 negative, instantiation drop");
        } catch (IllegalAccessException e) {
            Logger.d(TAG, "Constructor v1 negative, illegal access");
        }
        return false;
    }

    private boolean tryConstructorV2(ServiceInfo info, Class implCls) {
        // single parameter for V2 version
        Class[] paramsType = {
                Context.class,
        };

        try {
            Logger.d(TAG, "Try constructor v2: " + implCls.getName());
            // getConstructor finds public constructors only, so a non-public (Context) constructor
            // is not used.
            Constructor con = implCls.getConstructor(paramsType);
            Object[] params = {
                    context,
            };
            // Passes the context this registry was built with.
            info.instance = con.newInstance(params);
            return true;
        } catch (NoSuchMethodException e) {
            Logger.d(TAG, "Constructor v2 negative, no such method");
        } catch (InvocationTargetException e) {
            Logger.d(TAG, "Constructor v2 negative, invoke target drop");
        } catch (InstantiationException e) {
            Logger.d(TAG, "Constructor v2 negative, instantiation drop");
        } catch (IllegalAccessException e) {
            Logger.d(TAG, "Constructor v2 negative, illegal access");
        }
        return false;
    }

    private boolean tryConstructorV3(ServiceInfo info, Class implCls, PluginDetailInfo detail) {
        // context and plugin info parameters for V3 version
        Class[] paramsType = {
                Context.class,
                PluginInfo.class,
        };

        try {
            Logger.d(TAG, "Try constructor v3: " + implCls.getName());
            Constructor con = implCls.getConstructor(paramsType);
            Object[] params = {
                    context,
                    detail.toInfo(),
            };
            info.instance = con.newInstance(params);
            return true;
        } catch (NoSuchMethodException e) {
            Logger.d(TAG, "Constructor v3 negative, no such method");
        } catch (InvocationTargetException e) {
            // A (Context, PluginInfo) constructor that itself throws is treated like a missing
            // one, so generateServiceInstance moves on to the (Context) form.
            Logger.d(TAG, "Constructor v3 negative, invoke target drop");
        } catch (InstantiationException e) {
            Logger.d(TAG, "Constructor v3 negative, instantiation drop");
        } catch (IllegalAccessException e) {
            Logger.d(TAG, "Constructor v3 negative, illegal access");
        }
        return false;
    }

    /**
     * Replaces an entry only with a strictly higher version: with v100 stored, another v100 is
     * ignored and v101 replaces it. When the entry is kept, defaultName is not bound either; when
     * it is replaced, defaultName is overwritten without a version check.
     */
    private void registerService(ServiceInfo info, String defaultName) {
        if (null == info) {
            return;
        }

        ServiceInfo originInfo = service2ServiceInfo.get(info.name);
        if (null != originInfo && originInfo.version >= info.version) {
            return;
        }

        // found and first version or later version
        Logger.v(TAG, "Register service: " + info.name +
                     ", api: " + info.api +
                     ", impl: " + info.impl +
                     ", version: " + info.version);
        service2ServiceInfo.put(info.name, info);

        if (defaultName != null) {
            Logger.v(TAG, "Register service: " + defaultName +
                    ", api: " + info.api +
                    ", impl: " + info.impl +
                    ", version: " + info.version);
            service2ServiceInfo.put(defaultName, info);
        }
    }

    private static class ServiceInfo {
        String name;
        String api;
        String impl;
        /**
         * Set lazily by generateServiceInstance and reused by every later findService call for any
         * name bound to this description.
         */
        Object instance;
        int version;
        String pluginName;

        private static ServiceInfo newInstance(String name, String api, String impl, int version, String pluginName) {
            ServiceInfo info = new ServiceInfo();
            info.name = name;
            info.api = api;
            info.impl = impl;
            info.version = version;
            info.pluginName = pluginName;
            return info;
        }

        String description() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("name: ").append(name);
            sb.append(", api: ").append(api);
            sb.append(", impl: ").append(impl);
            sb.append(", version: ").append(version);
            sb.append(", pluginName: ").append(pluginName);
            sb.append("}");

            return sb.toString();
        }
    }
}
