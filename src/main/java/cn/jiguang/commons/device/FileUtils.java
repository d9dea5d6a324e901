/*
 * Keeps small app data files in the internal files directory as text whose characters are
 * XOR-scrambled before UTF-8 encoding and unscrambled by the same step on read. Text writes go to
 * a uniquely named temp file beside the target, which is then renamed over it, with a channel copy
 * if the rename fails; empty content deletes the target instead. The JSON helpers serialize
 * through this same text path. Other helpers resolve the external Android/data path once and cache
 * it, copy raw bytes, write a plain ".l" file, decode a file through XorCodec, and write bytes
 * atomically with an fsync before the rename.
 */
package cn.jiguang.commons.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.json.JSONObject;

import cn.jiguang.commons.log.Logger;

/**
 * Internal file operations utility class.
 * Handles atomic writes, backups, Android/data directory access, and XOR obfuscation.
 */
public final class FileUtils {
    /**
     * Each of these constants is computed once during class initialization by
     * XorCodec.decodeBytesToString and is fixed for the life of the class.
     */
    public static final String nameAlpha = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameBeta = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameGamma = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameDelta = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameEpsilon = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameZeta = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameEta = XorCodec.decodeBytesToString(new byte[0]);

    /**
     * A null context falls back to AppContextHolder. The name is resolved against a directory
     * built from the files directory, which is created if missing; if it can neither be found nor
     * created, the name is resolved against the files directory itself.
     */
    public static String getFilePath(Context context, String filename) {
        Context ctx = context == null ? AppContextHolder.getContext() : context;
        File baseDir = ctx.getFilesDir();
        File dir = new File(baseDir, "");
        if (dir.exists() || dir.mkdirs()) {
            return new File(dir, filename).getAbsolutePath();
        }
        return new File(baseDir, filename).getAbsolutePath();
    }

    /**
     * Guards the one-time computation of cachedDataPath in getCachedDataPath.
     */
    private static final Object lock = new Object();
    /**
     * Volatile so that a thread on the unlocked fast path sees a value fully published by the
     * thread that computed it under the lock.
     */
    private static volatile String cachedDataPath = null;

    // === Android/data directory support ===

