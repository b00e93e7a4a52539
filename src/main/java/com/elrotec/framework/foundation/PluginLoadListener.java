package com.elrotec.framework.foundation;

/**
 * DexClassLoader加载完成之后，对application的状态判断之后的回调
 */
interface PluginLoadListener {
	/**
	 * 当异步加载插件dex完成之后被调用(不管是否成功)
	 */
	void onLoadFinished();
}
