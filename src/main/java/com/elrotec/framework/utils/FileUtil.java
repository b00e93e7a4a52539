/*
 * Static file helpers for closing streams without throwing, copying files and streams, deleting
 * trees by name, SHA-256 hashing and moving files. A move tries a plain rename and, if that fails,
 * copies into a temp file beside the target, deletes the source and renames the temp into place,
 * on the caller's thread or a new one. The copy, hash and read helpers leave caller streams open,
 * while streams opened here are closed in finally blocks.
 */
package com.elrotec.framework.utils;

import com.elrotec.framework.plugable.Logger;
import com.elrotec.framework.versionsafe.AvailableAfterVersion;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipFile;

public final class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Chunk size for channel transfers in copyFile, 300 KiB (307200 bytes).
     */
    private static final int BUFFER_SIZE = 300 * 1024;

    /**
     * Returns true when the stream is null or closes cleanly; a close failure is logged and
     * reported as false rather than thrown, so it can sit in finally blocks.
     */
    public static boolean safeCloseStream(Closeable beCloseStream) {
        if (beCloseStream != null) {
            try {
                beCloseStream.close();
                return true;
            } catch (IOException e) {
                Logger.w(TAG, "Close stream failed: ", e);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Same contract as safeCloseStream for a ZipFile: null counts as success, and a close failure
     * is logged and gives false.
     */
    public static boolean safeCloseZipFile(ZipFile beCloseFile) {
        if (beCloseFile != null) {
            try {
                beCloseFile.close();
                return true;
            } catch (IOException e) {
                Logger.w(TAG, "Close zip file failed: ", e);
                return false;
            }
        } else {
            return true;
        }
    }

    private static boolean checkPara(Object origin, Object dest) {
        return origin == null || dest == null;
    }

    /**
     * Copies origin to dest and returns whether every byte arrived; any failure, including a
     * missing origin, gives false instead of throwing. An existing dest is truncated by
     * FileOutputStream and overwritten.
     */
    public static boolean copyFile(File origin, File dest) {
        if (checkPara(origin, dest)) {
            return false;
        }
        // A missing destination gets its parent directories and an empty file first, so the stream
        // opened below has somewhere to write.
        if (!dest.exists()) {
            File parentFile = dest.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                boolean succeed = parentFile.mkdirs();
                if (!succeed) {
                    Logger.i(TAG, "Copy file failed, cause mkdirs return false");
                    return false;
                }
            }

            boolean createResult = false;
            try {
                createResult = dest.createNewFile();
            } catch (Exception e) {
                Logger.w(TAG, "Copy file failed, call createNewFile exception:", e);
                return false;
            }
            if (!createResult) {
                Logger.i(TAG, "Copy file failed, call createNewFile failed");
                return false;
            }
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(origin);
            out = new FileOutputStream(dest);
            FileChannel inC = in.getChannel();
            FileChannel outC = out.getChannel();
            int length = BUFFER_SIZE;

            while (true) {
                // An empty source ends here on the first pass, with position and size both 0,
                // returning true.
                if (inC.position() == inC.size()) {
                    return true;
                }
                // The last chunk is clipped to the remaining bytes, so a 700 KiB file moves as
                // 300, 300 and 100 KiB; a short transfer just leaves more for the next pass.
                if ((inC.size() - inC.position()) < BUFFER_SIZE) {
                    length = (int) (inC.size() - inC.position());
                } else {
                    length = BUFFER_SIZE;
                }
                // transferTo with an explicit position does not move the channel position, so it
                // is advanced by hand, by the bytes that were actually moved.
                inC.position(inC.position() + inC.transferTo(inC.position(), length, outC));
            }

        } catch (Exception e) {
            return false;
        } finally {
            FileUtil.safeCloseStream(in);
            FileUtil.safeCloseStream(out);
        }
    }

    /**
     * Pumps is into os in 1 KiB chunks until end of stream; neither stream is closed or flushed,
     * and I/O errors propagate.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }

    /**
     * Deletes children before their directory, since File.delete only removes empty directories.
     * If listFiles returns null the children are skipped and the directory delete then fails;
     * failures are only logged, never thrown.
     */
    public static void recursiveDelete(File file) {
        if (file.isDirectory()) {
            File[] iFiles = file.listFiles();
            if (iFiles != null) {
                for (File iFile: iFiles) {
                    recursiveDelete(iFile);
                }
            }
        }

        if (!file.delete()) {
            Logger.i(TAG, "Delete file failed: " + file.getName());
        }
    }

    /**
     * Only direct entries of dir are tested against the prefix, and a matching directory is
     * removed with everything inside it. When listFiles gives null, nothing happens.
     */
    public static void deleteFilesWithPrefix(File dir, final String filePrefix) {
        File [] files = dir.listFiles();

        if(files == null) {
            return;
        }

        for(File file : files) {
            if(file.getName().startsWith(filePrefix)) {
                recursiveDelete(file);
            }
        }
    }

    @AvailableAfterVersion("0.9.2")
    public interface FileNameMatchRule {
        boolean match(String fileName);
    }

    @AvailableAfterVersion("0.9.2")
    public static void deleteFilesWithRule(File dir, FileNameMatchRule rule) {
        File [] files = dir.listFiles();

        if(files == null) {
            return;
        }

        for(File file : files) {
            if(rule.match(file.getName())) {
                recursiveDelete(file);
            }
        }
    }

    public static void makeSureFullDirExisted(File dir) {
        // mkdirs runs only when dir is missing; failure is logged, not reported, so callers must
        // check existence themselves if it matters.
        if(!dir.exists() && (!dir.mkdirs())) {
            Logger.i(TAG, "Create dir failed: " + dir.getAbsolutePath());
        }
    }

    /**
     * Writes the stream into destFilePath, replacing any existing file. The input stream is read
     * to its end but not closed. A read or write error is thrown on.
     */
    public static void zipFileToDest(InputStream read, String destFilePath) throws IOException {
        BufferedOutputStream write = null;

        File destFile = new File(destFilePath);
        // An existing file is replaced by deleting and recreating it; if either step fails the
        // method logs and returns without reading the stream or throwing.
        if (destFile.exists()) {
            boolean deleteResult = destFile.delete();
            boolean createResult = false;
            try {
                createResult = destFile.createNewFile();
            } catch (IOException e) {
                Logger.w(TAG, "Zip file failed, create new file failed");
            }
            if (!deleteResult || !createResult) {
                Logger.i(TAG, "Zip file failed, delete failed or create failed: " + deleteResult + ", " + createResult);
                return;
            }
        }

        byte buffer[] = new byte[256];
        int count = 0;
        try {
            write = new BufferedOutputStream(new FileOutputStream(destFile));
            while ((count = read.read(buffer)) != -1) {
                write.write(buffer, 0, count);
            }

            write.flush();
        } catch (Exception e) {
            Logger.w(TAG, "Copy file failed:", e);
            throw new IOException("Copy file failed: " + destFilePath, e);
        } finally {
            safeCloseStream(write);
        }
    }


    /**
     * Renders each byte as two lowercase hex digits; the & 0xFF stops sign extension, so byte -1
     * gives "ff", and 10 gives "a", padded to "0a".
     */
    public static String bytes2Hex(byte[] bts) {
        String tmp = null;
        StringBuffer des = new StringBuffer();
        for (int i = 0; i < bts.length; i++) {
            tmp = Integer.toHexString(bts[i] & 0xFF);
            if (tmp.length() == 1) {
                des.append("0");
            }
            des.append(tmp);
        }

        return des.toString();
    }



    /**
     * Hashes the stream to its end and returns the lowercase hex digest, or null for a null stream
     * or on any read, algorithm or memory failure. The stream is left open.
     */
    public static String getFileSha256(InputStream inputStream) {

        String result = null;
        if (null == inputStream) {
            return null;
        }

        try {
            MessageDigest messagedigest = MessageDigest.getInstance("SHA-256");

            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) > 0) {
                //该对象通过使用 update()方法处理数据
                messagedigest.update(buffer, 0, len);
            }
            //对于给定数量的更新数据，digest 方法只能被调用一次。在调用 digest 之后，MessageDigest 对象被重新设置成其初始状态。
            result = bytes2Hex(messagedigest.digest());
        } catch (NoSuchAlgorithmException e) {
            Logger.w(TAG, "Get file SHA-256 failed, no such algorithm");
        } catch (OutOfMemoryError e) {
            Logger.w(TAG, "Get file SHA-256 failed, out of mem");
        } catch (IOException e) {
            Logger.w(TAG, "Get file SHA-256 failed, io error");
        }
        return result;
    }

    /**
     * Opens the file at path, hashes it through the stream overload and closes it; a missing file
     * gives null.
     */
    public static String getFileSha256(String path) {
        String result = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(path));
            result = getFileSha256(inputStream);
        } catch (FileNotFoundException e) {
            Logger.w(TAG, "Get file SHA-256 failed, file not found");
        } finally {
            safeCloseStream(inputStream);
        }

        return result;
    }

    /**
     * Returns everything before the last separator, so "/a/b/c.txt" gives "/a/b"; a path without a
     * separator gives null.
     */
    public static String getFilePath(String absolutePath) {
        int idx = absolutePath.lastIndexOf(File.separator);
        String path = null;
        if (idx != -1) {
            path = absolutePath.substring(0, idx);
        }

        return path;
    }

    public static void removeFileOtherReadPermission(String dir, String fileName) {
        File file = new File(dir, fileName);
        if (file.exists()) {
            // Read is first cleared for everyone, then granted back to the owner only; in the
            // opposite order the second call would undo the first. Both results are only logged,
            // and a missing file is skipped.
            boolean setNoReadResult = file.setReadable(false, false);
            boolean setOwnerReadResult = file.setReadable(true, true);
            Logger.v(TAG, "Remove file [" + fileName + "] read permission result: "
                + setNoReadResult + ", " + setOwnerReadResult);
        }
    }

    /**
     * Buffers the whole stream in memory until read returns -1; the stream is not closed and read
     * errors propagate.
     */
    public static byte[] inputStream2Bytes(InputStream inStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = -1;
        byte[] buffer = new byte[1024];
        while ((len = inStream.read(buffer)) >= 0) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }

    @AvailableAfterVersion("0.9.4")
    public interface MoveListener {
        /**
         * Called once per move with its outcome.
         */
        void onMove(boolean moveResult);
    }

    @AvailableAfterVersion("0.9.4")
    public static boolean safeSyncMove(final File from, final File to) {
        return safeMoveInner(from, to, null, ThreadUtil.ThreadType.CurrentThread);
    }

    @AvailableAfterVersion("0.9.4")
    public static void safeAsyncMove(final File from, final File to, final MoveListener listener) {
        safeMoveInner(from, to, listener, ThreadUtil.ThreadType.BackgroundThread);
    }

    /**
     * Mutable box for the result, since the anonymous Runnable can only capture final locals.
     */
    private static class ResultHolder {
        boolean result = false;
    }

    /**
     * Either target may be null, and a null one is skipped.
     */
    private static void setMoveResult(boolean result, MoveListener listener, ResultHolder moveResult) {
        if (listener != null) {
            listener.onMove(result);
        }

        if (moveResult != null) {
            moveResult.result = result;
        }
    }

    private static boolean safeMoveInner(final File from, final File to, final MoveListener listener, ThreadUtil.ThreadType type) {
        boolean result = from.renameTo(to);
        Logger.v(TAG, "Move file from [" + from.getAbsolutePath() + "] to [" + to.getAbsolutePath() + "] finished, result: " + result);
        if (result) {
            setMoveResult(result, listener, null);
            return result;
        }

        // Rename failed: copy into a temp file next to the target, then rename it into place
        final String tempSuffix = ".mtmp";
        // The temp path is the target path plus ".mtmp", e.g. "/data/a.db" becomes
        // "/data/a.db.mtmp", in the target's own directory.
        final File temp = new File(to.getAbsolutePath() + tempSuffix);
        final ResultHolder moveResult = new ResultHolder();

        ThreadUtil.runOnThread(new Runnable () {

            @Override
            public void run() {
                // A leftover temp file from an earlier attempt is removed so copyFile starts
                // fresh.
                if (temp.exists()) {
                    boolean deleteRes = temp.delete();
                    Logger.v(TAG, "Delete existed temp file: " + temp.getAbsolutePath() + ", result: " + deleteRes);
                }

                // If the copy fails, the source is untouched and the move reports false.
                if (!copyFile(from, temp)) {
                    Logger.w(TAG, "Copy file from [" + from.getAbsolutePath() + "] to temp [ " + temp.getAbsolutePath() + " ] failed");
                    setMoveResult(false, listener, moveResult);
                    return;
                }

                // The source is deleted before the temp file is renamed; the delete result is only
                // logged and does not change the reported outcome.
                boolean deleteFromRes = from.delete();
                boolean result = temp.renameTo(to);

                Logger.v(TAG, "Move file from [ " + from.getAbsolutePath() + " ] to [" + to.getAbsolutePath() +"] finished, " + "move result: " + result + ", delete from result: " + deleteFromRes);
                setMoveResult(result, listener, moveResult);
            }

        }, type);

        // For CurrentThread the runnable has already finished here, so the holder carries its
        // result.
        return moveResult.result;
    }

    private FileUtil() {
    }
}
