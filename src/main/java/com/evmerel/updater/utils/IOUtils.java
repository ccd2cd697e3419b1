/*
 * Static helpers over java.io and java.util.zip that take paths as strings or File objects. Read
 * methods return "" and write or copy methods return false instead of throwing, and they log the
 * failure under the class tag; unzipFileByKeyword is the one method that throws to its caller.
 * Every stream opened here is closed in a finally block through the private close helper, and byte
 * copying goes through the private copy helper. Deleting and folder copying recurse through
 * directory trees.
 */
package com.evmerel.updater.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers: existence and write checks, reading, writing, deleting, copying and unzipping.
 */
public class IOUtils {
    private static final String TAG = "Updater/IOUtils";

    public static boolean isFileExist(String path) {
        // An empty or null path gives false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileWritable(String path) {
        return !TextUtils.isEmpty(path) && new File(path).canWrite();
    }

    /**
     * Returns the whole content, or "" when the file is missing or cannot be read.
     */
    public static String readFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return readFile(new File(path));
    }

    public static String readFile(File file) {
        // isFile is false both for directories and for missing paths, so either case gives ""
        // rather than an exception.
        if (file == null || !file.isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The bytes are gathered whole and decoded once as UTF-8, so a multi-byte character
            // split across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            LogUtils.e(TAG, "readFile " + file + " failed: " + e);
            return "";
        } finally {
            close(in);
        }
    }

    /**
     * Reads the file line by line and returns the lines joined without line breaks (a one-line
     * sysfs value comes back without its trailing newline), or "" on failure.
     */
    public static String readFileByLine(String path) {
        if (!isFileExist(path)) {
            return "";
        }
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
            String line;
            // readLine drops each line break, so a file holding "1\n2\n" comes back as "12".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // An error after some lines were read still returns those lines, not "".
            LogUtils.e(TAG, "readFileByLine " + path + " failed: " + e);
        } finally {
            close(reader);
        }
        return sb.toString();
    }

    /**
     * Writes the content, replacing the file; the parent directory is created when missing.
     */
    public static boolean writeFile(String path, String content) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; if the directory could not be made, the
        // FileOutputStream below throws and the method returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            // Passing false opens the file in truncate mode, so no tail of older, longer content
            // survives.
            out = new FileOutputStream(file, false);
            // A null content writes an empty file.
            out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "writeFile " + path + " failed: " + e);
            return false;
        } finally {
            close(out);
        }
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            deleteFile(new File(path));
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            deleteFileImpl(file);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean deleteFileImpl(File file) {
        if (file == null || !file.exists()) {
            // A missing file counts as already deleted.
            return true;
        }
        // Children are deleted first because File.delete fails on a directory that is not empty.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileImpl(child);
                }
            }
        }
        // Only this last delete decides the result; a child that could not be removed is only
        // logged, and the directory delete then fails as well.
        boolean deleted = file.delete();
        if (!deleted) {
            LogUtils.w(TAG, "delete failed: " + file);
        }
        return deleted;
    }

    public static void deleteFiles(List<String> paths) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            deleteFile(path);
        }
    }

    public static boolean fileCopy(String srcPath, String dstPath) {
        File src = new File(srcPath);
        if (!src.isFile()) {
            return false;
        }
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            copy(in, out);
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "fileCopy " + srcPath + " failed: " + e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Copies a directory tree; returns false as soon as one file cannot be copied.
     */
    public static boolean folderCopy(String srcPath, String dstPath) {
        File src = new File(srcPath);
        if (!src.isDirectory()) {
            return false;
        }
        File dst = new File(dstPath);
        // An existing destination is merged into, not cleared.
        if (!dst.exists() && !dst.mkdirs()) {
            return false;
        }
        File[] children = src.listFiles();
        // listFiles gives null on an I/O error, which counts as a failure.
        if (children == null) {
            return false;
        }
        for (File child : children) {
            File target = new File(dst, child.getName());
            boolean ok = child.isDirectory()
                    ? folderCopy(child.getAbsolutePath(), target.getAbsolutePath())
                    : fileCopy(child.getAbsolutePath(), target.getAbsolutePath());
            // Files copied before the failing one stay at the destination.
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Extracts every entry of the zip into the directory; failures are logged.
     */
    public static void unZipFile(String zipPath, String dstDir) {
        try {
            // The null keyword selects every entry; any exception, including the path check, is
            // logged and swallowed, and entries extracted before it stay on disk.
            unzipFileByKeyword(zipPath, dstDir, null);
        } catch (IOException | IllegalArgumentException e) {
            LogUtils.e(TAG, "unZipFile " + zipPath + " failed: " + e);
        }
    }

    /**
     * Extracts the entries whose name contains the keyword (all entries when it is null), keeping
     * their paths inside the zip. Returns the extracted files, or null when no entry matched.
     */
    public static List<File> unzipFileByKeyword(String zipPath, String dstDir, String keyword)
            throws IOException {
        if (TextUtils.isEmpty(zipPath) || TextUtils.isEmpty(dstDir)) {
            throw new IllegalArgumentException("empty path");
        }
        File dir = new File(dstDir);
        // The trailing separator makes the prefix test exact: with dstDir /data/out, an entry
        // resolving to /data/outside/a starts with /data/out but not with /data/out/.
        String dirPath = dir.getCanonicalPath() + File.separator;
        List<File> files = new ArrayList<>();
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The keyword is matched as a substring of the full entry name, directories
                // included, so "lib" selects both lib/a.so and mylib.txt.
                if (keyword != null && !entry.getName().contains(keyword)) {
                    continue;
                }
                File target = new File(dir, entry.getName());
                // Names containing .. are resolved before the check: "../x" under /data/out
                // becomes /data/x, which lacks the /data/out/ prefix, so extraction stops with an
                // exception.
                if (!target.getCanonicalPath().startsWith(dirPath)) {
                    throw new IllegalArgumentException("entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // Directory entries are created but not added to the returned list.
                    target.mkdirs();
                    continue;
                }
                // Parents are created here as well, because a zip need not hold a separate entry
                // for each directory.
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = zip.getInputStream(entry);
                    out = new FileOutputStream(target);
                    copy(in, out);
                } finally {
                    close(in);
                    close(out);
                }
                files.add(target);
            }
        } finally {
            // Closed in finally so the zip is released even when the path check throws.
            zip.close();
        }
        // No match gives null rather than an empty list, so callers must check for null.
        return files.isEmpty() ? null : files;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are ignored so that a finally block does not replace the method's
                // result or exception.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
