/*
 * A host Activity that stands in for a plugin activity. In onCreate it builds the plugin's
 * BasePluginActivity from the intent through ProxyBase, sets this activity as its proxy and base
 * context, and passes on the extras. After that, each lifecycle callback calls super first and
 * then forwards to the plugin by method name through base.onLifeCycleMethod. Resources and assets
 * come from MixedResources once they exist, and from the host before that. generateProxyIntent
 * turns a plugin intent into one aimed at the matching proxy class.
 */
package com.elrotec.framework.foundation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.proxy.ProxyManager;
import com.elrotec.framework.versionsafe.AvailableAfterVersion;

/**
 * 代理的Activity生命周期处理类
 *
 */

public class ProxyActivityBase extends Activity {
    // 日志Tag(ProxyActivityBase)
    private static final String TAG = "ProxyActivityBase";

    // 生命周期处理类
    private ProxyBase base = new ProxyBase();

    /**
     * 将传入的引用类型的Plugin Intent转换成Proxy自有的类型Intent,用于直接调用到Proxy内组件
     *
     * @param context 生成Intent需要用到的上下文
     * @param intent  需要调用的Plugin的Intent
     * @return plugin对应的Proxy Intent
     */
    public static Intent generateProxyIntent(Context context, Intent intent) {
        // 获取Plugin对应的Proxy类
        Class<?> proxyClazz = ProxyManager.getInstance().getProxyClass(intent);
        // Callers get null when no proxy class is registered for the intent and must handle that
        // case.
        if (null == proxyClazz) {
            return null;
        }
        // 生成对应的Intent
        Intent proxyIntent = ProxyBase.generateProxyIntent(context, intent, proxyClazz);

        // 若是非Activity调用,则添加FLAG_ACTIVITY_NEW_TASK
        if (!(context instanceof Activity)) {
            // setFlags replaces any flags already on proxyIntent with just NEW_TASK, which a
            // non-Activity context needs to start an activity.
            proxyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return proxyIntent;
    }

    @Override
    public Resources getResources() {
        // 若尚未加载完毕混合资源, 则调用父类方法
        if (null == MixedResources.getResource()) {
            // Before the mixed resources are built, the host's own resources are used.
            return super.getResources();
        }

        // 返回对象的资源对象
        return MixedResources.getResource();
    }

    @Override
    public AssetManager getAssets() {
        // 若尚未加载完毕混合资源, 则调用父类方法
        if (null == MixedResources.getResource()) {
            return super.getAssets();
        }

        // 返回对象的Assets
        return MixedResources.getResource().getAssets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate always runs first, even if the activity later stops setting up the
        // plugin.
        super.onCreate(savedInstanceState);

        // 确保PluginManager已经加载完毕，否则不再继续创建
        if (!ProxyBase.checkActivityConsistence(this, savedInstanceState)) {
            return;
        }

        // 生成对应的插件Activity对象
        Object remote = base.generateRemoteComponent(getIntent());
        // If no plugin object can be built, the activity stays up with nothing wired to it.
        if (null == remote) {
            Logger.w(TAG, "Cannot create plugin activity, remote component is null");
            return;
        } else {
            Logger.d(TAG, "Proxy activity created, remote component: " + base.getRemoteClassName() + ", proxy: " + getClass());
        }

        // Only BasePluginActivity subclasses can be wired to this proxy; any other remote object
        // is left unused.
        if (!(base.remoteComponent instanceof BasePluginActivity)) {
            Logger.w(TAG, "Cannot create activity, remote component is not kind of BasePluginActivity");
            return;
        }

        BasePluginActivity remoteActivity = (BasePluginActivity) (base.remoteComponent);
        // The proxy, base context and extras are all set before the plugin's onCreate, so the
        // plugin can use them there.
        remoteActivity.setProxy(this);
        remoteActivity.setBaseContext(this);
        remoteActivity.setExtras(base.extraBundle);

        // 调用Plugin的onCreate方法,传入savedInstanceState
        base.onLifeCycleMethod("onCreate", new Class[]{Bundle.class}, new Object[]{savedInstanceState});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The activity result is passed to the plugin after the host's own handling.
        base.onLifeCycleMethod("onActivityResult", new Class[]{int.class, int.class, Intent.class}, new Object[]{requestCode,
                resultCode, data});
    }

    @AvailableAfterVersion("0.6.7")
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This callback exists only from API 23, hence TargetApi(23).
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        base.onLifeCycleMethod("onRequestPermissionsResult", new Class[]{int.class, String[].class, int[].class},
                new Object[]{requestCode, permissions, grantResults});
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Callbacks with no arguments pass null for both the types and the values.
        base.onLifeCycleMethod("onStart", null, null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        base.onLifeCycleMethod("onRestart", null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        base.onLifeCycleMethod("onResume", null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        base.onLifeCycleMethod("onPause", null, null);
    }

    @Override
    protected void onStop() {
        super.onStop();

        base.onLifeCycleMethod("onStop", null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        base.onLifeCycleMethod("onDestroy", null, null);
    }

    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // super.onKeyDown is not called; the answer is whatever the plugin returns, and a null is
        // read as false.
        Boolean ret = (Boolean) base.onLifeCycleMethod("onKeyDown", new Class[]{int.class, KeyEvent.class}, new Object[]{keyCode,
                event});

        return (null == ret) ? false : ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        base.onLifeCycleMethod("onConfigurationChanged", new Class[]{Configuration.class}, new Object[]{newConfig});
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded after super, so the plugin writes into the same outState the framework has
        // already filled.
        base.onLifeCycleMethod("onSaveInstanceState", new Class[]{Bundle.class}, new Object[]{outState});
    }
}
