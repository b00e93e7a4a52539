/*
 * Runtime-visible annotation for methods and types holding a version string, like the 0.4.0 placed
 * on VersionSafeTool.
 */
package com.elrotec.framework.versionsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AvailableAfterVersion {

    String value();
    
}
