/*
 * Picks one install or update operation per plugin name from three candidate sources, checked
 * against what is already installed. setDataSource must be called first with non-null lists and a
 * non-null map. The sources are scanned in the order pending, raw, assets. A candidate that
 * judgeLatestVersion does not find newer than the installed copy is dropped. Otherwise it is
 * merged into a map keyed by plugin name, where a later candidate replaces an earlier one only if
 * it is judged newer.
 */
package com.elrotec.framework.foundation;

import com.elrotec.framework.plugable.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 裁决插件的版本问题
 * 
 *
 */
class PluginVersionArbitrator {

	/**
	 * 从apk-raw的rawPlugins中处理过的可用插件
	 */
	private List<PluginDetailInfo> rawPlugins = null;

	/**
	 * 从Assets目录下拷贝过来或是解析出来的plugins
	 */
	private List<PluginDetailInfo> assetsPlugins = null;

	/**
	 * 待处理的pending插件文件集合
	 */
	private List<PluginDetailInfo> pending = null;

	/**
	 * 已安装过的插件集合
	 */
	private HashMap<String, PluginDetailInfo> installed = null;

	/**
	 * 本类（PluginVersionArbitrator）的日志Tag
	 */
	private static final String TAG = "PluginVersionArbitrator";

	/**
	 * Only stores the references; nothing is copied or checked until arbitratePluginOperation
	 * runs.
	 */
	void setDataSource(List<PluginDetailInfo> rawPlugins,
			List<PluginDetailInfo> assetsPlugins,
			List<PluginDetailInfo> pending,
			HashMap<String, PluginDetailInfo> installed) {
		this.rawPlugins = rawPlugins;
		this.assetsPlugins = assetsPlugins;
		this.pending = pending;
		this.installed = installed;
	}

	/**
	 * 进行版本仲裁,由于插件的版本有多个来源处,会获取到相同名称的插件有多个版本,在这里需要的就是最新的版本.
	 * 
	 * @return 返回一个插件安装操作的集合
	 */
	Collection<PluginInstallOperation> arbitratePluginOperation() {
		// Keyed by plugin name, so each plugin ends up with at most one operation.
		HashMap<String, PluginInstallOperation> rawOperations = new HashMap<String, PluginInstallOperation>();

		// Pending目录的只需要更新目标版本
		for (PluginDetailInfo another : pending) {
			// Scan order matters: an entry from an earlier source stays unless a later candidate
			// is judged newer.
			addOperation(another,
					PluginInstallOperation.INSTALL_FROM_PENDING, rawOperations);
		}

		// 其次考虑rawFiles处的可用插件
		for (PluginDetailInfo another : rawPlugins) {
			addOperation(another, PluginInstallOperation.INSTALL_FROM_RAW,
					rawOperations);
		}

		// 最后考虑assets下的插件信息
		for (PluginDetailInfo another : assetsPlugins) {
			addOperation(another, PluginInstallOperation.INSTALL_FROM_ASSETS,
					rawOperations);
		}

		// A view of the HashMap's values, so the order of operations is not defined.
		return rawOperations.values();
	}

	/**
	 * 添加一个插件操作到最终的执行操作列表中
	 * 
	 * @param another
	 *            从某处发现的某个的插件
	 * @param installSource
	 *            安装的来源
	 * @param operations
	 *            包含插件操作map
	 */
	private void addOperation(PluginDetailInfo another, int installSource,
			HashMap<String, PluginInstallOperation> operations) {
		// installed and the operation map are both keyed by plugin name, so one key finds both the
		// installed copy and any earlier decision.
		PluginDetailInfo installedItem = installed.get(another
				.getPluginName());
		PluginInstallOperation originOperation = operations.get(another
				.getPluginName());

		// 对应在installed下无对应版本插件,则表明没有安装过,直接安装
		if (null == installedItem) {
			// A plugin that is not installed still goes through the merge, so several sources
			// offering it keep only the newest candidate.
			mergeOperation(originOperation, PluginInstallOperation.newInstall(
					another, installSource), operations);
			return;
		}

		// 已经安装了,取得较新的版本
		PluginDetailInfo theNewest = installedItem
				.judgeLatestVersion(another);

		// 本次发现较新版本与已安装版本相同,则跳过
		if (theNewest == installedItem) {
			// An identity check: if the installed object comes back as the newest, this candidate
			// adds nothing.
			return;
		}

		// 更新旧版本
		mergeOperation(originOperation,
				PluginInstallOperation.updateInstall(installedItem, another,
						installSource), operations);
	}

	/**
	 * 合并一个新的插件操作到另一个插件操作中,存在相同两种操作情况下取较新的版本
	 * 
	 * @param origin
	 *            原始的操作
	 * @param newer
	 *            新的操作
	 * @param operations
	 *            再操作表中更新新操作
	 */
	private void mergeOperation(PluginInstallOperation origin,
			PluginInstallOperation newer,
			HashMap<String, PluginInstallOperation> operations) {
		// 原来无操作,则保存新的操作
		if (null == origin) {
			// The first operation for a name is stored under the name of its latest package.
			operations.put(newer.latest.getPluginName(), newer);
			Logger.v(TAG, "Add operation: " + newer.description());
			return;
		}

		// 卸载/安装操作不一样,不予合并
		if (!(origin.needUninstall && newer.needUninstall)
				&& !(!origin.needUninstall && !newer.needUninstall)) {
			// Leaves early when the two needUninstall flags differ; for example, an update already
			// in the map is never merged with a plain install.
			return;
		}

		// 这里存在更新的版本或是相同版本安装,不更新(若是相同版本还是以原来的优先)
		if (origin.latest == origin.latest.judgeLatestVersion(newer.latest)) {
			return;
		}

		// 采用较新的版本
		origin.latest = newer.latest;
		origin.installSource = newer.installSource;

		Logger.v(TAG, "Merge operation: " + origin.description());
	}
}
