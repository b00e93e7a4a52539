/*
 * Class loader that, once given a PluginClassFinder, serves a configured set of class names from
 * that finder's exposed classes. Every other request, and any name the finder cannot supply, goes
 * through ordinary parent delegation. Names accumulate through addInterceptClasses, and status
 * logs them.
 */
package com.elrotec.framework.foundation;

import com.elrotec.framework.plugable.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * parent class used for java class intercepting(loading), should bound and ONLY bound with a PluginClassFinder.
 */
class CustomizedInterceptor extends ClassLoader{

  private final static String TAG = "CustomizedInterceptor";
  /**
   * Used as a set of class names; adding a name twice leaves one entry.
   */
  private final Map<String, String> interceptClassMap = new HashMap<String, String>();
  private PluginClassFinder classFinder = null;
  /**
   * Only stored and returned here; loadClass does not consult it.
   */
  private ClassLoader childClassLoader;

  public CustomizedInterceptor(ClassLoader parent) {
    super(parent);
  }

  void setClassFinder(PluginClassFinder finder) {
    classFinder = finder;
  }

  ClassLoader getChildClassLoader() {
    return childClassLoader;
  }

  void setChildClassLoader(ClassLoader childClassLoader) {
    this.childClassLoader = childClassLoader;
  }

  void addInterceptClasses(List<String> interceptClasses) {

    // A null list changes nothing.
    if (null == interceptClasses) {
      return;
    }
    for (String className : interceptClasses) {
      interceptClassMap.put(className, className);
    }
    Logger.d(TAG, "After modified, current intercept classes are: " + interceptClassMap.values());
  }

  @Override
  protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {

    // Without a finder, or for a null name, every request takes normal parent delegation.
    if (null != classFinder && null != className) {

      if (interceptClassMap.containsKey(className)) {

        Logger.v(TAG, "Customized interceptor begin to intercept class: " + className);

        // look up intercepted class among exposed plugin classes first, fall back to parent delegation otherwise.
        Class<?> clazz = classFinder.findExposedClass(className, null);
        if (clazz != null) {
          return clazz;
        }
      }
    }

    // Standard delegation: already-loaded classes first, then the parent, then findClass.
    return super.loadClass(className, resolve);
  }

  void status() {
    Logger.d(TAG, "Customized intercept classes: " + interceptClassMap.keySet());
  }
}
