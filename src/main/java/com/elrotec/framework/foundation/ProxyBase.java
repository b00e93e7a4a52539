/*
 * Turns a request for a plugin component into a request for a host proxy component, then stands in
 * for the real component. generateProxyIntent packs the target class name and extras into an
 * intent aimed at a proxy class. On the proxy side, generateRemoteComponent reads them back, finds
 * the class through the shared static classFinder and instantiates it. onLifeCycleMethod then
 * forwards each lifecycle call by reflection, caching methods by name. It rethrows a runtime
 * exception only when its stack trace passes through a method of the forwarded name.
 */
package com.elrotec.framework.foundation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrotec.framework.config.ConfigType;
import com.elrotec.framework.config.CustomizedConfig;
import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.utils.ReflectionUtil;
import com.elrotec.framework.utils.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ProxyBase {
	private static final String TAG = "ProxyBase";
	private static final String EXTRA_CLASS = "extra.class";
	private static final String EXTRA_BUNDLE = "extra.bundle";
	/**
	 * Shared by every instance; while it is null, getComponentClass logs and returns null, so no
	 * remote component can be created.
	 */
	static PluginClassFinder classFinder = null;

	private String remoteClassName = null;
	public Object remoteComponent = null;
	public Bundle extraBundle = null;
	/**
	 * Keyed by method name alone, so once a name is resolved, later calls with that name reuse the
	 * same Method whatever parameter types they pass.
	 */
	private HashMap<String, Method> lifeCycleMethods = new HashMap<String, Method>();

	public String getRemoteClassName() {
		return remoteClassName;
	}

	/**
	 * The input intent must name an explicit component, since its class name is read through
	 * getComponent(); the returned intent targets proxyComponentClass and carries the original
	 * extras as one nested bundle.
	 */
	public static Intent generateProxyIntent(Context context, Intent intent, Class proxyComponentClass) {
		// generate extra data and put into intent, because proxy component need how to generate
		// real component, while real component needs some parameters which are prepared for it
		String remoteClassName = intent.getComponent().getClassName();
		Bundle extras = intent.getExtras();

		Intent proxyIntent = new Intent();
		proxyIntent.setClass(context,  proxyComponentClass);
		proxyIntent.putExtra(EXTRA_CLASS, remoteClassName);
		proxyIntent.putExtra(EXTRA_BUNDLE, extras);

		return proxyIntent;
	}

	/**
	 * Returns true in every case but one: the activity is restored from saved state, the restart
	 * option is true and Framework is not initialized. Then it starts the package's launch intent
	 * with CLEAR_TOP, finishes this activity and returns false.
	 */
	public static boolean checkActivityConsistence(Activity activity, Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return true;
		}

		Boolean restartIfNeed = (Boolean)CustomizedConfig.getInstance().getConfig(ConfigType.RestartWhenActivityReinitialized);
		// A missing config value counts as false, so restarting only happens when it is switched
		// on.
		if (restartIfNeed == null || !restartIfNeed) {
			return true;
		} else if (Framework.getInstance().isInitialized()) {
			return true;
		} else {
			// user want to restart when re-initialized, and current activity found not re-initialized through normal path, restart
			Intent i= activity.getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(i);
			activity.finish();
			Logger.w(TAG, "Activity re-initialized with inconformity");
			return false;
		}
	}

	private static Class getComponentClass(String className) {
		if (null == classFinder || StringUtil.isEmpty(className)) {
			Logger.e(TAG, "Cannot get component class: " + className +", classFinder: " + classFinder);
			return null;
		}

		Class componentCls = classFinder.findAllClass(className, null);
		if (componentCls == null) {
			Logger.e(TAG, "Cannot find component class: " + className);
			return null;
		}

		return componentCls;
	}

	/**
	 * The two extras written by generateProxyIntent are stored before the class lookup, so
	 * remoteClassName and extraBundle are set even when creation fails. The class needs an
	 * accessible no-argument constructor; if newInstance throws, the value already in
	 * remoteComponent is returned, which is null on a first call.
	 */
	public Object generateRemoteComponent(Intent intent) {
		if (null == intent) {
			return null;
		}

		remoteClassName = intent.getStringExtra(EXTRA_CLASS);
		extraBundle = intent.getBundleExtra(EXTRA_BUNDLE);
		Logger.d(TAG, "Begin to generate remote component, remoteClassName: " + remoteClassName +
				  ", extraBundle: " + extraBundle);
		Class remoteComponentCls = getComponentClass(remoteClassName);
		if (remoteComponentCls == null) {
			Logger.e(TAG, "Generate remote component failed, remoteComponentCls is null.");
			return null;
		}

		try {
			remoteComponent = remoteComponentCls.newInstance();
		} catch (InstantiationException e) {
			Logger.e(TAG, "Generate remote component failed, instantiation exception");
		} catch (IllegalAccessException e) {
			Logger.e(TAG, "Generate remote component failed, illegal access");
		}
		return remoteComponent;
	}

	public Object onLifeCycleMethod(String methodName, Class[] paramTypes, Object[] params) {
		if (remoteComponent == null) {
			Logger.e(TAG, "No remote component created, can not execute life cycle method: " + methodName);
			return null;
		}

		// Both arrays must be given for either to be used; if one is null the method is looked up
		// and called with no arguments.
		Class[] actualParamTypes = new Class[0];
		Object[] actualParams = new Object[0];
		if (paramTypes != null && params != null) {
			actualParamTypes = paramTypes;
			actualParams = params;
		}

		Method method = getRegisteredMethod(methodName);
		if (method != null) {
			try {
				return method.invoke(remoteComponent, actualParams);
			} catch (Exception e) {
				Logger.w(TAG, "Invoke method [" + methodName + "] failed:", e);
				smartTransmitException(e, methodName);
				return null;
			}
		}

		// method is not registered, find this method, register it;
		try {
			// A method is cached only after its first invocation returns normally, so a call that
			// fails is resolved again the next time.
			Method declaredMethod = ReflectionUtil.getDeclaredMethod(remoteComponent.getClass(), methodName, actualParamTypes);
			declaredMethod.setAccessible(true);
			Object res = declaredMethod.invoke(remoteComponent, actualParams);
			registerMethod(methodName, declaredMethod);
			return res;
		} catch (NoSuchMethodException e) {
			Logger.i(TAG, "Invoke method [" + methodName + "] failed, NoSuchMethodException in remote: " + remoteClassName);
		} catch (Exception e) {
			// transmit runtime exception when the exception is thrown by user's implementation
			Logger.i(TAG, "Invoke method [" + methodName + "] failed, exception in remote: " +  remoteClassName +
					  ", remoteComponent: " + remoteComponent, e);
			smartTransmitException(e, methodName);
		}

		return null;
	}

	/**
	 * Keeps the first Method stored for a key; later ones under the same name are dropped.
	 */
	private void registerMethod(String key, Method value) {
		if (lifeCycleMethods != null && value != null && !lifeCycleMethods.containsKey(key)) {
			lifeCycleMethods.put(key, value);
		}
	}

	private Method getRegisteredMethod(String key) {
		if (lifeCycleMethods != null && lifeCycleMethods.containsKey(key)) {
			return lifeCycleMethods.get(key);
		}

		return null;
	}

	private void smartTransmitException(Exception e, String customizedMethodName) {
		// What the plugin's method throws reaches here wrapped by Method.invoke.
		Throwable thrown = e instanceof InvocationTargetException ? e.getCause() : e;
		// Checked exceptions and errors are never passed on; they stop here after being logged.
		if (!(thrown instanceof RuntimeException)) {
			return;
		}

		RuntimeException rexp = (RuntimeException)thrown;
		if (needTransmitException(rexp, customizedMethodName)) {
			throw rexp;
		}
	}

	/**
	 * Matches on method name only, in any class. An IllegalStateException thrown inside the
	 * plugin's onCreate has an onCreate frame, so it is rethrown to the proxy's caller. An
	 * exception whose trace never passes through a method of that name is swallowed, and the call
	 * returns null.
	 */
	private boolean needTransmitException(Exception e, String customizedMethodName) {
		StackTraceElement[] trace = e.getStackTrace();
		if (trace == null) {
			Logger.v(TAG, "Cannot get stack trace from exception, method: " + customizedMethodName +
					   ", class: " + remoteComponent.getClass().getName(), e);
			return  false;
		}

		for (int i = 0; i < trace.length; i ++) {
			if (trace[i].getMethodName().equals(customizedMethodName)) {
				Logger.v(TAG, "Exception is throw from customized method: " + customizedMethodName +
						   ", class: " + remoteComponent.getClass().getName(), e);
				return true;
			}
		}

		return false;
	}
}
