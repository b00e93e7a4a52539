/*
 * API whose implementation, Echo at version 1, is named in its ExposedService annotation.
 */
package com.elrotec.plugable.api;

import com.elrotec.framework.foundation.ExposedService;

/**
 * An API that only the calc plugin has; its service is declared here, not in a meta file.
 */
@ExposedService(impl = {"com.elrotec.testplugin.calc.Echo"}, version = 1)
public interface IEcho {

    String echo(String word);
}
