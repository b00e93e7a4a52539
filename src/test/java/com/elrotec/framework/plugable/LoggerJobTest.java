/*
 * Walks Logger through its switches before the framework starts and checks the exact lines
 * android.util.Log received. It then starts the test host and checks that later lines reach the
 * logger plugin instead. The order of calls matters: each one depends on the enable, console and
 * lock state the earlier calls left behind.
 */
package com.elrotec.framework.plugable;

import android.util.Log;

import com.elrotec.framework.foundation.TestHost;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Logger writes to android.util.Log, obeys its switches and lock, and after init writes
 * through a plugin's ILogger.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerJobTest {

    @Test
    public void logLinesReachLogThenPluginLogger() throws Exception {
        Logger.v("T", "v");
        Logger.d("T", "d");
        Logger.i("T", "i");
        Logger.w("T", "w");
        Logger.e("T", "e", new IllegalStateException("boom"));
        Logger.enable(false);
        Logger.i("T", "disabled");
        Logger.enable(true);
        Logger.setWriteConsole(false);
        Logger.i("T", "no console");
        Logger.setWriteConsole(true);
        // Re-enabling console output alone does not bring lines back. This one is absent from the
        // expected output, and only the following enable(true) restores it.
        Logger.i("T", "console stays off until enabled");
        Logger.enable(true);

        Logger.hideSensitiveExceptionInfo(true);
        // In the checked output this becomes "load [invalid file]", with the path hidden. The next
        // line becomes "state [java.lang.IllegalStateException: boom]".
        Logger.w("T", "load", new FileNotFoundException("/data/secret"));
        Logger.w("T", "state", new IllegalStateException("boom"));
        Logger.lockSetting("secret");
        // While locked with "secret", this enable(false) has no effect, and neither does the wrong
        // unlock after it. That is why "locked" still appears.
        Logger.enable(false);
        Logger.unlockSetting("guess");
        Logger.hideSensitiveExceptionInfo(false);
        Logger.i("T", "locked");
        Logger.unlockSetting("secret");
        // After the right unlock, enable(false) works again, so "unlocked and disabled" is missing
        // from the output.
        Logger.enable(false);
        Logger.i("T", "unlocked and disabled");
        Logger.enable(true);

        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            // Each entry reads "priority message", followed by the throwable's message when one
            // was attached.
            lines.add(item.type + " " + item.msg + (item.throwable == null ? "" : " " + item.throwable.getMessage()));
        }
        assertEquals("[" + Log.VERBOSE + " v, " + Log.DEBUG + " d, " + Log.INFO + " i, " + Log.WARN + " w, "
                + Log.ERROR + " e boom, " + Log.WARN + " load [invalid file], "
                + Log.WARN + " state [java.lang.IllegalStateException: boom], " + Log.INFO + " locked]",
                lines.toString());

        assertTrue(TestHost.init());
        ShadowLog.clear();
        Logger.i("T", "to the plugin");
        // The plugin logger prefixes the level letter and the caller's tag and writes under its
        // own tag.
        assertEquals("I/T: to the plugin", ShadowLog.getLogsForTag("PluginLogger").get(0).msg);
        assertTrue("the plugin's logger takes the place of Log", ShadowLog.getLogsForTag("T").isEmpty());
    }
}