    private static File findEmulatedRoot(File file) {
        if (file == null) return null;
        try {
            File parent = file.getParentFile();
            if (parent == null) return null;
            if ("0".equals(parent.getName())) return parent;
            return findEmulatedRoot(parent);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Derives the external storage root from the app's external files directory. It falls back to
     * the literal "/storage/emulated/0" when there is no context, when getExternalFilesDir returns
     * null (as it does when external storage is unavailable), when no "0" ancestor exists, or when
     * anything throws.
     */
    private static String getExternalStorageRoot() {
        try {
            Context context = AppContextHolder.getContext();
            if (context == null) return "/storage/emulated/0";

            File externalDir = context.getExternalFilesDir(null);
            if (externalDir == null) return "/storage/emulated/0";

            File root = findEmulatedRoot(externalDir);
            return root == null ? "/storage/emulated/0" : root.getAbsolutePath();
        } catch (Throwable ignored) {
            return "/storage/emulated/0";
        }
    }

    /**
     * Appends Android/data to the storage root, for example "/storage/emulated/0" becomes
     * "/storage/emulated/0/Android/data", or returns "" if that step fails.
     */
    private static String getAndroidDataPath() {
        try {
            String storageRoot = getExternalStorageRoot();
            if (TextUtils.isEmpty(storageRoot)) return "";
            return storageRoot + File.separator + "Android" + File.separator + "data";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Double-checked locking: the first read skips the lock once a value exists, and the second
     * check inside the lock stops two racing threads from both computing it. Whatever
     * getAndroidDataPath returns, including its "" fallback, is cached and never recomputed.
     */
    public static String getCachedDataPath() {
        if (cachedDataPath != null) {
            return cachedDataPath;
        }

        synchronized (lock) {
            if (cachedDataPath == null) {
                cachedDataPath = getAndroidDataPath();
            }
            return cachedDataPath;
        }
    }

    // === Core internal file operations ===

    private static void createFileIfAbsent(File file) {
        // Makes missing parent directories and then an empty file. Any failure is ignored, so
        // callers cannot assume the file exists afterwards.
        if (file == null || file.exists()) return;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            // Ignore
        }
    }

    /**
     * The context from AppContextHolder is dereferenced without a null check; only a null files
     * directory leads to a null result.
     */
    private static File getInternalFile(String filename) {
        Context ctx = AppContextHolder.getContext();
        File filesDir = ctx.getFilesDir();
        return filesDir != null ? new File(filesDir, filename) : null;
    }

    /**
     * Removes the file, or the whole directory tree if the name is a directory. The boolean from
     * deleteRecursively is discarded.
     */
    public static void deleteInternalFile(String filename) {
        File file = getInternalFile(filename);
        deleteRecursively(file);
    }

    /**
     * Deletes children before their parent, since a non-empty directory cannot be removed. It
     * stops at the first child that fails and returns false, leaving the remaining entries in
     * place. A directory that is a symbolic link is deleted as a link and not descended into. A
     * null or missing file returns false.
     */
    private static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return false;

        if (file.isDirectory() && !isSymbolicLinkFile(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }

        return file.delete();
    }

    /**
     * On API 26 and above, java.nio.file.Files.isSymbolicLink is called through reflection on the
     * File's Path. Below that, the canonical and absolute paths are compared. Any error returns
     * false, which makes deleteRecursively treat the entry as a real directory.
     */
    private static boolean isSymbolicLinkFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Class<?> files = Class.forName("java.nio.file.Files");
                Class<?> path = Class.forName("java.nio.file.Path");
                Object pathObj = file.getClass().getMethod("toPath").invoke(file);
                return (Boolean) files.getMethod("isSymbolicLink", path).invoke(null, pathObj);
            } else {
                // Only the last name is judged; links in the parent path are resolved first.
                File inParent = file.getParentFile() == null ? file : new File(file.getParentFile().getCanonicalFile(), file.getName());
                return !inParent.getCanonicalPath().equals(inParent.getAbsolutePath());
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null or empty content deletes the target rather than writing an empty file; see
     * writeTextFile.
     */
    public static boolean writeInternalText(String filename, String content) {
        File file = getInternalFile(filename);
        return writeTextFile(file, content);
    }

    /**
     * The result is true only when the scrambled text has been renamed or copied onto the target.
     * The temp name adds the thread id and the current millis, for example
     * "a.json.tmp.12.<millis>", so concurrent writers to the same target use separate temp files
     * in the same directory.
     */
    private static boolean writeTextFile(File targetFile, String content) {
        if (TextUtils.isEmpty(content)) {
            // A missing target makes this return false even though nothing needs deleting.
            return deleteRecursively(targetFile);
        }

        // Creating the target first also creates its parent directory, which the temp file placed
        // beside it needs.
        createFileIfAbsent(targetFile);

        String tmpName = targetFile.getName() + ".tmp." + Thread.currentThread().getId() + "." + System.currentTimeMillis();
        File tmpFile = new File(targetFile.getParent(), tmpName);
        BufferedOutputStream output = null;

        try {
            output = new BufferedOutputStream(new FileOutputStream(tmpFile));

            // The whole string is scrambled first and then written in slices of 64K chars, in
            // order, so the file holds the UTF-8 bytes of the scrambled string.
            String scrambled = xorChars(content);
            final int CHUNK = 64 * 1024;
            for (int i = 0; i < scrambled.length(); i += CHUNK) {
                String chunk = scrambled.substring(i, Math.min(scrambled.length(), i + CHUNK));
                output.write(chunk.getBytes("UTF-8"));
                output.flush();
            }
            output.flush();

            // Rename replaces the target in one step. The copy fallback writes the target in
            // place, so a failure during the copy can leave it partly written.
            boolean success = tmpFile.renameTo(targetFile);

            if (!success) {
                Logger.w("FileUtils", "rename failed, trying safe copy: " + tmpFile.getAbsolutePath() + " -> " + targetFile.getAbsolutePath());
                success = copyFile(tmpFile, targetFile);
            }

            return success;
        } catch (Throwable t) {
            Logger.e("FileUtils", "save failed: " + targetFile.getAbsolutePath() + ", error: " + t.getMessage());
            return false;
        } finally {
            // The stream is closed before the temp file is deleted. After a successful rename the
            // temp path no longer exists and the delete is skipped.
            IoUtils.closeQuietly(output);

            if (tmpFile.exists() && !tmpFile.delete()) {
                Logger.w("FileUtils", "failed to delete temp file: " + tmpFile.getAbsolutePath());
            }
        }
    }

    /**
     * Creates missing destination directories, then moves the whole source size through one
     * FileChannel.transferTo call. Failures inside the inner block return false without logging;
     * failures outside it are logged.
     */
    private static boolean copyFile(File src, File dst) {
        try {
            if (!src.exists()) {
                Logger.e("FileUtils", "copy failed: source file not exists: " + src.getAbsolutePath());
                return false;
            }

            File parentDir = dst.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    Logger.e("FileUtils", "copy failed: cannot create dest directory: " + parentDir.getAbsolutePath());
                    return false;
                }
            }

            FileInputStream fis = null;
            FileOutputStream fos = null;
            FileChannel in = null;
            FileChannel out = null;
            try {
                fis = new FileInputStream(src);
                fos = new FileOutputStream(dst);
                in = fis.getChannel();
                out = fos.getChannel();
                long size = in.size();
                in.transferTo(0, size, out);
            } catch (Throwable ignored) {
                return false;
            } finally {
                // Channels are closed before the streams that own them.
                IoUtils.closeQuietly(out);
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(fos);
                IoUtils.closeQuietly(fis);
            }
            return true;
        } catch (Throwable e) {
            Logger.e("FileUtils", "copy failed: " + src.getAbsolutePath() + " -> " + dst.getAbsolutePath() + ", error: " + e.getMessage());
            return false;
        }
    }
    /**
     * Returns the unscrambled text, "" for an existing empty file, or null for a missing file or a
     * read failure.
     */
    public static String readInternalText(String filename) {
        File file = getInternalFile(filename);
        return readFileText(file);
    }

    /**
     * A null result means the file is absent, is a directory, or could not be read; "" means it
     * exists with zero length. Otherwise every byte is read, decoded as UTF-8 once and passed
     * through xorChars, so the same call unscrambles what writeTextFile stored.
     */
    public static String readFileText(File file) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }

