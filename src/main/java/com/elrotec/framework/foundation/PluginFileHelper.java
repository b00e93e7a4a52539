/*
 * Works out where plugin files live on disk. Everything sits under one private app directory: an
 * installed subdirectory and a pending subdirectory, and inside the installed one each plugin has
 * its package file plus a root directory holding lib and meta subdirectories. The base directory
 * and the two subdirectories are created the first time they are asked for and then cached in
 * fields, so later calls reuse the same File objects. Per-plugin paths are only built here and are
 * never created; the settler creates lib and meta when it extracts a package.
 */
package com.elrotec.framework.foundation;

import android.app.Application;
import android.content.Context;

import com.elrotec.framework.config.FixedConfig;
import com.elrotec.framework.utils.FileUtil;

import java.io.File;

/**
 * 基于文件系统的状态维护
 *
 */
class PluginFileHelper {
    /**
     * 应用上下文
     */
    private Application application = null;

    /**
     * 插件目录
     */
    private File pluginBaseDir = null;

    /**
     * 被处理过的插件存放目录
     */
    private File installedPluginDir = null;

    /**
     * (从asset目录或是主动更新中)获取到但还未处理的插件存放目录
     */
    private File pendingPluginDir = null;

    /**
     * 中间态的临时目录
     */
    private File intermediatePluginDir = null;

    /**
     * 插件根目录
     */
    private static final String PLUGIN_PLACE_BASE_DIR = "odin";

    /**
     * 已安装的插件存放目录名称
     */
    private static final String INSTALLED_PLUGIN_PLACE_DIR = "deified";

    /**
     * 准备安装的插件存放目录名称
     */
    private static final String PENDING_PLUGIN_PLACE_DIR = "pending";

    /**
     * 解压之后插件的lib存放目录名称
     */
    private static final String INSTALLED_LIBS_SUB_DIR = "lib";

    /**
     * 解压之后插件的元数据存放目录
     */
    private static final String INSTALLED_METAFILES_SUB_DIR = "meta";

    /**
     * 文件分隔符
     */
    public static final String FILE_SEPARATOR = "/";

    /**
     * Only keeps the application; no disk access happens until a directory is first requested.
     */
    PluginFileHelper(Application app) {
        application = app;
    }

    /**
     * 获取Plugin的根目录
     *
     * @return 插件根目录
     */
    private File getPluginBaseDir() {
        // Once resolved, the base directory is returned straight from the field, with no further
        // disk check.
        if (null != pluginBaseDir) {
            return pluginBaseDir;
        }

        // Context.getDir gives a directory inside the app's own data area, created if needed;
        // MODE_PRIVATE limits it to this app.
        File dir = application.getDir(PLUGIN_PLACE_BASE_DIR, Context.MODE_PRIVATE);
        FileUtil.makeSureFullDirExisted(dir);
        pluginBaseDir = dir;
        return dir;
    }

    /**
     * 获取Plugin的子层级目录
     * @param cache 缓存的子层级目录
     * @param subdir 目录名称
     * @return 子层级目录
     */
    private File getPluginInnerDir(File cache, String subdir) {
        // This helper does not store its result; each caller assigns it back to its own field,
        // which is what makes the cache work.
        if (null != cache) {
            return cache;
        }

        File dir = new File(getPluginBaseDir(), subdir);

        // 确保文件目录存在
        FileUtil.makeSureFullDirExisted(dir);

        return dir;
    }

    /**
     * 获取真正的插件安装目录
     *
     * @return 插件的安装目录
     */
    File getInstalledPluginDir() {
        // The first call creates <base>/deified and keeps it; every later call returns that same
        // object without touching disk.
        installedPluginDir = getPluginInnerDir(installedPluginDir, INSTALLED_PLUGIN_PLACE_DIR);
        return installedPluginDir;
    }

    /**
     * 获取等待被处理的插件安装主目录
     *
     * @return 等待插件被处置的目录
     */
    File getPendingPluginDir() {
        pendingPluginDir = getPluginInnerDir(pendingPluginDir, PENDING_PLUGIN_PLACE_DIR);
        return pendingPluginDir;
    }

    /**
     * 通过插件的rawName获取插件的真正存放文件
     *
     * @param rawName 插件的原始名称(不带后缀)
     * @return 插件的file对象
     */
    File getInstalledPluginFileByRawName(String rawName) {
        // Adds the fixed package suffix, so rawName "foo" becomes "foo" + PLUGIN_APK_SUFFIX inside
        // the installed directory.
        return getInstalledPluginFileByFullName(rawName + FixedConfig.Constants.PLUGIN_APK_SUFFIX);
    }

    /**
     * 通过插件的fullName获取插件的真正存放文件
     *
     * @param fullName 插件的完整名称(包含后缀)
     * @return 插件的file对象
     */
    File getInstalledPluginFileByFullName(String fullName) {
        return new File(getInstalledPluginDir(), fullName);
    }

    /**
     * 通过插件的fullName获取在待处理插件目录里插件的真正存放文件
     *
     * @param fullName 插件的完整名称(包含后缀)
     * @return 待安装的文件对象
     */
    File getPendingPluginFileByFullName(String fullName) {
        return new File(getPendingPluginDir(), fullName);
    }

    /**
     * 某插件的安装目录
     *
     * @param detailInfo 已安装的一个文件
     * @return 此插件已安装的根目录, 仅代表路径, 未必实际存在该目录
     */
    File getInstalledPluginRootDir(PluginDetailInfo detailInfo) {
        // The root is named by the raw name without the suffix, so installed/foo sits next to the
        // package file installed/foo<suffix>.
        return new File(getInstalledPluginDir(), detailInfo.getRawName());
    }

    /**
     * @param detailInfo 已经安装的一个文件
     * @return 该插件解压之后so文件的存放目录
     */
    File getInstalledPluginLibDir(PluginDetailInfo detailInfo) {
        // Gives <installed>/<rawName>/lib, where extracted .so files go; the directory may not
        // exist.
        File rootDir = getInstalledPluginRootDir(detailInfo);
        return new File(rootDir, INSTALLED_LIBS_SUB_DIR);
    }

    /**
     * @param detailInfo 已经安装的一个插件
     * @return 该插件的元数据存放目录
     */
    File getInstalledPluginMetaDir(PluginDetailInfo detailInfo) {
        // Gives <installed>/<rawName>/meta, where extracted meta files go and where parseMetaFile
        // looks for them.
        File rootDir = getInstalledPluginRootDir(detailInfo);
        return new File(rootDir, INSTALLED_METAFILES_SUB_DIR);
    }
}
