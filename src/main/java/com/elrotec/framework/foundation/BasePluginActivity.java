/*
 * Lets plugin code be written like an Activity while a real ProxyActivityBase instance does the
 * work. Lifecycle hooks are empty defaults for plugin subclasses to override. The other methods
 * forward to proxyComponent, so setProxy must run before any of them. Activity launches first try
 * to wrap the intent with ProxyActivityBase.generateProxyIntent and send the original when that
 * yields null. Service starts do the same through ProxyServiceBase, using the base context that
 * setBaseContext supplies.
 */
package com.elrotec.framework.foundation;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elrotec.framework.versionsafe.AvailableAfterVersion;

/**
 *
 * bridge class between plugin activity and proxy activity
 *
 */
public class BasePluginActivity extends BasePluginComponent<ProxyActivityBase> {

  /**
   * CAUTION: these methods should have same signature with corresponding methods in {@link ProxyActivityBase}
   */

  protected void onCreate(Bundle savedInstanceState) {
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  protected void onStart() {
  }

  protected void onRestart() {
  }

  protected void onResume() {
  }

  protected void onPause() {
  }

  protected void onStop() {
  }

  protected void onDestroy() {
  }

  @AvailableAfterVersion("0.6.7")
  @TargetApi(Build.VERSION_CODES.M)
  protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }

  /**
   * Returns false, so by default the key event is reported as not handled.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    return false;
  }

  public void onConfigurationChanged(Configuration config) {

  }

  /**
   * stub
   */
  @Override
  public void startActivity(Intent intent) {

    // generateProxyIntent receives the proxy activity and the plugin's intent; a non-null result
    // is launched instead of the original.
    Intent proxyIntent = ProxyActivityBase.generateProxyIntent(proxyComponent, intent);
    // Null means no wrapped intent was produced, so the caller's intent is launched unchanged
    // through the proxy activity.
    if (null == proxyIntent) proxyComponent.startActivity(intent);
    else proxyComponent.startActivity(proxyIntent);
  }

  /**
   * stub
   */
  @AvailableAfterVersion("0.5.0")
  public void startActivityForResult(Intent intent, int requestCode) {

    // Same wrap-or-fallback rule as startActivity; the request code passes through untouched, so
    // the result comes back to the proxy activity.
    Intent proxyIntent = ProxyActivityBase.generateProxyIntent(proxyComponent, intent);
    if (null == proxyIntent) proxyComponent.startActivityForResult(intent, requestCode);
    else proxyComponent.startActivityForResult(proxyIntent, requestCode);
  }

  /**
   * stub
   */
  @AvailableAfterVersion("0.5.0")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void startActivityForResult(Intent intent, int requestCode, Bundle options) {

    Intent proxyIntent = ProxyActivityBase.generateProxyIntent(proxyComponent, intent);
    if (null == proxyIntent) proxyComponent.startActivityForResult(intent, requestCode, options);
    else proxyComponent.startActivityForResult(proxyIntent, requestCode, options);
  }

  /**
   * stub
   */
  @AvailableAfterVersion("0.6.7")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void setResult(int resultCode) {
    proxyComponent.setResult(resultCode);
  }

  /**
   * stub
   */
  @AvailableAfterVersion("0.6.7")
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void setResult(int resultCode, Intent data) {
    // The result is set on the proxy activity, since that is the Activity the caller actually
    // launched.
    proxyComponent.setResult(resultCode, data);
  }

  /**
   * stub
   */
  @AvailableAfterVersion("0.6.7")
  @TargetApi(Build.VERSION_CODES.M)
  public void requestPermissions(String[] permissions, int requestCode) {
    // Requires API 23; the permission result is delivered to the proxy activity.
    proxyComponent.requestPermissions(permissions, requestCode);
  }

  /**
   * stub
   */
  @Override
  public ComponentName startService(Intent intent) {

    // Unlike the activity variants, this builds the wrapped intent from the base context rather
    // than the proxy, so setBaseContext must have been called.
    Intent proxyIntent = ProxyServiceBase.generateProxyIntent(getBaseContext(), intent);
    if (null == proxyIntent) return proxyComponent.startService(intent);
    return proxyComponent.startService(proxyIntent);
  }

  /**
   * stub
   */
  public void finish() {

    // Finishes the hosting proxy activity; the plugin object has no window of its own.
    proxyComponent.finish();
  }

  /**
   * stub
   */
  public Window getWindow() {

    return proxyComponent.getWindow();
  }

  /**
   * stub
   */
  public View findViewById(int id) {

    return proxyComponent.findViewById(id);
  }

  /**
   * stub
   */
  public void setContentView(int layoutResID) {

    proxyComponent.setContentView(layoutResID);
  }

  /**
   * stub
   */
  public boolean requestWindowFeature(int featureId) {

    return proxyComponent.requestWindowFeature(featureId);
  }

  /**
   * stub
   */
  public WindowManager getWindowManager() {

    return proxyComponent.getWindowManager();
  }

  /**
   * stub
   */
  public void setRequestedOrientation(int requestedOrientation) {

    proxyComponent.setRequestedOrientation(requestedOrientation);
  }

  /**
   * stub
   */
  public final void runOnUiThread(Runnable action) {

    // Final, so plugin subclasses cannot change how work is posted to the proxy's UI thread.
    proxyComponent.runOnUiThread(action);
  }

  /**
   * stub
   */
  public boolean dispatchKeyEvent(KeyEvent event) {

    return proxyComponent.dispatchKeyEvent(event);
  }

  /**
   * stub
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public FragmentManager getFragmentManager() {

    return proxyComponent.getFragmentManager();
  }

  /**
   * stub
   */
  @AvailableAfterVersion("0.5.0")
  public Intent getIntent() {

    // Returns the intent the hosting proxy activity was started with.
    return proxyComponent.getIntent();
  }

  @AvailableAfterVersion("0.9.5")
  public void onSaveInstanceState(Bundle outState) { }

  @AvailableAfterVersion("0.7.0")
  public void setTheme(int resid) {

    proxyComponent.setTheme(resid);
  }

  @AvailableAfterVersion("0.7.0")
  public boolean isFinishing() {

    return proxyComponent.isFinishing();
  }
}
