/*
 * Checks FileUtil moves in a temporary folder. The first is a plain rename. The second is a move
 * refused because a file stands where a parent dir is needed. The last is an asynchronous move
 * into dirs that do not exist yet, which reports through a listener and must leave neither the
 * source nor a temp file.
 */
package com.elrotec.framework.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Moves rename where they can and copy where renaming fails.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void moveRenamesOrFallsBackToCopy() throws Exception {
        File renamed = new File(folder.getRoot(), "renamed.apk");
        assertTrue(FileUtil.safeSyncMove(file("a.apk", "one"), renamed));
        assertEquals("one", text(renamed));

        File from = file("b.apk", "two");
        File blocker = file("blocker", "");
        // The parent of intoFile is a regular file, so no dir can be made there. The move returns
        // false and the source stays.
        File intoFile = new File(blocker, "b.apk");
        assertFalse("no move under a file", FileUtil.safeSyncMove(from, intoFile));
        assertTrue(from.exists());

        final boolean[] moved = new boolean[1];
        // "new/dir" does not exist yet, so the move has to create the parent dirs.
        File copied = new File(folder.getRoot(), "new/dir/b.apk");
        FileUtil.safeAsyncMove(from, copied, new FileUtil.MoveListener() {
            @Override
            public void onMove(boolean moveResult) {
                moved[0] = moveResult;
            }
        });
        // The loop polls up to 1000 times with 5 ms sleeps, about five seconds, before the assert
        // fails.
        for (int i = 0; i < 1000 && !moved[0]; i++) {
            Thread.sleep(5);
        }
        assertTrue("copied where renaming fails", moved[0]);
        assertEquals("two", text(copied));
        assertFalse(from.exists());
        // No file named after the target plus ".mtmp" may be left behind once the move reports
        // success.
        assertFalse(new File(copied.getPath() + ".mtmp").exists());
    }
}
