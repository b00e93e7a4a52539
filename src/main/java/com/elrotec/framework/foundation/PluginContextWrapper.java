/*
 * Makes a plugin context use the injected mixed resources once they exist, and routes activity and
 * service starts through proxy intents.
 */
package com.elrotec.framework.foundation;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;

class PluginContextWrapper extends ContextWrapper {

    PluginContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Resources getResources() {
        // Before MixedResources.inject() has run this is null, so the base context's resources are
        // used.
        if (MixedResources.getResource() == null) {
            return super.getResources();
        }
        return MixedResources.getResource();
    }

    @Override
    public AssetManager getAssets() {
        if (MixedResources.getResource() == null) {
            return super.getAssets();
        }
        return MixedResources.getResource().getAssets();
    }

    @Override
    public void startActivity(Intent intent) {
        // A null proxy intent means no proxy is needed, and the original intent is started
        // unchanged.
        Intent proxyIntent = ProxyActivityBase.generateProxyIntent(getBaseContext(), intent);
        if (null == proxyIntent) {
            super.startActivity(intent);
        } else {
            super.startActivity(proxyIntent);
        }
    }

    @Override
    public ComponentName startService(Intent intent) {
        Intent proxyIntent = ProxyServiceBase.generateProxyIntent(getBaseContext(), intent);
        if (null == proxyIntent) {
            return super.startService(intent);
        } else {
            return super.startService(proxyIntent);
        }
    }
}
