package com.elrotec.framework.foundation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark services(Manager classes) exposed out of Plugin module.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExposedService {

    /**
     * RUNTIME retention lets this be read by reflection. An unset version is 0, and unset name or
     * impl is an empty array.
     */
    int version() default 0;

    String[] name() default {};

    String[] impl() default {};
}
