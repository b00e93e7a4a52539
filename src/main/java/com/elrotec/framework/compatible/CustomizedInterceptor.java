/*
 * Class loader that sends up to 64 registered class names to the inherited class finder before
 * normal loading. Names must be registered before loadClass is asked for them, or they load
 * through the superclass path.
 */
package com.elrotec.framework.compatible;

import com.elrotec.framework.foundation.Interceptor;

class CustomizedInterceptor extends Interceptor {

    private static final int maxCustomizedInterceptedClassCount = 64;

    private String[] customizedInterceptedClass = new String[maxCustomizedInterceptedClassCount];
    private int currentCustomizedInterceptedClassCount = 0;

    public CustomizedInterceptor(ClassLoader parent) {
        super(parent);
    }

    /**
     * Registrations past the 64th are silently dropped. Duplicate names each take a slot.
     */
    void registerCustomizedClass(String className) {
        if (currentCustomizedInterceptedClassCount < maxCustomizedInterceptedClassCount) {
            customizedInterceptedClass[currentCustomizedInterceptedClassCount++] = className;
        }
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        if (null != classFinder) {
            // Only registered names go to the finder. If there is no finder, the name is not
            // registered, or the finder returns null, loading falls through to super.loadClass.
            for (int i = 0; i < currentCustomizedInterceptedClassCount; i++) {
                if (className.equals(customizedInterceptedClass[i])) {
                    Class cls = classFinder.findAllClass(className, null);
                    if (null != cls)
                        return cls;
                }
            }
        }

        return super.loadClass(className, resolve);
    }
}
