/*
 * Stand-in host: gives every context of the app one class loader, a PathClassLoader as on
 * Android (see HostPathClassLoader). Registered in robolectric.properties.
 */
package com.elrotec.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowHostContextImpl extends ShadowContextImpl {

    /**
     * One per sandbox, as there is one per app process on Android.
     */
    private static HostPathClassLoader appClassLoader;

    @Implementation
    @Override
    protected ClassLoader getClassLoader() {
        // Unlike Android, where a context for another package carries that package's loader, every
        // context here gets this one loader.
        return appClassLoader(super.getClassLoader());
    }

    private static synchronized ClassLoader appClassLoader(ClassLoader sandbox) {
        if (appClassLoader == null) {
            appClassLoader = new HostPathClassLoader(sandbox);
        }
        return appClassLoader;
    }
}
