/*
 * One planned step for one plugin. It is either a fresh install (needUninstall false, origin null)
 * or an update from origin to latest, together with the source latest is taken from. installSource
 * defaults to pending. The factories fill in the fields, and the version arbitrator may later
 * overwrite latest and installSource when it merges operations.
 */
package com.elrotec.framework.foundation;

/**
 * 对插件的安装/更新/卸载操作的封装
 * 
 *
 */
class PluginInstallOperation {

	/**
	 * 表示从apk-raw处安装插件
	 */
	static final int INSTALL_FROM_RAW = 0;

	/**
	 * 表示从assets处安装插件
	 */
	static final int INSTALL_FROM_ASSETS = 1;

	/**
	 * 表示从pending处安装插件
	 */
	static final int INSTALL_FROM_PENDING = 2;

	/**
	 * 是否需要卸载
	 */
	boolean needUninstall;

	/**
	 * 安装的来源
	 */
	int installSource = INSTALL_FROM_PENDING;

	/**
	 * 原始的包
	 */
	PluginDetailInfo origin;

	/**
	 * 需要安装的目标包
	 */
	PluginDetailInfo latest;

	boolean fromRaw() {
		return installSource == INSTALL_FROM_RAW;
	}

	boolean fromAssets() {
		return installSource == INSTALL_FROM_ASSETS;
	}

	/**
	 * Example for an update taken from raw: "[type:u, old:foo, new:foo, source:0]". latest must be
	 * non-null.
	 */
	String description() {
		return "[type:" + (needUninstall ? "u" : "i") + ", old:"
				+ (null == origin ? "-" : origin.getRawName()) + ", new:"
				+ latest.getRawName() + ", source:" + installSource + "]";
	}

	/**
	 * 生成一个纯粹的安装操作
	 * 
	 * @param detailInfo
	 *            需要安装的插件
	 * @return 一个纯粹的安装操作
	 */
	static PluginInstallOperation newInstall(PluginDetailInfo detailInfo,
			int installSource) {
		// origin is left null; description prints a null origin as "-".
		PluginInstallOperation op = new PluginInstallOperation();
		op.needUninstall = false;
		op.latest = detailInfo;
		op.installSource = installSource;

		return op;
	}

	/**
	 * 生成一个更新操作
	 * 
	 * @param origin
	 *            原始的版本
	 * @param latest
	 *            目标版本
	 * @return 表示该插件更新的操作
	 */
	static PluginInstallOperation updateInstall(PluginDetailInfo origin,
			PluginDetailInfo latest, int installSource) {
		PluginInstallOperation op = new PluginInstallOperation();
		// Marks the operation as an update; mergeOperation only merges two operations whose flags
		// agree.
		op.needUninstall = true;
		op.origin = origin;
		op.latest = latest;
		op.installSource = installSource;

		return op;
	}
}
