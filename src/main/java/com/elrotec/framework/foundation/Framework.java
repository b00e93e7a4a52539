package com.elrotec.framework.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elrotec.framework.config.ConfigType;
import com.elrotec.framework.config.CustomizedConfig;
import com.elrotec.framework.config.FixedConfig;
import com.elrotec.framework.hack.AssertionArrayException;
import com.elrotec.framework.hack.SysHacks;
import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.proxy.ProxyManager;
import com.elrotec.framework.utils.PersistenceUtil;
import com.elrotec.framework.utils.ReflectionUtil;
import com.elrotec.framework.utils.ThreadUtil;
import com.elrotec.framework.versionsafe.AvailableAfterVersion;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * (singleton)Framework is the entry of Odin. You can do some common operations
 * by using it. <br/>
 * All public methods of it can be called after {@link #init}, and may be others
 * after that.<br/>
 * Some methods can be called before application startup, and it is not need to
 * do initialization before you use it, <br/>
 * detail information for these methods, see annotation description for each
 * method. <br/>
 */
public class Framework {
    /**
     * Listener to learn whether the init process end is success.
     */
    public static interface OnInitListener {
        /**
         * This method will be called when init process finished.
         *
         * @param success
         *            if init process success, true is returned. Otherwise,
         *            false is returned.
         */
        void onInit(boolean success);
    }

    /**
     * Listener to learn process end situation for plugin commit operation.
     */
    public static interface OnCommitPluginListener {
        /**
         * This method will be called when commit operation finished.
         *
         * @param success
         *            if operation success, true is returned. Otherwise, false
         *            is returned.
         */
        void onCommitResult(boolean success);
    }

    /**
     * Listener to learn service find situation by {@link #findService}
     */
    /**
     * 服务调用监听。
     * 用来响应服务调用的结果。
     */
    public static interface OnServiceFindListener {
        /**
         * This method will be called if some service find by
         * {@link #findService}.
         *
         * @param service
         *            the service who should do something
         */
        void onFind(Object service);

        /**
         * This method will be called if no service find by
         * {@link #findService}.
         */
        void onNotFind();
    }

    // 默认的应用初始化入口
    private Application application = null;
    // 类初始化控制类
    private Interceptor interceptor = null;
    // 定制的类初始化控制类
    private CustomizedInterceptor customizedInterceptor = null;
    // 插件管理器
    private PluginCenter pluginCenter = null;
    // 服务管理器
    private ServiceCenter serviceCenter = null;

    // 初始化状态控制常量
    // 未初始化
    private static final int INIT_STATE_UNINITED = -1;
    // 初始化中
    private static final int INIT_STATE_PROCESSING = 1;
    // 初始化完成
    private static final int INIT_STATE_FINISHED = 0;

    // 日志标记
    private static final String TAG = "Framework";
    // 单例对象
    private static final Framework instance = new Framework();
    // 初始化状态
    private int initState = INIT_STATE_UNINITED;
    // 初始化监听器
    private final List<OnInitListener> initListeners = new ArrayList<OnInitListener>();

    private Framework() {
        // Nothing need to do.
    }

    /**
     * Return singleton instance of Framework
     * 获取单例对象实例。
     * @return Framework object
     */
    public static Framework getInstance() {
        return instance;
    }

    /**
     * Init framework, mostly should be called when application start. In this
     * method, will do these operations: <br/>
     * 1. Install internal class interceptor <br/>
     * 2. Do environment check and bootstrapping, the latter is needed for user
     * user defined extension support. <br/>
     * 3. Install plugins which activated. <br/>
     * Other public method cannot used before init process success. <br/>
     * <br/>
     * You can do some cleanup in {OnInitListener}. Any concurrent running
     * initialization process will get result about this single initialization
     * process who cause launch it. <br/>
     *
     * @param context
     *            any
     *            {@link android.content.Context}
     *            will do. But application cannot be extracted, init process
     *            will be treat as failed.
     * @param listener
     *            listener used to learn init result. Detail information see
     *            description of {@link Framework.OnInitListener}
     */
    /**
     * Interceptor
     * 1.将所有插件的服务记录到内存
     * 2.会将所有的预处理类注册到拦截器，所有插件进行的初始化，一开始就会走到拦截器。
     * 3.初始化插件。
     */
    public void init(Context context, OnInitListener listener) {
        // The listener is queued before any state check, so a caller arriving while another init
        // is running gets the same result as that run, and a caller arriving after success is
        // answered at once.
        initListeners.add(listener);
        Logger.d(TAG, "Init process go go go!");
        if (this.initState == INIT_STATE_PROCESSING) {
            Logger.d(TAG, "Another init process is running, notify result later");
            return;
        }
        if (this.initState == INIT_STATE_FINISHED) {
            Logger.d(TAG, "Init process already finished");
            notifyInitResult(true);
            return;
        }
        if (context == null) {
            Logger.e(TAG, "Cannot init framework, context is null");
            notifyInitResult(false);
            return;
        }
        if (!ThreadUtil.isMainThread()) {
            Logger.e(TAG, "Init process must run on main thread");
            notifyInitResult(false);
            return;
        }
        long startTime = System.currentTimeMillis();
        ThreadUtil.prepareForRun();
        // The reflection tool must be ready before extractApplication, whose fallback path uses
        // SysHacks.
        if (!initHackTool()) {
            Logger.e(TAG, "Create reflection tool failed, init process terminated");
            notifyInitResult(false);
            return;
        }
        if (!extractApplication(context)) {
            Logger.e(TAG, "Create reflection tool failed, init process terminated");
            notifyInitResult(false);
            return;
        }
        // 创建Preference
        PersistenceUtil.init(this.application);
        // 创建Interceptor拦截器
        this.interceptor = generateInterceptor();
        // This also fails when generateInterceptor returned null because no application was set.
        if (!injectInterceptor(this.interceptor)) {
            Logger.e(TAG, "Install interceptor failed, init process terminated");
            notifyInitResult(false);
            return;
        }
        // 创建了查找class的类。pluginCenter把相关信息会给classFinder。
        PluginClassFinder classFinder = new PluginClassFinder();
        // 配置classFinder
        this.interceptor.setClassFinder(classFinder);
        // One finder instance is shared by the interceptor, the proxy classes and, through
        // loadPlugin, the plugin center. What the plugin center reports to the finder is then seen
        // by all of them.
        ProxyBase.classFinder = classFinder;
        ProxyManager.classFinder = classFinder;
        //创建一个上下文的包装类
        PluginContextWrapper pluginContext = new PluginContextWrapper(this.application);
        //创建了一个服务中心。
        this.serviceCenter = new ServiceCenter(pluginContext, classFinder);
        //预处理类调用后，告知插件服务中心提供的预处理服务可用了。
        this.interceptor.setObserver(this.serviceCenter);
        //获取预处理类list
        List<String> classes = (List<String>) CustomizedConfig.getInstance().getConfig(ConfigType.InterceptClass);
        // The configured intercept list is read only once, here. A later config call for
        // InterceptClass has no effect until interceptClasses is called.
        if (classes != null) {
            //预拦截的类
            interceptClassesInner(classes);
        }
        // The state becomes PROCESSING only here, just before the asynchronous plugin load. Every
        // earlier failure leaves it UNINITED, so a later init call starts over.
        this.initState = INIT_STATE_PROCESSING;
        loadPlugin(classFinder, new PluginLoadListener() {

            @Override
            public void onLoadFinished() {
                // startTime is captured by this callback, so the elapsed time covers the whole
                // init including the asynchronous load.
                long finishTime = System.currentTimeMillis();
                Logger.d(TAG, "Load plugin(s) finished, init process is success" + ", last "
                        + (finishTime - startTime) + " ms");
                // The state is set to FINISHED before the listeners run, so a listener can call
                // public methods that return null or do nothing until init has finished.
                Framework.this.initState = INIT_STATE_FINISHED;
                // This runs only after the state is FINISHED.
                Logger.attachService();
                notifyInitResult(true);
            }

        });
    }

    /**
     * Return whether framework is initialized. Sometime this information is
     * helpable for you to do next operation.<br/>
     * <br/>
     * Note If you want to do something about framework, you can add a
     * {@link Framework.OnInitListener} when use {@link #init}<br/>
     * This method is available after version 0.9.8 <br/>
     *
     * @return boolean true(already initialized) or false(without initialize)
     * @return Framework是否初始化完成。
     */
    @AvailableAfterVersion("0.9.8")
    public boolean isInitialized() {
        return this.initState == INIT_STATE_FINISHED;
    }

    /**
     * Get information list of loaded plugin(s).
     */
    /**
     * 获取已加载的插件的信息
     * @return 插件信息列表
     */
    public List<PluginInfo> getLoadedPluginInfo() {
        // Before init has finished this returns null, not an empty list.
        if (this.initState != INIT_STATE_FINISHED) {
            return null;
        }
        List<PluginInfo> infos = new ArrayList<PluginInfo>();
        for (PluginDetailInfo detail : this.pluginCenter.getActivatedPluginInfo()) {
            infos.add(detail.toInfo());
        }
        return infos;
    }

    /**
     * Return plugin content (jar included) input stream.
     *
     * @param pluginInfo
     */
    /**
     * 获取已加载的插件的File输入流
     * @param pluginInfo 插件信息
     */
    public InputStream getLoadedPluginStream(PluginInfo pluginInfo) {
        if (this.initState != INIT_STATE_FINISHED) {
            return null;
        }
        return this.pluginCenter.getInstalledPluginStream(pluginInfo);
    }

    /**
     * Commit pending plugin state to activated. Plugin file should be able to
     * open, and the command id should be different with current from new
     * plugin's meta.
     */
    /**
     * 提交插件文件
     * @param pluginFile 插件文件
     */
    public void commitPendingPlugin(File pluginFile) {
        commitPendingPlugin(pluginFile, null);
    }

    /**
     * Commit pending plugin state to activated. Plugin file should be able to
     * open, and the command id should be different with current from new
     * plugin's meta. The shortest way to learn the result of commit operation
     * is add a {@link OnCommitPluginListener} object.
     */
    /**
     * 提交插件到已激活状态
     * @param pluginFile 插件File
     * @param listener 插件文件安装结果的监听器
     */
    @AvailableAfterVersion("0.9.0")
    public void commitPendingPlugin(File pluginFile, final OnCommitPluginListener listener) {
        // Before init has finished the call is dropped and the listener is never called.
        if (this.initState != INIT_STATE_FINISHED) {
            return;
        }
        if (!pluginFile.exists()) {
            Logger.v(TAG, "Plugin file not exist, no need commit: " + pluginFile.getName());
            if (listener != null) {
                listener.onCommitResult(false);
            }
            return;
        }
        // The listener is wrapped only when it is not null, so the inner callback never calls
        // through a null listener.
        this.pluginCenter.commitPendingPlugin(pluginFile, listener == null ? null : new PluginCenter.CommitListener() {
            @Override
            public void onResult(boolean success) {
                listener.onCommitResult(success);
            }
        });
    }

    /**
     * Find the service by name(not application name) and type. <br/>
     * If someone implement the service provides, will select one of which <br/>
     * in the order of version desc. <br/>
     *
     * @param serviceName 服务的名称
     * @param interfaceName 服务所在的类名
     */
    /**
     * 查找服务
     * 不需要指定服务的版本号。
     * @param serviceName 服务名
     * @param interfaceName 服务的类对象名称
     * @return Object对象
     */
    public Object findService(String serviceName, String interfaceName) {
        // The shorter overloads pass a null service name and a version of 0.
        return findService(serviceName, interfaceName, 0);
    }

    /**
     * Find the service by type. <br/>
     * If someone implement the service provider, selecting one from them. <br/>
     * the order is version desc.
     */
    /**
     * 根据类名查找服务。
     * 不需要服务名及版本号。
     * @param interfaceName 类名。
     * @return 查找出来的Object
     */
    public Object findService(String interfaceName) {
        return findService(null, interfaceName);
    }

    /**
     * LazyLoad find the service by name and type. <br/>
     * If someone implement the service provides, will select one of which <br/>
     * in the order of version desc. <br/>
     */
    /**
     * 懒加载方法——查找服务
     * @param serviceName 服务名
     * @param interfaceName 服务的类名
     * @param listener 监听
     */
    public void findService(String serviceName, String interfaceName, OnServiceFindListener listener) {
        findService(serviceName, interfaceName, listener, 0);
    }

    /**
     * LazyLoad Find the service by type. <br/>
     * If someone implement the service provider, selecting one from them. <br/>
     * the order is version desc.
     */
    /**
     * 查找服务(根据类名)
     * @param interfaceName 需要查找的类名
     * @param listener 监听
     */
    public void findService(String interfaceName, OnServiceFindListener listener) {
        findService(null, interfaceName, listener);
    }

    /**
     * Find the service by name, type and version. <br/>
     * Only if someone's version is same with your's will success. <br/>
     * @param serviceName 服务名称
     * @param interfaceName 服务的类名
     * @param version 需要先插件类的版本
     */
    /**
     * 找到接口的实现类。
     * 警惕传过来的version与返回的可能不一致
     * @param serviceName 服务名
     * @param interfaceName 服务的类名
     * @param version
     * @return 返回类的实现。（可能会忽略掉version）
     */
    public Object findService(String serviceName, String interfaceName, int version) {
        if (this.initState != INIT_STATE_FINISHED) {
            return null;
        }
        return this.serviceCenter.findService(serviceName, interfaceName, version);
    }

    /**
     * Find the service by type and version. <br/>
     * Only if someone's version is same with your's will success.<br/>
     */
    /**
     * 查找服务
     * @param interfaceName 服务的类名
     * @param version 需要的版本号
     * @return 对象
     */
    public Object findService(String interfaceName, int version) {
        return findService(null, interfaceName, version);
    }

    /**
     * LazyLoad find the service by name, type and version.<br/>
     * Version should be same with your's.<br/>
     *
     * @see {
     * @link #findService(String, String,
     * Framework.OnServiceFindListener)}
     */
    /**
     * 懒加载接口。
     * @param serviceName 服务名
     * @param interfaceName 服务的类名
     * @param listener 结果监听
     * @param version 版本
     */
    public void findService(String serviceName, String interfaceName, OnServiceFindListener listener,
            int version) {
        // The lookup is synchronous: the listener is called on the caller's thread before this
        // method returns. A null listener means the result is discarded.
        Object service = findService(serviceName, interfaceName, version);

        if (service != null && listener != null)
        {
            listener.onFind(service);
        } else if (service == null && listener != null)
        {
            listener.onNotFind();
        }
    }

    /**
     * Simpler way to find the service. <br/>
     *
     * @see {
     * @link #findService(String, Framework.OnServiceFindListener, int)}
     */
    public void findService(String interfaceName, OnServiceFindListener listener, int version) {
        findService(null, interfaceName, listener, version);
    }

    /**
     * Find the service by name, type to check whether service exsit. <br/>
     * <br/>
     *
     * @see {
     * @link #findService(String, String)}
     */
    /**
     *
     * @param serviceName 服务名
     * @param interfaceName 服务的类名
     * @return 服务是否可用
     */
    public boolean isServiceAvailable(String serviceName, String interfaceName) {
        return isServiceAvailable(serviceName, interfaceName, 0);
    }

    /**
     * Find the service by type to check whether service exsit. <br/>
     * Simpler way to find the service. <br/>
     *
     * @see {
     * @link #findService(String)}
     */
    public boolean isServiceAvailable(String interfaceName) {
        return isServiceAvailable(interfaceName, 0);
    }

    /**
     * Find the service by name, type and version to check whether service
     * exsit. <br/>
     *
     * @see {
     * @link #findService(String, String, int)}
     */
    public boolean isServiceAvailable(String serviceName, String interfaceName, int version) {
        // Availability is just a lookup that returned something, so it is false before init has
        // finished.
        return findService(serviceName, interfaceName, version) != null;
    }

    /**
     * Find the service by type and version to check whether service exsit. <br/>
     * Simpler way to find the service. <br/>
     *
     * @see {
     * @link #findService(String, int)}
     */
    public boolean isServiceAvailable(String interfaceName, int version) {
        return findService(interfaceName, version) != null;
    }

    /**
     * Get the version of framework.<br/>
     * This method available after version 0.4.0.
     */
    @AvailableAfterVersion("0.4.0")
    public String getVersion() {
        return FixedConfig.VERSION;
    }

    /**
     * Output detail information for framework.<br/>
     * This method available after version 0.9.3.
     * 框架输出的诊断信息。
     */
    @AvailableAfterVersion("0.9.3")
    public void status() {
        Logger.d(TAG, "Framework status begin to output");
        Logger.d(TAG, "Version: " + getVersion() + ", init state: " + this.initState
                + ", application: " + this.application);
        // This logs each loader from this class's own loader up to the root, including the
        // injected interceptors.
        ClassLoader loader = getClass().getClassLoader();
        String logInfo = "Classloader chain: " + loader;
        while (loader.getParent() != null) {
            loader = loader.getParent();
            logInfo += " -> " + loader;
        }
        Logger.d(TAG, logInfo);
        if (this.customizedInterceptor != null) {
            this.customizedInterceptor.status();
        }
        if (this.pluginCenter != null) {
            this.pluginCenter.status();
        }
        if (this.serviceCenter != null) {
            this.serviceCenter.status();
        }
        Logger.d(TAG, "Framework status end output");
    }

    /**
     * Check plugin file whether it is valid,return true if valid, false when
     * not.<br/>
     * This method available after version 0.9.1.
     * 检查插件的格式的有效性
     * @param pluginFile
     */
    @AvailableAfterVersion("0.9.1")
    public boolean checkPluginFormatValidation(File pluginFile) {

        // Only the file name is passed, not the full path.
        PluginDetailInfo detail = PluginDetailInfo.fetch(pluginFile.getName(), true);
        if (detail == null) {

            Logger.i(TAG, "Plugin file format is not valid: " + pluginFile.getName());

            return false;
        }
        return true;
    }

    /**
     * Config for framework after {@link #init}. <br/>
     * This method available after version 0.9.1.
     * @param type 配置key
     * @param value 配置数值
     */
    @AvailableAfterVersion("0.9.1")
    public void config(ConfigType type, Object value) {
        // The value is written to the shared CustomizedConfig, and this works whatever the init
        // state.
        CustomizedConfig.getInstance().setConfig(type, value);
    }

    /**
     * Intercept the specified class from framework to plugin application,
     * pluginless.<br/>
     *
     * @param classNames
     *            classname list,such as com.android.util.UIUtils.You can pass
     *            the empty list for clear the cache intercept classes.<br/>
     *            if the list is null,nothing will be done.<br/>
     *            This method available after version 0.7.0. <br/>
     * @param 需要进行预处理到类对象
     */
    @AvailableAfterVersion("0.7.0")
    public void interceptClasses(List<String> classNames) {
        // Calls made before init has finished are dropped, not queued. An empty list is passed
        // through to the customized interceptor.
        if (this.initState != INIT_STATE_FINISHED) {
            return;
        }
        if (null == classNames) {
            return;
        }
        interceptClassesInner(classNames);
    }

    /**
     * Intercept the specified class from framework to plugin application,
     * pluginless.<br/>
     *
     * @param 需要预处理的类名称
     */
    @AvailableAfterVersion("0.7.1")
    public void interceptClass(String className) {
        if (this.initState != INIT_STATE_FINISHED) {
            return;
        }
        List<String> classNames = new ArrayList<String>();
        classNames.add(className);
        interceptClassesInner(classNames);
    }

    /**
     * Convert the common android context to plugin android context.
     * <br/>
     * This operation will return a {@link PluginContextWrapper} object,
     * which will use plugin Resource to do load logic.
     *
     * @param 待兼容的上下文
     * @return 兼容后的上下文
     */
    /**
     * 提供将上下文对象转化为插件中使用的插件。
     * @param origin
     * @return 可以供插件使用的对象
     */
    public Context convertForPlugin(Context origin) {
        if (this.initState != INIT_STATE_FINISHED) {
            return null;
        }
        // A context that is already wrapped is returned as it is, so wrappers are never nested.
        if (origin instanceof PluginContextWrapper) {
            return origin;
        }
        return new PluginContextWrapper(origin);
    }

    /**
     * Start an activity, using the proxy intent if one can be generated.<br/>
     * This method available after version 0.9.6.
     */
    @AvailableAfterVersion("0.9.6")
    public void startActivity(Context context, Intent intent) {
        if (null == context) {
            Logger.w(TAG, "Activity can not be started, original context is null.");
            return;
        }
        if (null == intent) {
            Logger.w(TAG, "Activity can not be started, intent is null.");
            return;
        }
        // When no proxy intent can be made, the original intent is started unchanged.
        Intent proxyIntent = ProxyActivityBase.generateProxyIntent(context, intent);
        if (null == proxyIntent) {
            context.startActivity(intent);
        } else {
            context.startActivity(proxyIntent);
        }
    }

    /**
     * Start an activity for result, using the proxy intent if one can be
     * generated.<br/>
     * This method available after version 0.9.6.
     */
    @AvailableAfterVersion("0.9.6")
    public void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        if (null == activity) {
            Logger.w(TAG, "Activity can not be started for result, original activity is null.");
            return;
        }
        if (null == intent) {
            Logger.w(TAG, "Activity can not be started for result, intent is null.");
            return;
        }
        // When no proxy intent can be made, the original intent is used with the same request
        // code.
        Intent proxyIntent = ProxyActivityBase.generateProxyIntent(activity, intent);
        if (null == proxyIntent) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(proxyIntent, requestCode);
        }
    }

    /**
     * Start a service, using the proxy intent if one can be generated.<br/>
     * This method available after version 0.9.6.
     */
    @AvailableAfterVersion("0.9.6")
    public void startService(Context context, Intent intent) {
        if (null == context) {
            Logger.w(TAG, "Service can not be started, original context is null.");
            return;
        }
        if (null == intent) {
            Logger.w(TAG, "Service can not be started, intent is null.");
            return;
        }
        // When no proxy intent can be made, the original intent is started unchanged.
        Intent proxyIntent = ProxyServiceBase.generateProxyIntent(context, intent);
        if (null == proxyIntent) {
            context.startService(intent);
        } else {
            context.startService(proxyIntent);
        }
    }

    /**
     * Inner intercept classes. <br/>
     *
     * @param classNames
     *            classname list,such as com.android.util.UIUtils.<br/>
     */
    private void interceptClassesInner(List<String> classNames) {
        Logger.d(TAG, "Add intercept classes: " + classNames);
        // In init this runs only after injectInterceptor succeeded. Before that point there is
        // nothing to chain onto.
        if (null == this.interceptor) {
            Logger.d(TAG, "Add intercept classes failed, no interceptor found. ");
            return;
        }
        if (null == this.customizedInterceptor) {
            Logger.d(TAG, "Create and install customized interceptor");
            // The customized interceptor is created once, lazily. It takes the interceptor's old
            // parent, and the interceptor's "parent" field is then pointed at it. The chain
            // becomes PathClassLoader, then Interceptor, then CustomizedInterceptor, then the
            // original parent. Later calls only add class names.
            this.customizedInterceptor = new CustomizedInterceptor(this.interceptor.getParent());
            this.customizedInterceptor.setChildClassLoader(this.interceptor);
            this.customizedInterceptor.setClassFinder(this.interceptor.getClassFinder());
            try {
                ReflectionUtil.setFieldValue(this.customizedInterceptor.getChildClassLoader(),
                        "parent", this.customizedInterceptor, true);
            } catch (IllegalAccessException e) {
                Logger.e(TAG, "Install customized interceptor failed, illegal access");
            } catch (NoSuchFieldException e) {
                Logger.e(TAG, "Install customized interceptor failed, no such field");
            }
        }
        this.customizedInterceptor.addInterceptClasses(classNames);
    }

    /**
     * Generate ClassLoader(Interceptor) for intercept the internal system
     * initialize process. <br/>
     * ClassLoader was based on the app's original classloader <br/>
     *
     * @return proxy class loader
     */
    private Interceptor generateInterceptor() {
        if (null == this.application) {
            Logger.w(TAG, "generate interceptor failed, no application found.");
            return null;
        }
        ClassLoader pathClassLoader = this.getPathClassLoader(this.application.getClassLoader());
        // The interceptor takes the PathClassLoader's original parent. injectInterceptor then
        // makes the interceptor that loader's parent, so it sits between the two.
        Interceptor interceptor = new Interceptor(pathClassLoader.getParent());
        interceptor.setChildClassLoader(pathClassLoader);
        return interceptor;
    }

    /**
     * Find the {@link PathClassLoader} object from ClassLoader chain <br/>
     *
     * @param classLoader
     * @return
     */
    private ClassLoader getPathClassLoader(ClassLoader classLoader) {
        // This walks up the parent chain and returns null when no PathClassLoader is found.
        if (null == classLoader) {
            return null;
        }
        if (classLoader instanceof PathClassLoader) {
            Logger.d(TAG, "Get PathClassLoader success: " + classLoader);
            return classLoader;
        } else {
            return getPathClassLoader(classLoader.getParent());
        }
    }

    /**
     * Create the plugin center and let it load the plugins.<br/>
     */
    private void loadPlugin(PluginClassFinder classFinder, PluginLoadListener listener) {
        ServiceMappingFileParser serviceMappingParser = new ServiceMappingFileParser();
        //这里监听了serviceCenter。notifyAvailable
        serviceMappingParser.setOnServiceListener(this.serviceCenter);
        // The plugin center exists only from this point on. Public methods that use it check for
        // the FINISHED state first.
        this.pluginCenter = new PluginCenter(this.application);
        // The finder is registered before load, so it is told about every plugin that load brings
        // in.
        this.pluginCenter.addObserver(classFinder);
        this.pluginCenter.addMetaFileParser(serviceMappingParser);
        this.pluginCenter.load(listener);
    }

    /**
     * Notify all init listeners the process result.
     *
     * @param success
     *            if the init case is success, true is returned and false for
     *            other situation.
     */
    private void notifyInitResult(boolean success) {
        // The queue is copied and cleared before any callback runs. Each queued listener is told
        // once, and an init call made from inside a callback is queued fresh instead of joining
        // this loop.
        List<OnInitListener> copyInitListeners = new ArrayList<OnInitListener>();
        copyInitListeners.addAll(this.initListeners);
        this.initListeners.clear();
        for (OnInitListener listener : copyInitListeners) {
            listener.onInit(success);
        }
    }

    /**
     * Init hack tool, for fetch those fields or methods to support internal
     * work process.
     *
     * @return state of init
     */
    private boolean initHackTool() {
        try {
            SysHacks.defineAndVerify();
            return true;
        } catch (AssertionArrayException e) {
            Logger.e(TAG, "Init reflection tool failed: ", e);
            return false;
        }
    }

    /**
     * Extract {@link Application} object from context.
     *
     * @return true if extract success, others false
     */
    private boolean extractApplication(Context context) {
        // The application context is used first. The ActivityThread call is the fallback, and a
        // null result from it counts as failure.
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            this.application = (Application) appContext;
            return true;
        }
        Logger.v(TAG, "Cannot get application from context, try get from activity thread");
        try {
            this.application = (Application) SysHacks.ActivityThread_currentApplication
                    .invoke(SysHacks.ActivityThread.getmClass());
            return null != this.application;
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "Extract application from system failed:", e);
            return false;
        }
    }

    /**
     * Inject interceptor into the system by re-designing the class loader
     * relationship. <br/>
     * Let interceptor be the parent of origin classloader <br/>
     *
     * @param interceptor
     * @return boolean is success for injection
     */
    private boolean injectInterceptor(Interceptor interceptor) {
        try {
            if (null == interceptor) {
                Logger.w(TAG, "Inject interceptor failed, no interceptor");
                return false;
            }
            // The field "parent" of the app's PathClassLoader is overwritten. Parent-first
            // delegation then passes through the interceptor for every class the app loads.
            ReflectionUtil.setFieldValue(interceptor.getChildClassLoader(), "parent", interceptor,
                    true);
            return true;
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "Inject interceptor failed, illegal access");
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "Inject interceptor failed, no such field");
        }
        return false;
    }

    /**
     * Only can be used in essential case, for substitute classloader of
     * framework.
     *
     * @param classLoader
     * @return true if substitute classloader success, and otherwise false
     */
    protected boolean substituteClassLoader(ClassLoader classLoader) {
        try {
            // 获取application的mBase.mPackageInfo，替换其mClassLoader值
            Object mPackageInfo = ReflectionUtil.getFieldValue(this.application, "mBase.mPackageInfo", true);
            ReflectionUtil.setFieldValue(mPackageInfo, "mClassLoader", classLoader, true);
            return true;
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "Substitute classloader failed, illegal access");
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "Substitute classloader failed, no such field");
        }
        return false;
    }
}