        RandomAccessFile image = null;
        try {
            image = new RandomAccessFile(file, "r");
            long length = image.length();

            if (length == 0) {
                return "";
            }

            // Files above 640 KiB are read with a fixed 4 KiB buffer.
            final long MAX_THRESHOLD = 640 * 1024;
            if (length > MAX_THRESHOLD) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = image.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                // Decode once so multi-byte characters are not split at chunk boundaries
                return xorChars(new String(bytes.toByteArray(), "UTF-8"));
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The buffer is a quarter of the file length, clamped to 4 KiB..64 KiB. For
                // example, 100,000 bytes gives 25,000, while 8,000 bytes gives 2,000, which is
                // raised to 4,096.
                final int BUF_SIZE = (int) Math.min(Math.max(4096, length / 4), 64 * 1024);
                byte[] buffer = new byte[BUF_SIZE];
                int read;
                while ((read = image.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, read);
                }

                return xorChars(new String(baos.toByteArray(), "UTF-8"));
            }
        } catch (Throwable t) {
            Logger.e("FileUtils", "Read failed: " + t.getMessage());
            return null;
        } finally {
            IoUtils.closeQuietly(image);
        }
    }

    // === JSON internal file operations ===

    public static boolean writeInternalJson(String filename, JSONObject data) {
        // A null object becomes null content, which makes writeInternalText delete the file.
        String content = (data != null) ? data.toString() : null;
        return writeInternalText(filename, content);
    }

    /**
     * Returns null for an empty name, a missing or empty file, or content that does not parse.
     * Surrounding whitespace is trimmed before parsing; parse errors are logged and swallowed.
     */
    public static JSONObject readInternalJson(String filename) {
        try {
            if (TextUtils.isEmpty(filename)) {
                return null;
            }

            File file = getInternalFile(filename);
            String content = readFileText(file);

            if (TextUtils.isEmpty(content)) {
                return null;
            }

            return new JSONObject(content.trim());
        } catch (Throwable e) {
            Logger.w("FileUtils", "Cannot build " + filename + " into JSONObject, give up read: " + e.getMessage());
        }
        return null;
    }

    // === Directory-based file operations ===

    public static boolean writeStringToDirFile(String filename, String dirName, String content) {
        // Writes to filesDir/dirName/filename through writeTextFile, so the content is scrambled
        // and empty content deletes the file. Only one directory level is created, by mkdir. All
        // errors return false.
        if (TextUtils.isEmpty(filename)) return false;

        try {
            // The lock is the filename String instance, so only callers passing the same instance,
            // such as the same interned literal, are serialized.
            synchronized (filename) {
                Context ctx = AppContextHolder.getContext();
                File dir = new File(ctx.getFilesDir(), dirName);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                File file = new File(dir, filename);
                if (!file.exists()) {
                    file.createNewFile();
                }

                return writeTextFile(file, content);
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Raw byte copy with no XOR step. A missing source does nothing. A failed copy throws, so the
     * caller can keep the source; the target may then be partial.
     */
    public static void copyInternalFile(String sourceFilename, String targetFilename) throws IOException {
        File sourceFile = getInternalFile(sourceFilename);
        if (!sourceFile.exists()) return;

        File targetFile = getInternalFile(targetFilename);
        // Creating the target first ensures its parent directory exists; FileOutputStream then
        // truncates any existing content before the copy.
        createFileIfAbsent(targetFile);

        InputStream input = null;
        OutputStream output = null;

        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(targetFile);

            byte[] buffer = new byte[4096];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
        } finally {
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(input);
        }
    }

    // === String storage / cache file naming ===

    public static String getCacheFileName(int index) {
        return CacheKeys.CACHE_FILE_PREFIX + (index + 4567) + ".cache";
    }

    /**
     * Writes to filename + ".l" with MODE_PRIVATE, replacing earlier content. The text is neither
     * scrambled nor written through a temp file, and it uses the platform default charset. Every
     * error, including null content or no context, is swallowed.
     */
    public static void writeInternalString(String filename, String content) {
        String actualFilename = filename + ".l";
        FileOutputStream output = null;

        try {
            Context context = AppContextHolder.getContext();
            output = context.openFileOutput(actualFilename, Context.MODE_PRIVATE);
            output.write(content.getBytes());
        } catch (Throwable ignored) {
            /* ignore */
        } finally {
            IoUtils.closeQuietly(output);
        }
    }

    // === Path-based file operations ===

    public static boolean isFileNonEmpty(String path) {
        // False for an empty path, a missing file or a zero-length file. File.length is also 0 for
        // an entry that cannot be read.
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        return file.exists() && file.length() > 0;
    }

    /**
     * Hands the raw bytes to XorCodec.decodeBytesToString. Null when the file is missing or empty or
     * reading throws.
     */
    public static String readDecodedFile(String path) {
        if (!isFileNonEmpty(path)) {
            return null;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            // The whole file is buffered in memory with no size limit before decoding.
            byte[] buf = new byte[8192];
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                tmp.write(buf, 0, n);
            }
            return XorCodec.decodeBytesToString(tmp.toByteArray());
        } catch (Throwable t) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Atomically write byte data to a file: write to temp file in same dir, fsync, then rename.
     */
    public static boolean writeBytesAtomically(File dst, byte[] data) {
        // A null array is rejected, but an empty one is written and produces an empty file.
        if (data == null) {
            return false;
        }

        File dir = dst.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }

        File tmp = null;
        FileOutputStream fos = null;
        try {
            // The temp file is a dot file in the target's own directory, so the rename stays on
            // one filesystem. Its name comes from the process id and the thread id, so one
            // thread's writes into a directory all reuse the same temp name.
            String tmpName = ".tmp." + android.os.Process.myPid() + "." + Thread.currentThread().getId();
            tmp = new File(dir, tmpName);

            fos = new FileOutputStream(tmp);
            fos.write(data);
            fos.flush();
            // sync forces the bytes to storage before the rename, so a crash after the rename does
            // not expose a file whose data was never written.
            fos.getFD().sync();
            IoUtils.closeQuietly(fos);
            fos = null;

            // The rename result is the method result. If it fails, the finally block removes the
            // temp file and the old target is left untouched.
            return tmp.renameTo(dst);
        } catch (Throwable t) {
            if (fos != null) {
                IoUtils.closeQuietly(fos);
            }
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
            return false;
        } finally {
            if (fos != null) {
                IoUtils.closeQuietly(fos);
            }
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * XOR obfuscate/de-obfuscate strings character by character.
     */
    private static String xorChars(String input) {
        // XOR with the same constant twice gives the original char, which is why this one method
        // both scrambles and unscrambles. For example, 'A' (0x41) ^ 0x7d0 gives 0x791 and back
        // again. Chars in that range take two UTF-8 bytes, so stored ASCII text is about twice its
        // length. Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(input)) return input;
        char[] result = input.toCharArray();
        for (int i = 0; i < result.length; i++) {
            // Surrogates stay as they are, so characters outside the BMP keep a valid pair.
            if (!Character.isSurrogate(result[i])) result[i] ^= 0x7d0;
        }
        return new String(result);
    }
}
