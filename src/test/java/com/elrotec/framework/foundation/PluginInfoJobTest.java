/*
 * Fixes PluginInfo's two equality rules. equals compares name and version, and a wildcard on
 * either side matches. It ignores snapshot data. strictEquals also requires the same snapshot
 * numbers, unless the argument's version is a wildcard.
 */
package com.elrotec.framework.foundation;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Plugin info values and their wildcard and snapshot rules.
 */
public class PluginInfoJobTest {

    @Test
    public void wildcardAndSnapshotRules() {
        PluginInfo release = PluginInfo.create("calc", "1.0.0");
        // Same name and version as release, plus snapshot data, so equals and strictEquals part
        // ways on this pair.
        PluginInfo snapshot = PluginInfo.createSnapshot("calc", "1.0.0", "20261201.120000");

        assertTrue(release.equals(PluginInfo.create("calc", "1.0.0")));
        assertFalse(release.equals(PluginInfo.create("calc", "1.0.1")));
        assertFalse(release.equals(PluginInfo.create("note", "1.0.0")));
        assertFalse(release.equals(null));
        // createWildcard with a name matches any version of that name only.
        assertTrue("a wildcard matches any version", PluginInfo.createWildcard("calc").equals(release));
        assertTrue("on either side", release.equals(PluginInfo.createWildcard()));
        assertFalse(PluginInfo.createWildcard("note").equals(release));
        // The snapshot data plays no part in equals.
        assertTrue("equals ignores snapshots", release.equals(snapshot));

        assertFalse("a snapshot never strictly equals a release", release.strictEquals(snapshot));
        // A wildcard receiver does not excuse the argument's snapshot; only a wildcard argument
        // does.
        assertFalse(PluginInfo.createWildcard().strictEquals(snapshot));
        assertTrue(snapshot.strictEquals(PluginInfo.createSnapshot("calc", "1.0.0", "20261201.120000")));
        assertFalse(snapshot.strictEquals(PluginInfo.createSnapshot("calc", "1.0.0", "20261202.120000")));
        // The * name and version act as wildcards here, so the snapshot value 0 is never compared.
        assertTrue("a wildcard version skips the snapshot number",
                snapshot.strictEquals(PluginInfo.createSnapshot("*", "*", "0")));
        // A release against a wildcard of its own name counts as strictly equal.
        assertTrue(release.strictEquals(PluginInfo.createWildcard("calc")));
    }
}
