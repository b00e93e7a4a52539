/*
 * Reads and replaces parts of the running process through reflection. The instrumentation getter
 * and setter both reach the current ActivityThread through its hidden static currentActivityThread
 * method and then read or write its mInstrumentation field. injectResources writes new resources
 * into the application's context and into that context's package info. The ActivityThread class
 * comes from SysHacks, so every method except injectResources depends on defineAndVerify having
 * filled it in.
 */
package com.elrotec.framework.hack;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.res.Resources;

import com.elrotec.framework.utils.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Swaps system objects of the running process: the current ActivityThread's instrumentation and
 * the application's resources. {@link SysHacks#defineAndVerify()} must have run first.
 */
public class AndroidHack {

    public static Instrumentation getInstrumentation() throws NoSuchMethodException,
            InvocationTargetException, IllegalAccessException, NoSuchFieldException {
        // The system instrumentation is read before injectInstrumentationHook runs, so that the
        // hook can be built around it and delegate to it.
        return (Instrumentation) ReflectionUtil.getFieldValue(currentActivityThread(), "mInstrumentation", true);
    }

    public static void injectInstrumentationHook(Instrumentation hook) throws NoSuchMethodException,
            InvocationTargetException, IllegalAccessException, NoSuchFieldException {
        ReflectionUtil.setFieldValue(currentActivityThread(), "mInstrumentation", hook, true);
    }

    /**
     * The application's ContextImpl and its LoadedApk both take the given resources, so the
     * application and the contexts made from its package read them.
     */
    public static void injectResources(Application application, Resources resources)
            throws IllegalAccessException, NoSuchFieldException {
        // The base context is assumed to declare mResources and mPackageInfo. The field lookups
        // climb superclasses, so a subclass of that context still works.
        Context contextImpl = application.getBaseContext();
        ReflectionUtil.setFieldValue(contextImpl, "mResources", resources, true);
        // Both objects are written: after this call, the application itself and any context later
        // built from the same package info read the new resources.
        Object loadedApk = ReflectionUtil.getFieldValue(contextImpl, "mPackageInfo", true);
        ReflectionUtil.setFieldValue(loadedApk, "mResources", resources, true);
    }

    private static Object currentActivityThread() throws NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        // An empty parameter array selects the no-argument overload, and invoke(null) works
        // because the method is static.
        Method method = ReflectionUtil.getDeclaredMethod(SysHacks.ActivityThread.getmClass(),
                "currentActivityThread", new Class[0]);
        method.setAccessible(true);
        return method.invoke(null);
    }
}
