package com.elrotec.framework.config;

import com.elrotec.framework.foundation.PluginInfo;
import com.elrotec.framework.plugable.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>CustomizedConfig maps {@link ConfigType} value to java object value</P>
 *
 */
public class CustomizedConfig {

  private final static String TAG = "CustomizedConfig";
  private final Map<ConfigType, ConfigItem> configHolder = new HashMap<ConfigType, ConfigItem>();
  /**
   * Created eagerly when the class loads, so every rule below is registered before any caller can
   * reach getInstance.
   */
  private final static CustomizedConfig instance = new CustomizedConfig();

  private CustomizedConfig() {

    registerConfigItemRules();
  }

  public static CustomizedConfig getInstance() {
    return instance;
  }

  /**
   * <p>Get config value according to config type.</P>
   */
  public Object getConfig(ConfigType configType) {

    // An unregistered type and a registered type that was never set both return null, so callers
    // cannot tell them apart.
    ConfigItem item = configHolder.get(configType);
    if (item == null) {
      Logger.w(TAG, "Config rule not registered, config type: " + configType);
      return null;
    }
    return item.get();
  }

  /**
   * <p>Set config value of config type.</P>
   */
  public void setConfig(ConfigType configType, Object configValue) {

    // Null is rejected before lookup, so a stored value can never be cleared back to null through
    // this method.
    if (configValue == null) {
      Logger.w(TAG, "Config value is null, config type: " + configType);
      return;
    }
    ConfigItem item = configHolder.get(configType);
    if (item == null) {
      Logger.w(TAG, "Config rule not registered, config type: " + configType);
      return;
    }
    item.set(configValue);
  }

  private void registerConfigItemRules() {

    // The two list types append on each setConfig instead of replacing. For example, setting "a"
    // then "b" for InterceptClass gives [a, b]. Boolean and String types keep only the last value.
    registerRule(ConfigType.FastLoadPlugin, new PluginInfoListConfigItemRule());
    registerRule(ConfigType.InterceptClass, new StringListConfigItemRule());
    registerRule(ConfigType.CheckBuildInPluginExistence, new BooleanConfigItemRule());
    registerRule(ConfigType.RestartWhenActivityReinitialized, new BooleanConfigItemRule());
    registerRule(ConfigType.PackageNameForRawPlugin, new StringConfigItemRule());
  }

  private void registerRule(ConfigType configType, ConfigItemRule rule) {
    configHolder.put(configType, new ConfigItem(configType, rule));
  }

  /**
   * A rule decides which values are accepted and how they are merged on set and shaped on get. The
   * defaults store and return the value unchanged.
   */
  private abstract class ConfigItemRule {

    // return true, if newValue is an valid instance of objects correspond to config type.
    protected abstract boolean checkValidation(Object newValue);

    // adapt oldValue and newValue for Set operation.
    protected Object adaptForSet(Object newValue, Object oldValue) {
      return newValue;
    }

    // adapt value for Get operation.
    protected Object adaptForGet(Object value) {
      return value;
    }
  }

  private class ConfigItem {

    private ConfigType type;
    private Object value;

    private ConfigItemRule rule;

    ConfigItem(ConfigType type, ConfigItemRule rule) {
      this.type = type;
      this.rule = rule;
    }

    Object getValue() {
      return value;
    }

    void set(Object value) {
      // The value is never null here, because setConfig returns early on null, so getClass()
      // cannot throw.
      if (!this.rule.checkValidation(value)) {
        Logger.w(TAG, "Config value's type is not valid: " + value.getClass().getName() + ", config type: " + this.type);
        return;
      }

      // Adapt value in case there's special logic to process oldValue and newValue together for update operation.
      // the value assigned to this.value is the final result of config item's update operation.
      this.value = this.rule.adaptForSet(value, this.value);
      // This logs the incoming value, not the merged result that was stored.
      Logger.v(TAG, "Set config: " + this.type + " success, value: " + value);
    }

    Object get() {
      return this.rule.adaptForGet(this.value);
    }
  }

  private abstract class ListConfigItemRuleBase<T> extends ConfigItemRule {

    @Override
    protected Object adaptForSet(Object newValue, Object oldValue) {

      // The unchecked cast relies on oldValue being either null or the list this method returned
      // before.
      List<T> list = (List<T>) oldValue;

      // each set appends to the list, creating it on first use
      if(list == null) list = new ArrayList<T>();

      //NOTE: no config value checking logic here

      list.add((T) newValue);

      // The same list instance is kept and returned. adaptForGet is not overridden, so getConfig
      // hands out this live list, and changes made by callers alter the stored config.
      return list;
    }
  }

  private class PluginInfoListConfigItemRule extends ListConfigItemRuleBase<PluginInfo> {

    @Override
    protected boolean checkValidation(Object config) {

      return config instanceof PluginInfo;
    }
  }

  private class StringListConfigItemRule extends ListConfigItemRuleBase<String> {

    @Override
    protected boolean checkValidation(Object config) {
      return config instanceof String;
    }
  }

  private class BooleanConfigItemRule extends ConfigItemRule {

    @Override
    protected boolean checkValidation(Object config) {
      return config instanceof Boolean;
    }
  }

  private class StringConfigItemRule extends ConfigItemRule {

    @Override
    protected boolean checkValidation(Object config) {
      return config instanceof String;
    }
  }
}
