/*
 * Gets installed plugin packages ready to load. For each active plugin it extracts the native
 * libraries for the device's ABI and the top-level meta files into that plugin's directories, runs
 * every registered meta parser over the meta files, and creates one PluginClassLoader. A
 * coordinator background thread starts one thread per plugin and waits on a Barrier. When the
 * barrier is passed, the collected loaders are handed to the listener on the UI thread. Plugins
 * matched by the FastLoadPlugin config skip extraction and parsing but still get a loader. Parsers
 * should be registered before settling starts, because the worker threads iterate the parser list.
 */
package com.elrotec.framework.foundation;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.elrotec.framework.config.ConfigType;
import com.elrotec.framework.config.CustomizedConfig;
import com.elrotec.framework.config.FixedConfig;
import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.utils.Barrier;
import com.elrotec.framework.utils.FileUtil;
import com.elrotec.framework.utils.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 主要存放插件文件的解压以及处理类
 */
class PluginSettler {
    /**
     * 需要解压的so文件所在目录, 按CPU架构选择
     */
    private static String LIB_FILE_FILTER = "lib/armeabi/";

    /**
     * 32位CPU库文件过滤
     */
    private static final String LIB_32_FILE_FILTER = "lib/armeabi/";

    /**
     * 64位CPU库文件过滤
     */
    private static final String LIB_64_FILE_FILTER = "lib/arm64-v8a/";

    /**
     * 本类（PluginSettler）的日志Tag
     */
    private static final String TAG = "PluginSettler";

    /**
     * 库文件的后缀名
     */
    private static final String LIB_FILES_SUFFIX = ".so";

    /**
     * 全局活动的插件集合
     */
    private HashMap<String, PluginDetailInfo> activatedPlugins = null;

    /**
     * 元数据处理器集合
     */
    private final List<MetaFileParser> metaFileParsers = new ArrayList<MetaFileParser>();

    /**
     * 文件帮助类(PluginFileHelper)
     */
    private PluginFileHelper fileHelper = null;

    /**
     * 应用上下文
     */
    private Application application = null;

    /**
     * LIB_FILE_FILTER is static, so the ABI choice made here applies to every instance, and
     * whichever instance was built last sets it.
     */
    PluginSettler(HashMap<String, PluginDetailInfo> plugins, PluginFileHelper fileHelper, Application app) {
        this.activatedPlugins = plugins;
        this.fileHelper = fileHelper;
        this.application = app;
        LIB_FILE_FILTER = isUseArm64() ? LIB_64_FILE_FILTER : LIB_32_FILE_FILTER;
    }

