/*
 * Framework variant that installs itself as the singleton for one dynamic APK path and can
 * substitute previously used proxy activity and service classes. Callers enable it first and then
 * register the old proxy names. generateInterceptor routes those names through the class finder.
 * loadPlugin installs the wrapper loader, injects the APK's resources, rewrites ProxyManager's
 * proxy fields, and then reports completion.
 */
package com.elrotec.framework.compatible;

import com.elrotec.framework.foundation.Framework;
import com.elrotec.framework.foundation.Interceptor;
import com.elrotec.framework.foundation.MixedResources;
import com.elrotec.framework.foundation.PluginClassFinder;
import com.elrotec.framework.foundation.PluginLoadListener;
import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.proxy.ProxyManager;
import com.elrotec.framework.utils.FileUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ParasiticFramework extends Framework {

    private static final String TAG = "ParasiticFramework";

    private String dynamicApkPath;

    static String oldProxyActivityClass = null;
    static List<String> oldProxyServiceClasses = null;

    private static boolean enabled = false;

    /**
     * Only the first call takes effect. Later calls with a different path are ignored.
     */
    public static void enable(String dynamicApkPath) {
        if (!enabled) {
            instance = new ParasiticFramework(dynamicApkPath);

            enabled = true;
        }
    }

    /**
     * Calls made before enable are ignored, so enable must come first.
     */
    public static void useOldProxyActivity(String className) {
        if (enabled)
            oldProxyActivityClass = className;
    }

    public static void useOldProxyService(List<String> classNames) {
        if (enabled)
            oldProxyServiceClasses = classNames;
    }

    private ParasiticFramework(String dynamicApkPath) {
        this.dynamicApkPath = dynamicApkPath;
    }

    @Override
    protected Interceptor generateInterceptor() {
        // The interceptor is parented on the parent of the application's class loader, not on that
        // loader itself.
        CustomizedInterceptor interceptor = new CustomizedInterceptor(application.getClassLoader().getParent());

        if (null != oldProxyActivityClass)
            interceptor.registerCustomizedClass(oldProxyActivityClass);

        if (null != oldProxyServiceClasses) {
            for (String clazz : oldProxyServiceClasses)
                interceptor.registerCustomizedClass(clazz);
        }

        return interceptor;
    }

    @Override
    protected void loadPlugin(PluginClassFinder classFinder, PluginLoadListener listener) {
        // The wrapper searches the loader that loaded this class. It is given no native library
        // path and has the application loader as its parent.
        classFinder.onPulginInstalled(new OldClassLoaderWrapper(getClass().getClassLoader(), dynamicApkPath,
                FileUtil.getFilePath(dynamicApkPath), null, application.getClassLoader()));

        List<String> path = new ArrayList<>();
        path.add(dynamicApkPath);
        MixedResources.inject(application, path);

        hookProxyManager();

        // Completion is reported even when hooking failed, because hookProxyManager only logs its
        // errors.
        listener.onLoadFinished();
    }

    // Replaces the proxy classes held by ProxyManager with the old ones via reflection.
    private void hookProxyManager() {
        try {
            if (null != oldProxyActivityClass) {
                Class cls = Class.forName(oldProxyActivityClass);
                Field fld = ProxyManager.class.getDeclaredField("proxyActivity");
                fld.setAccessible(true);

                fld.set(ProxyManager.getInstance(), cls);
            }

            if (null != oldProxyServiceClasses) {
                // Classes are pushed in list order, so the last listed service class ends up on
                // top.
                Stack<Class> substitute = new Stack<Class>();

                for (String clazz : oldProxyServiceClasses) {
                    Class cls = Class.forName(clazz);

                    substitute.push(cls);
                }

                Field fld = ProxyManager.class.getDeclaredField("proxyServices");
                fld.setAccessible(true);

                // The stack replaces the field wholesale. If this step fails, an activity field
                // set earlier stays changed.
                fld.set(ProxyManager.getInstance(), substitute);
            }
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, "hook proxymanager fail: ", e);
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "hook proxymanager fail: ", e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "hook proxymanager fail: ", e);
        }
    }
}
