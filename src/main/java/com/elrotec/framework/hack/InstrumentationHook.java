/*
 * Stands in for the system instrumentation and overrides only two calls. Before each activity's
 * onCreate, the activity's mBase field is replaced by a ContextImplHook wrapping the activity's
 * current base context. The creation call then goes on to the saved system instrumentation. If the
 * field cannot be set, the error is logged and the activity is still created, using its original
 * context.
 */
package com.elrotec.framework.hack;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.utils.ReflectionUtil;

/**
 * Takes the place of the system instrumentation. When an activity is created, its base context is
 * wrapped in a {@link ContextImplHook}, so the activity reads the mixed resources of host and
 * plugins; the call then goes on to the system instrumentation.
 */
public class InstrumentationHook extends Instrumentation {
    private static final String TAG = "InstrumentationHook";

    private final Instrumentation base;

    /**
     * @param base the system instrumentation
     * @param context the host application's base context
     * @param application the host application
     */
    public InstrumentationHook(Instrumentation base, Context context, Application application) {
        this.base = base;
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        try {
            // mBase is declared on a superclass of the activity and is found by ReflectionUtil's
            // climb up the class chain. The swap happens before delegating, because onCreate
            // already reads resources through the base context.
            ReflectionUtil.setFieldValue(activity, "mBase", new ContextImplHook(activity.getBaseContext()), true);
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "Hook activity context failed, no such field");
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "Hook activity context failed, illegal access");
        }
        // The system instrumentation performs the actual onCreate dispatch, so this call is made
        // even when the swap above failed.
        base.callActivityOnCreate(activity, icicle);
    }

    /**
     * Only the system instrumentation is bound to the process, so it is the one that finishes.
     */
    @Override
    public void finish(int resultCode, Bundle results) {
        base.finish(resultCode, results);
    }
}
