/*
 * Parses plugin file names into name and version and decides which of two versions is newer. A
 * name is the prefix-bearing plugin name, "_", and a version of "x"-separated parts: three numbers
 * for a release, or three numbers, "s", an 8-digit date and a 6-digit timestamp for a snapshot.
 */
package com.elrotec.framework.foundation;

import com.elrotec.framework.config.FixedConfig;
import com.elrotec.framework.utils.StringUtil;

class PluginDetailInfo {
    private String rawName;
    private String fullName;
    private String pluginName;

    private int majorVersion;
    private int minorVersion;
    private int revisionVersion;

    private boolean snapshotVersion;
    private int snapshotDate;
    private int snapshotTimestamp;

    private static final String PLUGIN_APK_NAME_SEPARATOR = "_";

    private static final int SNAPSHOT_DATE_LENGTH = 8;
    private static final int SNAPSHOT_TIMESTAMP_LENGTH = 6;
    private static final int SNAPSHOT_DATE_RELEASE_VALUE = 99999999;
    private static final int SNAPSHOT_TIMESTAMP_RELEASE_VALUE = 999999;

    private static final String SNAPSHOT_VERSION_TAG = "s";
    private static final int RELEASE_VERSION_SEGMENT_COUNT = 3;
    private static final int SNAPSHOT_VERSION_SEGMENT_COUNT = 6;
    private static final int SNAPSHOT_VERSION_TAG_POS = 3;
    private static final int SNAPSHOT_VERSION_DATE_POS = 4;
    private static final int SNAPSHOT_VERSION_TIMESTAMP_POS = 5;

    /**
     * hasSuffix says whether filename carries the APK suffix; either way both rawName and fullName
     * are set, so callers can go from one form to the other.
     */
    static PluginDetailInfo fetch(String filename, boolean hasSuffix) {
        if (!filename.startsWith(FixedConfig.Constants.PLUGIN_APK_PREFIX)) {
            return null;
        }
        if (hasSuffix && !filename.endsWith(FixedConfig.Constants.PLUGIN_APK_SUFFIX)) {
            return null;
        }
        String fullName = filename;
        String rawName = filename;
        if (hasSuffix) {
            rawName = filename.replace(FixedConfig.Constants.PLUGIN_APK_SUFFIX, "");
        } else {
            fullName = fullName + FixedConfig.Constants.PLUGIN_APK_SUFFIX;
        }
        // The last "_" splits name from version, so plugin names may themselves contain "_".
        int pos = rawName.lastIndexOf(PLUGIN_APK_NAME_SEPARATOR);
        if (pos == -1) {
            return null;
        }
        String name = rawName.substring(0, pos);
        String version = rawName.substring(pos + 1);
        // "foo_1x2x3" gives ["1","2","3"], a release; "foo_1x2x3xsx12345678x123456" gives six
        // parts and a snapshot with date 12345678 and timestamp 123456.
        String[] vers = version.split("x");

        // Every part is a number but the snapshot tag in its place, before any part is parsed.
        for (int i = 0; i < vers.length; i++) {
            if (!StringUtil.isNumber(vers[i])
                    && !(i == SNAPSHOT_VERSION_TAG_POS && vers[i].equals(SNAPSHOT_VERSION_TAG))) {
                return null;
            }
        }

        boolean snapshotVersion = false;
        int snapshotDate = SNAPSHOT_DATE_RELEASE_VALUE;
        int snapshotTimestamp = SNAPSHOT_TIMESTAMP_RELEASE_VALUE;
        // A six-part version whose date or timestamp has the wrong length fails this test and is
        // rejected by the count check below.
        if (vers.length == SNAPSHOT_VERSION_SEGMENT_COUNT && vers[SNAPSHOT_VERSION_TAG_POS].equals(SNAPSHOT_VERSION_TAG)
                && vers[SNAPSHOT_VERSION_DATE_POS].length() == SNAPSHOT_DATE_LENGTH
                && vers[SNAPSHOT_VERSION_TIMESTAMP_POS].length() == SNAPSHOT_TIMESTAMP_LENGTH) {
            snapshotVersion = true;
            snapshotDate = Integer.valueOf(vers[SNAPSHOT_VERSION_DATE_POS]);
            snapshotTimestamp = Integer.valueOf(vers[SNAPSHOT_VERSION_TIMESTAMP_POS]);
        } else if (vers.length != RELEASE_VERSION_SEGMENT_COUNT) {
            return null;
        }

        PluginDetailInfo info = new PluginDetailInfo();
        info.fullName = fullName;
        info.rawName = rawName;
        info.pluginName = name;
        info.majorVersion = Integer.valueOf(vers[0]);
        info.minorVersion = Integer.valueOf(vers[1]);
        info.revisionVersion = Integer.valueOf(vers[2]);
        info.snapshotVersion = snapshotVersion;
        info.snapshotDate = snapshotDate;
        info.snapshotTimestamp = snapshotTimestamp;
        return info;
    }

    public String getRawName() {
        return rawName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isSnapshotVersion() {
        return snapshotVersion;
    }

    /**
     * Compares major, minor and revision in turn; on a tie between two releases, or a full tie,
     * the receiver is returned.
     */
    PluginDetailInfo judgeLatestVersion(PluginDetailInfo another) {
        if (this.majorVersion > another.majorVersion) return this;
        if (this.majorVersion < another.majorVersion) return another;

        if (this.minorVersion > another.minorVersion) return this;
        if (this.minorVersion < another.minorVersion) return another;

        if (this.revisionVersion > another.revisionVersion) return this;
        if (this.revisionVersion < another.revisionVersion) return another;

        if (!this.snapshotVersion && !another.snapshotVersion) {
            return this;
        }

        // A release carries the date 99999999 and timestamp 999999, so for equal x.y.z it ranks at
        // least as high as any snapshot.
        if (this.snapshotDate > another.snapshotDate) return this;
        if (this.snapshotDate < another.snapshotDate) return another;

        if (this.snapshotTimestamp > another.snapshotTimestamp) return this;
        if (this.snapshotTimestamp < another.snapshotTimestamp) return another;

        return this;
    }

    /**
     * Snapshots add "date.timestamp" as a second version string next to "major.minor.revision".
     */
    PluginInfo toInfo() {
        String version = majorVersion + "." + minorVersion + "." + revisionVersion;
        if (!snapshotVersion) {
            return PluginInfo.create(pluginName, version);
        } else {
            String sVersion = snapshotDate + "." + snapshotTimestamp;
            return PluginInfo.createSnapshot(pluginName, version, sVersion);
        }
    }
}
