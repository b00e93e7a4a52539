/*
 * Keys accepted by CustomizedConfig, each registered there with a rule that checks the value's
 * type.
 */
package com.elrotec.framework.config;

import com.elrotec.framework.versionsafe.AvailableAfterVersion;

@AvailableAfterVersion("0.9.1")
public enum ConfigType {

  FastLoadPlugin,
  InterceptClass,
  CheckBuildInPluginExistence,
  RestartWhenActivityReinitialized,
  PackageNameForRawPlugin

}
