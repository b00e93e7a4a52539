/*
 * Resolves members by name for the hack classes. Dotted paths, the superclass climb and the access
 * flag all pass through the private getDeclaredField. A name that cannot be found surfaces as the
 * checked NoSuchFieldException or NoSuchMethodException, naming the class where the search
 * started.
 */
package com.elrotec.framework.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Field and method access by name. Each lookup starts at the object's own class and goes up
 * through its superclasses, since fields such as "mBase" or methods such as "onStart" are often
 * declared there.
 */
public final class ReflectionUtil {

    /**
     * Sets the named field of target. With forceAccess, private and protected fields are made
     * accessible first.
     */
    public static void setFieldValue(Object target, String fieldName, Object value, boolean forceAccess)
            throws NoSuchFieldException, IllegalAccessException {
        // The lookup starts from the runtime class of target, so a field declared higher up is
        // found, such as an activity's mBase. Without forceAccess, setting a private field throws
        // IllegalAccessException.
        getDeclaredField(target.getClass(), fieldName, forceAccess).set(target, value);
    }

    /**
     * Reads a field, or a dotted path of fields such as "mBase.mPackageInfo", where each name is
     * looked up on the value of the one before it.
     */
    public static Object getFieldValue(Object target, String fieldPath, boolean forceAccess)
            throws NoSuchFieldException, IllegalAccessException {
        Object value = target;
        // For example, "mBase.mPackageInfo" on an activity first reads mBase, then looks up
        // mPackageInfo on the runtime class of that value.
        for (String fieldName : fieldPath.split("\\.")) {
            if (value == null) {
                // A null found partway along the path, or a null target, is reported as
                // NoSuchFieldException naming the segment that could not be read, rather than as a
                // NullPointerException.
                throw new NoSuchFieldException(fieldName + " of null in " + fieldPath);
            }
            value = getDeclaredField(value.getClass(), fieldName, forceAccess).get(value);
        }
        return value;
    }

    public static Method getDeclaredMethod(Class cls, String methodName, Class[] paramTypes)
            throws NoSuchMethodException {
        // The parameter types must match exactly. The most derived declaration wins, and private
        // and static methods are found as well, which is why callers still call setAccessible.
        for (Class current = cls; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        // Names the class where the search started, not Object, where it ended.
        throw new NoSuchMethodException(cls.getName() + "." + methodName);
    }

    private static Field getDeclaredField(Class cls, String fieldName, boolean forceAccess)
            throws NoSuchFieldException {
        // The first declaration found wins, so a subclass field hides a superclass field of the
        // same name.
        for (Class current = cls; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(fieldName);
                if (forceAccess) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + fieldName);
    }

    private ReflectionUtil() {
    }
}
