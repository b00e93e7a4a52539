package com.elrotec.framework.foundation;

import com.elrotec.framework.config.FixedConfig;

/**
 * Custom {@link ClassLoader} implementation. <br/>
 * Used to intercept default framework class loading behavior.<br/>
 */
class Interceptor extends ClassLoader {
    // 监听器，主要是负责处理预处理类的。
    public interface InterceptObserver {
        /**
         * Callback method with the exposed class found.
         * 找到预处理类的回调方法。
         * @param clazz need to be processed class
         */
        void onExposedClassFound(Class<?> clazz);
    }

    // 监听器
    private InterceptObserver observer = null;
    // 类查找器
    private PluginClassFinder classFinder = null;
    // 子类加载器
    private ClassLoader childClassLoader = null;

    /**
     * Constructor, set up the parent ClassLoader <br/>
     *
     * @param parent
     */
    public Interceptor(ClassLoader parent) {
        super(parent);

    }

    /**
     * Set up class finder <br/>
     *
     * @param classFinder
     */
    void setClassFinder(PluginClassFinder classFinder) {
        this.classFinder = classFinder;
    }

    /**
     * Get class finder <br/>
     */
    PluginClassFinder getClassFinder() {
        return this.classFinder;
    }

    /**
     * Set up listener <br/>
     *
     * @param observer
     */
    void setObserver(InterceptObserver observer) {
        this.observer = observer;
    }

    /**
     * Get class to be re-put, normally is {@link PathClassLoader} object. <br/>
     */
    ClassLoader getChildClassLoader() {
        return this.childClassLoader;
    }

    /**
     * Set up class to be re-put, normally is {@link PathClassLoader} object.
     * <br/>
     */
    void setChildClassLoader(ClassLoader childClassLoader) {
        this.childClassLoader = childClassLoader;
    }

    /**
     * Callback with exposed class instance. <br/>
     *
     * @param clazz
     *            found exposed class instance
     */
    private void notifyObserver(Class<?> clazz) {
        if (this.observer != null) {
            this.observer.onExposedClassFound(clazz);
        }
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        // Only class names under this prefix are looked up in the plugins, and only once a class
        // finder is set. Each class returned from a plugin is reported to the observer every time
        // it is loaded this way.
        if (className.startsWith(FixedConfig.Constants.PLUGABLE_EXPOSED_API_NAME_SPACE) && this.classFinder != null) {
            Class<?> clazz = this.classFinder.findExposedClass(className, null);
            if (clazz != null) {
                this.notifyObserver(clazz);
                return clazz;
            }
        }
        // Everything else goes through normal delegation. This class does not override findClass,
        // so a class the parent cannot load ends in ClassNotFoundException.
        return super.loadClass(className, resolve);
    }

}
