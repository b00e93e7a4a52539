/*
 * A plugin identity: a name and a version, optionally marked as a snapshot with its own snapshot
 * version. Factory methods build plain, snapshot and wildcard instances. equals(PluginInfo) lets
 * "*" on either side match anything, checking name and version separately. strictEquals also
 * requires the snapshot flags to agree and compares snapshot versions. equals here overloads
 * Object.equals rather than overriding it, so collections that call Object.equals or hashCode do
 * not use it.
 */
package com.elrotec.framework.foundation;

import com.elrotec.framework.versionsafe.AvailableAfterVersion;

/**
 * 提供给外部的基础plugin信息
 *
 *
 */
public class PluginInfo {
    /**
     * 插件名称, 区别于插件rawName,插件名称是plugin推荐写在AndroidManifest里的唯一标识
     */
    public String name;

    /**
     * 插件版本名称
     */
    public String version;

    /**
     * 是否为快照版本
     */
    private boolean isSnapshot = false;

    /**
     * 快照版本号
     */
    private String snapshotVersion;

    /**
     * 表示插件版本号的通配符
     */
    private final static String wildcard = "*";

    /**
     * 创建插件信息
     *
     * @param name        插件名称
     * @param versionName 版本名称
     * @return 表示插件信息的对象
     */
    @AvailableAfterVersion("0.9.1")
    public static PluginInfo create(String name, String versionName) {
        // isSnapshot stays false and snapshotVersion stays null, so strictEquals treats this as a
        // non-snapshot.
        PluginInfo info = new PluginInfo();
        info.name = name;
        info.version = versionName;

        return info;
    }

    /**
     * 创建某个快照版本的插件信息
     *
     * @param name            插件名称
     * @param version         插件版本
     * @param snapshotVersion 快照版本号
     * @return 表示插件信息的对象
     */
    @AvailableAfterVersion("0.9.2")
    public static PluginInfo createSnapshot(String name, String version, String snapshotVersion) {
        PluginInfo info = new PluginInfo();
        info.name = name;
        info.version = version;
        info.isSnapshot = true;
        info.snapshotVersion = snapshotVersion;

        return info;
    }

    /**
     * 创建插件通配符, 其版本为WILDCARD
     *
     * @param name 插件名称
     * @return 表示插件信息的对象
     */
    @AvailableAfterVersion("0.9.1")
    public static PluginInfo createWildcard(String name) {
        PluginInfo info = new PluginInfo();
        info.name = name;
        // A concrete name with a "*" version matches every version of that name under equals.
        info.version = wildcard;

        return info;
    }

    /**
     * 创建插件通配符,名称与版本均为WILDCARD
     *
     * @return 表示插件信息的对象
     */
    @AvailableAfterVersion("0.9.1")
    public static PluginInfo createWildcard() {
        PluginInfo info = new PluginInfo();
        info.name = wildcard;
        info.version = wildcard;

        return info;
    }

    /**
     * 检测是否与另一个插件信息相同
     *
     * @param another 与另一个插件信息对象 比较
     * @return 是否相同
     */
    @AvailableAfterVersion("0.9.1")
    public boolean equals(PluginInfo another) {
        // Both objects need a non-null name and version, because each one is dereferenced below.
        if (null == another) {
            return false;
        }

        // Example: {a, *} against {a, 1.2} gives true for name and true for version, so the result
        // is true. {a, 1.2} against {b, *} fails on the name.
        boolean nameEquals = another.name.equals(wildcard) || name.equals(wildcard) || name.equals(another.name);
        boolean versionEquals = another.version.equals(wildcard) || version.equals(wildcard) || version.equals(another.version);

        return nameEquals && versionEquals;
    }

    /**
     * 判断某个插件信息是否与另一个插件的信息相同(包含快照判断)
     * @param another 与另一个插件信息对象
     * @return 等价为true,不等价返回false
     */
    @AvailableAfterVersion("0.9.2")
    public boolean strictEquals(PluginInfo another) {
        if (null == another) {
            return false;
        }

        // A snapshot never matches a non-snapshot, even through wildcards; for example,
        // createWildcard() against any snapshot info returns false here.
        if (another.isSnapshot != isSnapshot) {
            return false;
        }

        if (!isSnapshot) {
            // When both are non-snapshots the rule is the same as the loose equals.
            return equals(another);
        }

        boolean nameEquals = another.name.equals(wildcard) || name.equals(wildcard) || name.equals(another.name);
        // For two snapshots, a "*" version on either side ignores the snapshot versions. Otherwise
        // both must match, so (1.0, s3) against (1.0, s4) is false. snapshotVersion must be
        // non-null whenever the versions are equal.
        boolean versionEquals = another.version.equals(wildcard) || version.equals(wildcard)
                || (version.equals(another.version) && snapshotVersion.equals(another.snapshotVersion));

        return nameEquals && versionEquals;
    }

    /**
     * 判断是否为快照版本
     *
     * @return true:为快照版本,false:不是快照版本
     */
    @AvailableAfterVersion("0.9.2")
    public boolean isSnapshotVersion() {
        return isSnapshot;
    }

    /**
     * 获取快照版本号
     * @return 快照版本号
     */
    @AvailableAfterVersion("0.9.2")
    public String getSnapshotVersion() {
        return snapshotVersion;
    }

    @Override
    public String toString() {
        // A snapshot prints its snapshot version after a dot, for example {name: a, version:
        // 1.0.s3}.
        return "{name: " + name + ", version: " + version + (isSnapshot ? ("." + snapshotVersion + "}") : "}");
    }
}
