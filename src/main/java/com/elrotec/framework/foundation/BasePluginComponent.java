package com.elrotec.framework.foundation;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

/**
 * Base class of Plugin Component.
 *
 */
public class BasePluginComponent<T> extends ContextWrapper {

  protected T proxyComponent;
  private Bundle extraBundle;  // bundle extra for init plugin component

  protected BasePluginComponent() {
    // There is no base context until setBaseContext runs, so Context calls made before then fail.
    super(null);
  }

  // inject base context
  public void setBaseContext(Context baseContext) {
    // ContextWrapper allows attachBaseContext only once; a second call throws
    // IllegalStateException.
    attachBaseContext(baseContext);
  }

  // inject proxy component
  public void setProxy(T proxy) {
    proxyComponent = proxy;
  }

  public void setExtras(Bundle extras) {
    extraBundle = extras;
  }

  protected Bundle getExtras() {
    return extraBundle;
  }
}