    /**
     * 遍历插件集合，对插件的首次解压，dex加载以及元数据的处理等（首次）
     *
     * @param listener 表示dex加载完成回调
     */
    void settlePluginFiles(final OnSettleListener listener) {
        // 移至子线程中执行
        ThreadUtil.runOnNewBackgroundThread(new Runnable() {

            @Override
            public void run() {
                // Many plugin threads add to this list, so every add is done under its lock.
                final List<PluginClassLoader> classloaderList = new ArrayList<PluginClassLoader>();

                // One party per plugin plus the coordinator; for example, 3 plugins give a count
                // of 4.
                final Barrier barrier = new Barrier(activatedPlugins.size() + 1);

                Logger.v(TAG, "begin to settle plugin files");

                // 每个插件在各自的线程中解压并加载
                for (final PluginDetailInfo plugin : activatedPlugins.values()) {
                    // Each plugin is extracted, parsed and given its loader on its own thread, so
                    // one slow package does not hold up the others.
                    ThreadUtil.runOnNewBackgroundThread(new Runnable() {

                        @Override
                        public void run() {
                            // 解压文件，获取元数据图等
                            parsePluginFile(plugin);
                            // 创建插件的dexClassloader(一个插件对应一个dexClassloader)
                            PluginClassLoader classloader = createPluginClassLoader(plugin, application);

                            synchronized (classloaderList) {
                                classloaderList.add(classloader);
                            }

                            // Each worker also waits at the barrier, so its thread stays until
                            // every plugin has been handled.
                            barrier.waitOthers();
                        }
                    });
                }

                // 等待之前所有的异步操作顺利完成
                barrier.waitOthers();

                Logger.v(TAG, "All plugin file has been settled");

                // 必须在主线程分发事件
                ThreadUtil.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The loaders are in completion order, not the map's order.
                        listener.onSettled(classloaderList);
                    }
                });

            }
        });
    }

    /**
     * 解压并且解析插件文件
     *
     * @param plugin 待解析的插件信息对象
     */
    private void parsePluginFile(PluginDetailInfo plugin) {
        // 需要重量级解析才会执行
        if (needFastLoad(plugin)) {
            // A fast-loaded plugin still gets a class loader afterwards. Its lib path will be null
            // unless an earlier settle left a lib directory behind.
            Logger.d(TAG, "Fast load config is found, no need settle plugin: " + plugin.getPluginName());
            return;
        }

        // Only extraction and meta parsing are timed here; creating the loader is timed
        // separately.
        long startTime = System.currentTimeMillis();
        // 重量级操作，解压so文件及元数据文件
        settlePluginFile(plugin);
        // 重量级操作，解析元数据文件
        parseMetaFile(plugin);
        long finishTime = System.currentTimeMillis();
        Logger.v(TAG, "Plugin file has been settled: " + plugin.getPluginName() + ", last " + (finishTime - startTime) + " ms");
    }

    /**
     * 添加对插件的元数据文件进行解析的处理器
     *
     * @param parser 一个元数据处理器对象
     */
    void addMetaFileParser(MetaFileParser parser) {
        // A plain ArrayList add with no locking.
        metaFileParsers.add(parser);
    }

    /**
     * 生成一个PluginClassloader对象
     *
     * @param detailInfo 当前已经安装插件的详细信息
     * @param context    进程上下文
     * @return 已经安装插件的DexClassLoader对象
     */
    private PluginClassLoader createPluginClassLoader(PluginDetailInfo detailInfo, Context context) {
        // 目标文件(也就是插件文件)
        String apkFilePath = fileHelper.getInstalledPluginDir().getAbsolutePath()
                + PluginFileHelper.FILE_SEPARATOR + detailInfo.getFullName();

        // 目标目录（也就是库文件存放目录）
        File libFileParentDirectory = fileHelper.getInstalledPluginLibDir(detailInfo);
        // Stays null when the plugin has no extracted lib directory, for example a package without
        // matching .so files.
        String libPath = null;
        if (libFileParentDirectory.exists()) {
            libPath = libFileParentDirectory.getAbsolutePath();
        }

        long startTime = System.currentTimeMillis();
        // The host's class loader is the parent, so classes the plugin cannot find itself are
        // looked up through the host.
        PluginClassLoader clsLoader = new PluginClassLoader(apkFilePath, FileUtil.getFilePath(apkFilePath), libPath,
                context.getClassLoader());
        long finishTime = System.currentTimeMillis();

        Logger.v(TAG, "Create pathClassloader finished: " + detailInfo.getFullName() + ", last " + (finishTime - startTime) + " ms");

        // Attaches the plugin's details so the listener can tell which plugin each loader belongs
        // to.
        clsLoader.pluginDetailInfo = detailInfo;

        return clsLoader;
    }

    /**
     * 判断传入插件是否需要不需要快速加载(不需要重量级加载)
     *
     * @param detail 表示该插件的详细信息
     * @return true表示不需要重量级加载, false表示需要重量级加载
     */
    private boolean needFastLoad(PluginDetailInfo detail) {
        // If no fast-load list is configured, every plugin gets the full extraction and parsing.
        List<PluginInfo> fastLoads = (List<PluginInfo>) CustomizedConfig.getInstance().getConfig(ConfigType.FastLoadPlugin);
        if (null == fastLoads) {
            return false;
        }

        PluginInfo judge = detail.toInfo();
        for (PluginInfo info : fastLoads) {
            // This uses PluginInfo's wildcard equals, so a config entry with a "*" version
            // fast-loads any version of that name.
            if (info.equals(judge)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 解压插件的相应元素到其对应的位置
     *
     * @param installedInfo 已经安装的插件信息
     */
    private void settlePluginFile(PluginDetailInfo installedInfo) {
        // 安装路径存在，表明已经解压过了，则不再做解压了
        File installedPath = fileHelper.getInstalledPluginRootDir(installedInfo);
        // The root is created only as the parent of lib or meta. A package with neither kind of
        // entry never gets a root and is scanned again on every settle.
        if (installedPath.exists()) {
            return;
        }

        // 被处理的插件
        File plugin = fileHelper.getInstalledPluginFileByFullName(installedInfo.getFullName());
        ZipFile zipFile = null;

        try {
            // Throws IOException if the package file is missing or is not a readable zip; that
            // case goes to the catch below.
            zipFile = new ZipFile(plugin);
            Enumeration<? extends ZipEntry> files = zipFile.entries();
            File libFileBaseDirectory = fileHelper.getInstalledPluginLibDir(installedInfo);
            File metaFileBaseDirectory = fileHelper.getInstalledPluginMetaDir(installedInfo);

            while (files.hasMoreElements()) {
                ZipEntry file = files.nextElement();

                // 不解压文件夹
                if (file.isDirectory()) {
                    continue;
                }
                // 文件名
                String fileName = file.getName();
                // 是否是子目录下的文件
                boolean isSubdirectoryFile = fileName.indexOf(PluginFileHelper.FILE_SEPARATOR) > 0;
                // On arm64 "lib/arm64-v8a/libfoo.so" matches and "lib/armeabi-v7a/libfoo.so" does
                // not. Deeper paths under the filter also match and are flattened.
                if (fileName.startsWith(LIB_FILE_FILTER) && fileName.endsWith(LIB_FILES_SUFFIX)) {
                    // 确保库文件存放目录存在
                    FileUtil.makeSureFullDirExisted(libFileBaseDirectory);

                    // Keeps only the part after the last "/", so "lib/armeabi/libfoo.so" is
                    // written as lib/libfoo.so.
                    String soFileSimpleName = fileName.substring(fileName.lastIndexOf(PluginFileHelper.FILE_SEPARATOR) + 1);

                    // 直接解压到目标目录
                    FileUtil.zipFileToDest(zipFile.getInputStream(file),
                            libFileBaseDirectory.getAbsolutePath() + PluginFileHelper.FILE_SEPARATOR
                                    + soFileSimpleName);

                    Logger.v(TAG, "Extract lib file " + soFileSimpleName + " from plugin " + installedInfo.getRawName());
                } else if (fileName.startsWith(FixedConfig.Constants.PLUGIN_META_FILE_PREFIX)
                        && fileName.endsWith(FixedConfig.Constants.PLUGIN_META_FILE_SUFFIX) && !isSubdirectoryFile) {
                    // 确保元数据文件存放目录存在
                    FileUtil.makeSureFullDirExisted(metaFileBaseDirectory);

                    // 解压到元数据目录
                    FileUtil.zipFileToDest(zipFile.getInputStream(file), metaFileBaseDirectory.getAbsolutePath()
                            + PluginFileHelper.FILE_SEPARATOR + fileName);

                    // Meta entries are taken only from the package root, with the configured
                    // prefix and suffix, and keep their own names inside the meta directory; the
                    // same names inside a folder are ignored.
                    Logger.v(TAG, "Extract meta file " + fileName + " from plugin " + installedInfo.getRawName());
                }
            }
        } catch (IOException e) {
            // apk文件不存在或者其他IO异常
            Logger.e(TAG, "Settle plugin " + installedInfo.getPluginName() + " failed:", e);
            // What was extracted goes, so the next settle extracts again. The error is logged and
            // not rethrown; the class loader is still created afterwards.
            FileUtil.recursiveDelete(installedPath);
            return;
        } finally {
            // Runs on every path, including the early return after a failure, so the zip is always
            // closed.
            FileUtil.safeCloseZipFile(zipFile);
        }
    }

    /**
     * 解析插件的元数据文件
     *
     * @param installedInfo 已安装的插件信息
     */
    private void parseMetaFile(PluginDetailInfo installedInfo) {
        // 元数据文件存放目录
        File metaFileBaseDirectory = fileHelper.getInstalledPluginMetaDir(installedInfo);
        // Nothing was extracted for this plugin, or it was fast-loaded, so there is nothing to
        // parse.
        if (!metaFileBaseDirectory.exists()) {
            return;
        }

        // 所有待解析的文件列表（不需要进入子文件夹）
        File[] files = metaFileBaseDirectory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; both cases,
        // like an empty directory, are skipped.
        if (null == files || 0 == files.length) {
            return;
        }

        // 分发所有元数据文件给所有对应的解析器来进行相应属性的解析
        for (MetaFileParser parser : metaFileParsers) {
            // Every parser receives every file, parser by parser, so 2 parsers and 3 files make 6
            // parse calls; each parser chooses which files matter to it.
            for (File file : files) {
                Logger.v(TAG, "Begin to parse meta file " + file.getName() + " by parser " + parser.name());
                parser.parse(file.getAbsolutePath(), installedInfo.getPluginName());
            }
        }

    }

    /**
     * @return true:返回64,false:返回32默认
     */
    private boolean isUseArm64() {
        try {
            // Reads the non-public primaryCpuAbi field of ApplicationInfo by reflection; any
            // failure falls back to the 32-bit filter.
            Field primaryCpuAbiField = ApplicationInfo.class.getDeclaredField("primaryCpuAbi");
            primaryCpuAbiField.setAccessible(true);
            String primaryCpuAbi = (String) primaryCpuAbiField.get(application.getApplicationInfo());
            Logger.d(TAG, "Get primary CPU abi: " + primaryCpuAbi);
            // "arm64-v8a" gives true; "armeabi-v7a", "x86" or null give false.
            return null != primaryCpuAbi && primaryCpuAbi.startsWith("arm64");
        } catch (Exception exception) {
            Logger.d(TAG, "Get primary CPU abi failed, use default");
            return false;
        }
    }

    /**
     * The callback through which settlePluginFiles delivers its loaders, always on the UI thread.
     */
    interface OnSettleListener {
        /**
         * 当所有dexclassloader均实例化完毕之后被调用
         *
         * @param classLoaders 已经加载完毕后的所有classloader集合
         */
        void onSettled(List<PluginClassLoader> classLoaders);
    }
}
