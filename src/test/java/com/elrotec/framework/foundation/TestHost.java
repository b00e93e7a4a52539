/*
 * Drives the framework under Robolectric the way a host app would. init starts it and pumps the
 * main looper until the init listener has answered. The other helpers read results back, listing
 * loaded plugins and captured log lines. They also prepare input by copying plugin apks into the
 * installed and pending dirs under the app-private "odin" dir. Tests place files first, then call
 * init, then read.
 */
package com.elrotec.framework.foundation;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test host app: starts the framework as a host app does and reaches the files it works on.
 * Its resources (src/test/host) ship the calc plugin in res/raw and the logger plugin in assets;
 * the note plugin is test data, for the pending and installed dirs.
 */
public final class TestHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Calls init from the main thread, then runs the main looper until the listener answers.
     */
    public static boolean init() throws InterruptedException {
        // The one-slot array lets the anonymous listener hand back its answer. null means "not
        // answered yet", which is what the loop waits on.
        final Boolean[] result = new Boolean[1];
        Framework.getInstance().init(app(), new Framework.OnInitListener() {
            @Override
            public void onInit(boolean success) {
                result[0] = success;
            }
        });
        runMainLooperUntil(() -> result[0] != null);
        // Unboxing never meets null here, because runMainLooperUntil fails the test when no answer
        // came.
        return result[0];
    }

    /**
     * Runs the main looper, as Android does, while background threads post their work to it.
     */
    public static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        // The loop gives up after 20 seconds. The final assert then fails the test rather than
        // returning with done still false.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs whatever is queued on the main looper, then sleeps 5 ms so other
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("answered in time", done.getAsBoolean());
    }

    /**
     * The loaded plugins as "name version", sorted.
     */
    public static List<String> loadedPlugins() {
        List<String> loaded = new ArrayList<String>();
        for (PluginInfo info : Framework.getInstance().getLoadedPluginInfo()) {
            loaded.add(info.name + " " + info.version);
        }
        // A null comparator sorts in natural String order, so "odin_plugin_calc …" precedes
        // "odin_plugin_logger …" whatever order the plugins loaded in.
        loaded.sort(null);
        return loaded;
    }

    /**
     * The messages logged under the tag, in order.
     */
    public static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static File installedDir() {
        // getDir creates the "odin" dir if it is missing. This subdir is only a path until place
        // runs mkdirs.
        return new File(app().getDir("odin", Context.MODE_PRIVATE), "deified");
    }

    public static File pendingDir() {
        return new File(app().getDir("odin", Context.MODE_PRIVATE), "pending");
    }

    /**
     * Copies the note plugin's apk into dir under the given file name.
     */
    public static File placeNote(File dir, String name) throws IOException {
        // A missing resource gives a null stream here. place would then create an empty file and
        // fail on the read.
        return place(TestHost.class.getResourceAsStream("/plugins/odin_plugin_note_1x0x0.apk"), dir, name);
    }

    /**
     * Copies the calc plugin's apk, which the host ships in res/raw, into dir under the given name.
     */
    public static File placeCalc(File dir, String name) throws IOException {
        // getIdentifier returns 0 for an unknown name, and openRawResource(0) throws
        // Resources.NotFoundException.
        int id = app().getResources().getIdentifier("odin_plugin_calc_1x0x0", "raw", app().getPackageName());
        return place(app().getResources().openRawResource(id), dir, name);
    }

    private static File place(InputStream in, File dir, String name) throws IOException {
        // The result of mkdirs is ignored, so a dir that cannot be made shows up as
        // FileOutputStream throwing.
        dir.mkdirs();
        File file = new File(dir, name);
        // Both streams close on every path, including the caller's stream, which place takes over.
        // A file already there under that name is overwritten.
        try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
            from.transferTo(to);
        }
        return file;
    }

    private TestHost() {
    }
}
