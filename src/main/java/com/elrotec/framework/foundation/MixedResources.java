package com.elrotec.framework.foundation;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.elrotec.framework.hack.AndroidHack;
import com.elrotec.framework.hack.SysHacks;
import com.elrotec.framework.plugable.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * To all of the plugin, we will prepare a composed resource for all of the plugin activity.
 * So that the plugin can read the host resource and other's plugin resource with simple way.
 */
public class MixedResources extends Resources {

    /**
     * The singleton instance for mixed resource.
     * It is injected into the host application by {@link AndroidHack#injectResources}.
     */
    private static MixedResources resource = null;
    private static final String TAG = "MixedResource";
    private Resources originResource = null;

    /**
     * Private construct, declare the {@AssetManager} object which have
     * multi asset path, defined in {@link #inject}, and let the system do the load work.<br/>
     *
     * @param assets
     * @param metrics
     * @param config
     */
    private MixedResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    /**
     * Generate plugin mixed resource, the method use the source dir of host application
     * and all of the opened plugin's apk file. Detail of process as below: <br/>
     * 1. Create AssetManager instance, with multi asset path of plugin or host. <br/>
     * 2. Prepare the display metrics and application configuration from host. <br/>
     * 3. Create MixedResource instance, and do the {@link AndroidHack} injection operation.
     *
     * @param application
     * @param pluginPaths
     */
    @SuppressWarnings("deprecation")
    public static void inject(Application application, Collection<String> pluginPaths) {
        try {
            // Create a new AssetManager instance and point it to the resources installed under
            AssetManager assets = AssetManager.class.newInstance();
            // the source dir of current plugin's host apk and plugin apk
            Method addAssetPath = assets.getClass().getMethod("addAssetPath", String.class);
            // Plugin apk paths are added first and the host's own apk last, all into one
            // AssetManager.
            for (String apkPath : pluginPaths) {
                addAssetPath.invoke(assets, apkPath);
            }
            addAssetPath.invoke(assets, application.getApplicationInfo().sourceDir);
            // Create a new Resource instance, with the new AssetManager instance.
            resource = new MixedResources(assets, application.getResources().getDisplayMetrics(), application
                    .getResources().getConfiguration());
            // The host's original Resources are kept so that getConfiguration follows the host's
            // current configuration, not the copy passed in at construction.
            resource.originResource = SysHacks.ContextImpl_mResources.get(application.getBaseContext());
            // Inject into host's Application instance.
            AndroidHack.injectResources(application, resource);
        } catch (InstantiationException e) {
            Logger.e(TAG, "Mixed host resource and plugin resource failed:", e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "Mixed host resource and plugin resource failed:", e);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "Mixed host resource and plugin resource failed:", e);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "Mixed host resource and plugin resource failed:", e);
        } catch (Exception e) {
            Logger.e(TAG, "Mixed host resource and plugin resource failed:", e);
        }

    }

    /**
     * This is null until inject has got as far as building the instance.
     */
    public static MixedResources getResource() {
        return resource;
    }

    @Override
    public Configuration getConfiguration() {
        // originResource is null until inject sets it, so until then the configuration given at
        // construction is used.
        return originResource != null ? originResource.getConfiguration() : super.getConfiguration();
    }

}
