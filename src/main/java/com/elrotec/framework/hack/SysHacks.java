/*
 * Looks up hidden framework classes, methods and fields by name, only once, and keeps each in a
 * small holder. defineAndVerify fills the static fields in dependency order, each class before its
 * members, and collects a line for every lookup that fails instead of stopping at the first one.
 * If anything failed it throws AssertionArrayException listing all of them, and the failed fields
 * stay null. Methods and fields are made accessible at lookup time, so callers can use them
 * directly.
 */
package com.elrotec.framework.hack;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Hidden system classes, methods and fields that the framework reaches by reflection. They are
 * looked up once by {@link #defineAndVerify()}, before any of them is used.
 */
public class SysHacks {

    /**
     * null until defineAndVerify has run, and still null afterwards if the class was not found.
     */
    public static HackedClass ActivityThread;
    public static HackedMethod ActivityThread_currentApplication;
    public static HackedField<Resources> ContextImpl_mResources;

    /**
     * Looks every hack up, and names all that are missing at once.
     */
    public static void defineAndVerify() throws AssertionArrayException {
        List<String> failures = new ArrayList<String>();
        ActivityThread = hackClass("android.app.ActivityThread", failures);
        // Kept local because it is needed only to find ContextImpl.mResources.
        HackedClass contextImpl = hackClass("android.app.ContextImpl", failures);
        // ActivityThread must already be resolved at this point. A null owner is recorded as a
        // member failure, for example "method currentApplication".
        ActivityThread_currentApplication = hackMethod(ActivityThread, "currentApplication", failures);
        ContextImpl_mResources = hackField(contextImpl, "mResources", failures);
        if (!failures.isEmpty()) {
            throw new AssertionArrayException(failures);
        }
    }

    private static HackedClass hackClass(String className, List<String> failures) {
        try {
            return new HackedClass(Class.forName(className));
        } catch (ClassNotFoundException e) {
            failures.add("class " + className);
            return null;
        }
    }

    private static HackedMethod hackMethod(HackedClass owner, String methodName, List<String> failures) {
        // The missing owner has already been recorded, and its member is recorded too, by bare
        // name, so the list shows everything that depends on the owner.
        if (owner == null) {
            failures.add("method " + methodName);
            return null;
        }
        try {
            // Only a no-argument method declared on this exact class matches; an inherited method
            // is not found.
            Method method = owner.getmClass().getDeclaredMethod(methodName);
            method.setAccessible(true);
            return new HackedMethod(method);
        } catch (NoSuchMethodException e) {
            // The failure line is qualified, for example "method
            // android.app.ActivityThread.currentApplication".
            failures.add("method " + owner.getmClass().getName() + "." + methodName);
            return null;
        }
    }

    private static <T> HackedField<T> hackField(HackedClass owner, String fieldName, List<String> failures) {
        if (owner == null) {
            failures.add("field " + fieldName);
            return null;
        }
        try {
            Field field = owner.getmClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return new HackedField<T>(field);
        } catch (NoSuchFieldException e) {
            // The failure line is qualified, for example "field
            // android.app.ContextImpl.mResources".
            failures.add("field " + owner.getmClass().getName() + "." + fieldName);
            return null;
        }
    }

    public static class HackedClass {
        private final Class mClass;

        HackedClass(Class cls) {
            mClass = cls;
        }

        public Class getmClass() {
            return mClass;
        }
    }

    public static class HackedMethod {
        private final Method method;

        HackedMethod(Method method) {
            this.method = method;
        }

        /**
         * An IllegalAccessException is wrapped in InvocationTargetException, so callers only have
         * to handle one checked exception type.
         */
        public Object invoke(Object receiver, Object... args) throws InvocationTargetException {
            try {
                return method.invoke(receiver, args);
            } catch (IllegalAccessException e) {
                throw new InvocationTargetException(e);
            }
        }
    }

    public static class HackedField<T> {
        private final Field field;

        HackedField(Field field) {
            this.field = field;
        }

        @SuppressWarnings("unchecked")
        public T get(Object instance) throws IllegalAccessException {
            // The cast to T is unchecked at runtime, so a mismatch surfaces as a
            // ClassCastException where the caller uses the value.
            return (T) field.get(instance);
        }
    }
}
