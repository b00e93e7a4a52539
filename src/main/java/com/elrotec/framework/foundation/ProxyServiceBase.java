/*
 * Host service that stands in for a plugin service. On its first start it uses a ProxyBase to
 * build the plugin's BasePluginService, wires it to this service and forwards onCreate. It then
 * relays onStartCommand, bind, rebind, unbind and destroy to that object by reflection. Resources
 * and assets come from MixedResources when it has one, and bind-related calls do nothing until a
 * start has created the remote service.
 */
package com.elrotec.framework.foundation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.IBinder;

import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.proxy.ProxyManager;

public class ProxyServiceBase extends Service {
    private static final String TAG = "ProxyService";
    private ProxyBase base = null;

    public String getActualServiceClassName() {
        return base != null ? base.getRemoteClassName() : null;
    }

    /**
     * Returns null when ProxyManager has no proxy class for the intent; otherwise an intent aimed
     * at that proxy.
     */
    public static Intent generateProxyIntent(Context context, Intent intent) {
        Class proxyCls = ProxyManager.getInstance().getProxyClass(intent);
        if (proxyCls == null) {
            return null;
        } else {
            return ProxyBase.generateProxyIntent(context, intent, proxyCls);
        }
    }

    @Override
    public Resources getResources() {
        if (null == MixedResources.getResource()) {
            return super.getResources();
        } else {
            return MixedResources.getResource();
        }
    }

    @Override
    public AssetManager getAssets() {
        if (null == MixedResources.getResource()) {
            return super.getAssets();
        } else {
            return MixedResources.getResource().getAssets();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Every path returns START_NOT_STICKY, whatever the plugin's own onStartCommand returns.
        int res = Service.START_NOT_STICKY;

        // The remote service is created, wired and given onCreate only on the first start. Later
        // starts reuse it and only forward onStartCommand.
        if (base == null) {
            // Proxy service started, setup remote component
            base = new ProxyBase();
            if (base.generateRemoteComponent(intent) == null) {
                Logger.w(TAG, "Generate remote component failed, remote component is null");
                // Clearing base lets the next start attempt the whole setup again.
                base = null;
                return res;
            } else if (!(base.remoteComponent instanceof BasePluginService)) {
                Logger.w(TAG, "Generate remote component failed, remote component is not " +
                        "kind of BasePluginService");
                base = null;
                return res;
            }

            // Proxy, base context and extras are set before onCreate is forwarded, so the plugin's
            // onCreate can already use them.
            BasePluginService remoteService = (BasePluginService)(base.remoteComponent);
            remoteService.setProxy(this);
            remoteService.setBaseContext(this);
            remoteService.setExtras(base.extraBundle);
            base.onLifeCycleMethod("onCreate", null, null);
        }

        Logger.d(TAG, "Proxy service started, remote component: " + base.getRemoteClassName() + ", proxy: " + this.getClass());
        // flags and startId are boxed into the Object array; reflection unboxes them to match the
        // int parameter types.
        base.onLifeCycleMethod("onStartCommand",
                new Class[]{Intent.class, int.class, int.class},
                new Object[]{intent, flags, startId});

        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (base == null) {
            // Proxy service destroyed, remote not setup, ignore
            Logger.w(TAG, "Service not successfully start, destroy nothing: " + this);
            return;
        }

        // Proxy service destroyed, pass to remote
        base.onLifeCycleMethod("onDestroy", null, null);
        // The remote's onDestroy runs before the proxy is released, and base is cleared so a later
        // start builds a fresh remote.
        ProxyManager.getInstance().releaseProxyService(this);
        base = null;
    }

    public void onRebind(Intent intent) {
        if (base == null) {
            Logger.w(TAG, "Service must be started before rebind: " + this);
            return;
        }

        base.onLifeCycleMethod("onRebind",
                new Class[] {Intent.class},
                new Object[] {intent});
    }

    /**
     * A service that is only bound and never started has no remote, so binding it yields null.
     */
    public IBinder onBind(Intent intent) {
        if (base == null) {
            Logger.w(TAG, "Service must be started before bind: " + this);
            return null;
        }

        return (IBinder) base.onLifeCycleMethod("onBind",
                new Class[] {Intent.class},
                new Object[] {intent});
    }

    public boolean onUnbind(Intent intent) {
        if (base == null) {
            Logger.w(TAG, "Service must be started before unbind: " + this);
            return false;
        }

        Boolean result = (Boolean) base.onLifeCycleMethod("onUnbind",
                new Class[] {Intent.class},
                new Object[] {intent});
        // A null result, from a missing method or a swallowed failure, becomes false.
        return result != null && result;
    }
}
