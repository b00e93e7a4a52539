/*
 * Checks PersistenceUtil's named stores. None exist before TestHost.init. Afterwards each name
 * gives a store that returns saved values and an empty string for keys it does not hold.
 */
package com.elrotec.framework.foundation;

import com.elrotec.framework.utils.PersistenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * After init, a named key-value store keeps what is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistenceJobTest {

    @Test
    public void storeKeepsSavedValues() throws Exception {
        // Without init, getStore returns null, so callers must init first.
        assertNull(PersistenceUtil.getStore("settings"));
        assertTrue(TestHost.init());

        PersistenceUtil.getStore("settings").save("theme", "dark");
        assertEquals("dark", PersistenceUtil.getStore("settings").get("theme"));
        // A missing key reads as an empty string, not null.
        assertEquals("", PersistenceUtil.getStore("settings").get("missing"));
        assertEquals("stores are apart", "", PersistenceUtil.getStore("other").get("theme"));
    }
}
