/*
 * Installs, cleans up and activates APK plugins, keeping an installed directory in step with
 * plugins bundled as raw resources, listed in an assets index, or waiting in a pending directory.
 * load() runs the stages in a fixed order: file work on a background thread, then resource and
 * instrumentation injection on the UI thread, then PluginSettler builds class loaders and each is
 * announced to the registered observers. activatedPlugins is the shared state, filled from the
 * installed directory and handed to the settler by reference. commitPendingPlugin() only moves a
 * newer file into the pending directory, so it takes effect on a later load().
 */
package com.elrotec.framework.foundation;

import android.app.Application;
import android.app.Instrumentation;
import android.content.res.Resources;

import com.elrotec.framework.config.ConfigType;
import com.elrotec.framework.config.CustomizedConfig;
import com.elrotec.framework.config.FixedConfig;
import com.elrotec.framework.hack.AndroidHack;
import com.elrotec.framework.hack.InstrumentationHook;
import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.utils.FileUtil;
import com.elrotec.framework.utils.StringUtil;
import com.elrotec.framework.utils.ThreadUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PluginCenter {
    interface CommitListener {
        void onResult(boolean succeed);
    }

    interface PluginObserver {
        void onPluginInstalled(PluginClassLoader clsLoader);
    }

    /**
     * Receives every class loader passed to activatePlugins(); observers must be added before
     * load() finishes settling or they miss that round.
     */
    private final List<PluginObserver> observers = new ArrayList<PluginObserver>();

    private Application application = null;

    private PluginVersionArbitrator arbitrator;
    /**
     * Keyed by plugin name, one entry per name; the same map object is given to PluginSettler, so
     * entries put here by parsePluginResources() are visible to it.
     */
    private final HashMap<String, PluginDetailInfo> activatedPlugins
        = new HashMap<String, PluginDetailInfo>();

    private PluginFileHelper fileHelper = null;
    private PluginSettler settler = null;

    /**
     * When set, each raw or asset plugin named by the index is opened once before it is accepted,
     * so entries without a real file are dropped.
     */
    private boolean checkBuildInPluginExistence;

    private final static String DEX_FILES_SUFFIX = ".dex";

    private final static String TEMP_PENDING_FILES_SUFFIX = ".tmppd";

    PluginCenter(Application application) {
        arbitrator = new PluginVersionArbitrator();
        this.application = application;
        fileHelper = new PluginFileHelper(application);
        settler = new PluginSettler(activatedPlugins, fileHelper, this.application);

        Boolean check = (Boolean) CustomizedConfig.getInstance().getConfig(ConfigType.CheckBuildInPluginExistence);
        // Only an explicit Boolean.TRUE turns the check on; a missing or non-Boolean config value
        // leaves it off.
        checkBuildInPluginExistence = (null != check && check.equals(Boolean.TRUE));
    }

    void addObserver(PluginObserver observer) {
        observers.add(observer);
    }

    void addMetaFileParser(MetaFileParser parser) {
        settler.addMetaFileParser(parser);
    }

    /**
     * File copying and moving run off the UI thread; the later stages run on the UI thread, and
     * listener.onLoadFinished() is only called from the settler's callback, after every plugin has
     * been activated.
     */
    void load(final PluginLoadListener listener) {
        ThreadUtil.runOnNewBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Duplicates are removed first, so the installed directory holds one version per
                // plugin name when the arbitrator reads it.
                cleanRedundantPlugins(fileHelper.getInstalledPluginDir());
                installPlugins();
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Must run before settlePluginFiles(): it fills activatedPlugins from the
                        // installed directory, and the settler reads that map.
                        parsePluginResources();
                        settler.settlePluginFiles(new PluginSettler.OnSettleListener() {
                            @Override
                            public void onSettled(List<PluginClassLoader> classloaderList) {
                                activatePlugins(classloaderList);
                                // Runs after activation, once the optimized dex files for the
                                // activated plugins exist in the installed directory.
                                changeOptimizedDexPermission();
                                listener.onLoadFinished();
                            }
                        });
                    }
                });
            }
        });
    }

    Collection<PluginDetailInfo> getActivatedPluginInfo() {
        return activatedPlugins.values();
    }

    /**
     * Rejects a file whose name does not parse or whose version is not newer than the activated
     * one, deleting the file in both cases; otherwise the file is moved asynchronously and the
     * listener gets the move result.
     */
    void commitPendingPlugin(File pluginFile, CommitListener listener) {
        PluginDetailInfo info = PluginDetailInfo.fetch(pluginFile.getName(), true);
        if (null == info) {
            boolean result = pluginFile.delete();
            Logger.i("PluginCenter", "Commit plugin failed, name is invalid: "
                    + pluginFile.getName() + ", delete plugin: " + result);
            notifyCommitResult(listener, false);
            return;
        }
        PluginDetailInfo activated = activatedPlugins.get(info.getPluginName());
        // judgeLatestVersion() returns the receiver on a tie, so an equal version is also
        // rejected, e.g. committing 1.2.3 while 1.2.3 is active.
        if (null != activated && activated == activated.judgeLatestVersion(info)) {
            boolean result = pluginFile.delete();
            Logger.i("PluginCenter", "No need commit, "
                    + "plugin version is older than the activated one: "
                    + pluginFile.getName() + ", delete plugin: " + result);
            notifyCommitResult(listener, false);
            return;
        }
        commitPlugin(pluginFile, info, listener);
    }

    void status() {
        Logger.d("PluginCenter", "Plugin center status begin to output");
        for (PluginDetailInfo detail : activatedPlugins.values()) {
            Logger.d("PluginCenter", "Activated: " + detail.toInfo());
        }
        Logger.d("PluginCenter", "Plugin center status end output");
    }

    private void notifyCommitResult(CommitListener listener, boolean succeed) {
        if (null == listener) {
            return;
        }
        listener.onResult(succeed);
    }

    /**
     * The target name in the pending directory is the plugin's full name, so a later commit of the
     * same version replaces the earlier pending file.
     */
    private void commitPlugin(File pluginFile, PluginDetailInfo detailInfo,
                              final CommitListener listener) {
        File pendingFile = fileHelper.getPendingPluginFileByFullName(detailInfo.getFullName());
        FileUtil.safeAsyncMove(pluginFile, pendingFile, new FileUtil.MoveListener() {
            @Override
            public void onMove(boolean result) {
                notifyCommitResult(listener, result);
            }
        });
    }

    /**
     * Keeps only the newest version of each plugin name in dir, deleting all files that start with
     * the loser's raw name.
     */
    private void cleanRedundantPlugins(File dir) {
        Map<String, PluginDetailInfo> infos = new HashMap<String, PluginDetailInfo>();
        File[] files = dir.listFiles();
        for (File file : files) {
            PluginDetailInfo info = PluginDetailInfo.fetch(file.getName(), true);
            if (null != info) {
                PluginDetailInfo existed = infos.get(info.getPluginName());
                if (null != existed) {
                    // If the name already seen is 1.2.3 and this file is 1.2.4, the receiver is
                    // not returned, so 1.2.3 is deleted and 1.2.4 is kept in the map for later
                    // comparisons.
                    if (existed == existed.judgeLatestVersion(info)) {
                        FileUtil.deleteFilesWithPrefix(dir, info.getRawName());
                        Logger.v("PluginCenter", "Clean redundant plugin: " + info.getRawName()
                                + ", remain: " + existed.getRawName());
                        continue;
                    }
                    FileUtil.deleteFilesWithPrefix(dir, existed.getRawName());
                    Logger.v("PluginCenter", "Clean redundant plugin: " + existed.getRawName()
                            + ", remain: " + info.getRawName());
                }
                infos.put(info.getPluginName(), info);
            }
        }
    }

    /**
     * Gathers candidates from all four sources, and the arbitrator chooses one operation per
     * plugin; each operation copies from raw or assets, or renames from the pending directory.
     */
    private void installPlugins() {
        List<PluginDetailInfo> rawInfos = new ArrayList<PluginDetailInfo>();
        getAllRawPluginInfos(rawInfos);
        List<PluginDetailInfo> assetsInfos = new ArrayList<PluginDetailInfo>();
        getAllAssetsPluginInfos(assetsInfos);
        List<PluginDetailInfo> pending = new ArrayList<PluginDetailInfo>();
        HashMap<String, PluginDetailInfo> installed = new HashMap<String, PluginDetailInfo>();
        getAllPluginInfos(fileHelper.getPendingPluginDir(), pending);
        getAllPluginInfos(fileHelper.getInstalledPluginDir(), installed);
        Logger.i("PluginCenter", "Begin to install plugin, get " + rawInfos.size()
                + " plugin(s) from raw, " + assetsInfos.size() + " plugin(s) from assets, "
                + pending.size() + " plugin(s) from pending, " + installed.size() + " plugin(s) from installed");
        arbitrator.setDataSource(rawInfos, assetsInfos, pending, installed);
        Collection<PluginInstallOperation> ops = arbitrator.arbitratePluginOperation();
        for (PluginInstallOperation op : ops) {
            // Old files are deleted before the new one is written, because uninstall() matches
            // every version of the name and would otherwise remove the new file as well.
            if (op.needUninstall) {
                uninstall(op.origin.getPluginName());
            }
            if (op.fromRaw()) {
                installRawPlugin(op.latest.getRawName());
            } else if (op.fromAssets()) {
                installAssetPlugin(op.latest.getFullName());
            } else {
                installPendingPlugin(op.latest.getFullName());
            }
        }
    }

    /**
     * Drops other-users read permission from each activated plugin's optimized dex file, named
     * from its raw name plus ".dex".
     */
    private void changeOptimizedDexPermission() {
        String baseDir = fileHelper.getInstalledPluginDir().getAbsolutePath();
        for (PluginDetailInfo info : activatedPlugins.values()) {
            FileUtil.removeFileOtherReadPermission(baseDir, info.getRawName() + DEX_FILES_SUFFIX);
        }
    }

    /**
     * Registers every installed plugin in activatedPlugins, then injects all their APK paths into
     * the mixed resources before the instrumentation is hooked.
     */
    private void parsePluginResources() {
        File dir = fileHelper.getInstalledPluginDir();
        getAllPluginInfos(dir, activatedPlugins);
        List<String> apkPaths = new ArrayList<String>();
        for (PluginDetailInfo info : activatedPlugins.values()) {
            apkPaths.add(dir.getAbsolutePath() + "/" + info.getFullName());
        }
        MixedResources.inject(application, apkPaths);
        injectInstrument();
    }

    private void activatePlugins(List<PluginClassLoader> classloaderList) {
        for (PluginClassLoader clsLoader : classloaderList) {
            notifyObserver(clsLoader);
            Logger.i("PluginCenter", "Activate the plugin: " + clsLoader.pluginDetailInfo.toInfo());
        }
    }

    /**
     * Deletes every installed file of this plugin name, whatever its version.
     */
    private void uninstall(final String pluginName) {
        File dir = fileHelper.getInstalledPluginDir();
        FileUtil.deleteFilesWithRule(dir, new FileUtil.FileNameMatchRule() {
            @Override
            public boolean match(String fileName) {
                if (!fileName.startsWith(pluginName + "_")) {
                    return false;
                }
                // For plugin name "foo", "foo_1x2x3.apk" matches because its last "_" is at index
                // 3, the name's length; "foo_bar_1x2x3.apk" starts with "foo_" but its last "_" is
                // at 7, so it belongs to the plugin "foo_bar" and is kept.
                int pos = fileName.lastIndexOf("_");
                if (pluginName.length() != pos) {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * A plain rename, so the pending file is gone once it succeeds; a failed rename is only
     * logged.
     */
    private void installPendingPlugin(String fullName) {
        File dir = fileHelper.getPendingPluginDir();
        File originFile = new File(dir, fullName);
        File installedFile = fileHelper.getInstalledPluginFileByFullName(fullName);
        boolean result = originFile.renameTo(installedFile);
        Logger.i("PluginCenter", "Install pending plugin finished: "
                + installedFile.getName() + ", result: " + result);
    }

    /**
     * Copies the asset of the same full name into the installed directory; both streams are closed
     * whether the copy succeeds or not.
     */
    private void installAssetPlugin(String assetName) {
        InputStream is = null;
        OutputStream os = null;
        File file = fileHelper.getInstalledPluginFileByFullName(assetName);
        try {
            is = application.getAssets().open(assetName);
            os = new FileOutputStream(file);
            FileUtil.copyStream(is, os);
        } catch (IOException e) {
            Logger.e("PluginCenter", "Install asset plugin failed, io error");
            // A partly written plugin must not be loaded later
            file.delete();
        } finally {
            FileUtil.safeCloseStream(is);
            FileUtil.safeCloseStream(os);
        }
    }

    /**
     * The raw resource is looked up by name at runtime through getIdentifier() and written under
     * the installed file name built from the raw name.
     */
    private void installRawPlugin(String rawName) {
        InputStream is = null;
        OutputStream os = null;
        File file = fileHelper.getInstalledPluginFileByRawName(rawName);
        try {
            Resources localResources = application.getResources();
            String packageName = application.getPackageName();
            is = localResources.openRawResource(localResources.getIdentifier(rawName, "raw", packageName));
            os = new FileOutputStream(file);
            FileUtil.copyStream(is, os);
        } catch (FileNotFoundException e) {
            Logger.e("PluginCenter", "Install raw plugin failed, file not found");
        } catch (IOException e) {
            Logger.e("PluginCenter", "Install raw plugin failed, io error");
            // A partly written plugin must not be loaded later
            file.delete();
        } catch (Resources.NotFoundException e) {
            Logger.e("PluginCenter", "Install raw plugin failed, res not found");
        } finally {
            FileUtil.safeCloseStream(is);
            FileUtil.safeCloseStream(os);
        }
    }

    /**
     * True only if the asset opens; the stream is closed straight away.
     */
    private boolean checkAssetsPluginExistence(String assetName) {
        InputStream is = null;
        try {
            is = application.getAssets().open(assetName);
            return true;
        } catch (IOException e) {
            Logger.i("PluginCenter", "Asset plugin file is not existed: " + assetName);
        } finally {
            FileUtil.safeCloseStream(is);
        }
        return false;
    }

    /**
     * True only if the raw resource ID resolves and opens; a missing name surfaces as
     * Resources.NotFoundException.
     */
    private boolean checkRawPluginExistence(String rawName) {
        InputStream is = null;
        try {
            Resources localResources = application.getResources();
            String packageName = application.getPackageName();
            is = localResources.openRawResource(localResources.getIdentifier(rawName, "raw", packageName));
            return true;
        } catch (Resources.NotFoundException e) {
            Logger.i("PluginCenter", "Raw plugin file is not existed: " + rawName);
        } finally {
            FileUtil.safeCloseStream(is);
        }
        return false;
    }

    /**
     * Each trimmed line of the assets index is parsed as a raw name without suffix; lines that do
     * not parse are skipped, and a missing index leaves infos empty.
     */
    private void getAllAssetsPluginInfos(List<PluginDetailInfo> infos) {
        InputStream is = null;
        try {
            is = application.getAssets().open(FixedConfig.Constants.ASSETS_PLUGIN_INDEX_FILE);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                PluginDetailInfo info = PluginDetailInfo.fetch(line, false);
                if (null != info
                        && (!checkBuildInPluginExistence || checkAssetsPluginExistence(info.getFullName()))) {
                    infos.add(info);
                    Logger.v("PluginCenter", "Get plugin name from assets index file: " + info.getRawName());
                }
            }
        } catch (IOException e) {
            Logger.v("PluginCenter", "Cannot read assets index file");
        } finally {
            FileUtil.safeCloseStream(is);
        }
    }

    /**
     * Each public field of the R$raw class of the configured package, or of the app's own package
     * when none is configured, is tried as a plugin raw name.
     */
    private void getAllRawPluginInfos(List<PluginDetailInfo> infos) {
        ClassLoader appClassloader = application.getClassLoader();

        String packageName = (String) CustomizedConfig.getInstance()
                .getConfig(ConfigType.PackageNameForRawPlugin);
        if (StringUtil.isEmpty(packageName)) {
            packageName = application.getPackageName();
        }

        String rawClassName = packageName + ".R$raw";
        Class rawClass = null;
        try {
            rawClass = appClassloader.loadClass(rawClassName);
            Field[] fields = rawClass.getFields();
            for (int count = 0; count < fields.length; count++) {
                PluginDetailInfo info = PluginDetailInfo.fetch(fields[count].getName(), false);
                if (null != info
                        && (!checkBuildInPluginExistence || checkRawPluginExistence(info.getRawName()))) {
                    infos.add(info);
                    Logger.v("PluginCenter","Get plugin from raw: " + info.getRawName());
                }
            }
        } catch (ClassNotFoundException e) {
            Logger.e("PluginCenter", "Get raw info failed:", e);
        }
    }

    /**
     * Collects every parseable file name in dir, duplicates included.
     */
    private void getAllPluginInfos(File dir, List<PluginDetailInfo> infos) {
        File[] files = dir.listFiles();
        for (File file : files) {
            PluginDetailInfo info = PluginDetailInfo.fetch(file.getName(), true);
            if (null != info) {
                infos.add(info);
            }
        }
    }

    /**
     * Map form of the directory scan: a later file with the same plugin name overwrites the
     * earlier entry.
     */
    private void getAllPluginInfos(File dir, HashMap<String, PluginDetailInfo> infos) {
        File[] files = dir.listFiles();
        for (File file : files) {
            PluginDetailInfo info = PluginDetailInfo.fetch(file.getName(), true);
            if (null != info) {
                infos.put(info.getPluginName(), info);
            }
        }
    }

    /**
     * Observers are called in the order they were added.
     */
    private void notifyObserver(PluginClassLoader clsLoader) {
        for (PluginObserver observer : observers) {
            observer.onPluginInstalled(clsLoader);
        }
    }

    /**
     * Wraps the current Instrumentation in an InstrumentationHook; any failure is logged and
     * loading goes on without the hook.
     */
    private void injectInstrument() {
        try {
            Instrumentation base = AndroidHack.getInstrumentation();
            InstrumentationHook adapter = new InstrumentationHook(base, application.getBaseContext(), application);
            AndroidHack.injectInstrumentationHook(adapter);
        } catch (Exception e) {
            Logger.e("PluginCenter", "Inject instrument failed:", e);
        }
    }

    /**
     * Returns null for a null name, a plugin that is not activated, or a missing file; otherwise a
     * new stream that the caller must close.
     */
    InputStream getInstalledPluginStream(PluginInfo pluginInfo) {
        if (null == pluginInfo || null == pluginInfo.name) {
            return null;
        }
        PluginDetailInfo pluginDetailInfo = activatedPlugins.get(pluginInfo.name);
        if (null == pluginDetailInfo) {
            return null;
        }
        File pluginInfoFile = fileHelper.getInstalledPluginFileByFullName(pluginDetailInfo.getFullName());
        if (!pluginInfoFile.exists()) return null;
        try {
            return new FileInputStream(pluginInfoFile);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
