package com.elrotec.framework.foundation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 *
 * bridge class between plugin service and proxy service
 *
 */
public class BasePluginService extends BasePluginComponent<ProxyServiceBase> {

  /**
   * CAUTION: these methods should have same signature with corresponding methods in {@link android.app.Service}
   */

  public void onCreate() {
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // By default the system will not recreate this service after killing it, unless there are
    // pending start intents.
    return Service.START_NOT_STICKY;
  }

  public void onDestroy() {
  }

  public void onRebind(Intent intent) {
  }

  public IBinder onBind(Intent intent) {
    // Returning null means binding is not supported unless a subclass overrides this.
    return null;
  }

  public boolean onUnbind(Intent intent) {
    return false;
  }

  /**
   * stub method
   */
  public final void stopSelf() {
    // This is final and stops the proxy service, which is the component the system actually runs.
    proxyComponent.stopSelf();
  }

}
