/*
 * Maps a cache entry to a file under baseDir/sos, then reads, writes, checks or deletes it through
 * FileUtils. The entry is given as a CacheFileType, an optional sub directory name and a file
 * name. Paths are built by getRootDirectory, then resolveDirectoryPath, then resolveFile, and any
 * missing directories are created on the way, so even a lookup can leave empty directories behind.
 * One static read/write lock covers every cache file: reads may overlap, while a write excludes
 * all other reads and writes. Deletes and existence checks run without the lock.
 */
package app.network;

import android.text.TextUtils;

import com.campmobile.core.sos.library.common.CacheFileType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 캐시 파일 저장소의 디렉토리 구조
 * [file store root]		            :sos
 * [directory] sub directory of sos	:파일 종류별 디렉토리
 * [directory] sub directory			:directoryName (지정된 경우)
 * [file] cache data					:fileName.확장자
 */
public final class CacheFileStore {
    private final static ReadWriteLock rwLock = new ReentrantReadWriteLock(false);
    private final static Lock readLock = rwLock.readLock();
    private final static Lock writeLock = rwLock.writeLock();

    /**
     * Deletes only the plain files directly inside the resolved directory, keeping nested
     * directories, and returns how many went; resolving the path first creates the directory if it
     * was missing, and the count is then 0.
     */
    public static int deleteCacheFiles(File baseDir, CacheFileType cacheFileType, String directoryName) {
        return FileUtils.deleteFilesIn(new File(baseDir, resolveDirectoryPath(baseDir, cacheFileType, directoryName)));
    }

    public static void deleteFile(File baseDir, CacheFileType cacheFileType, String directoryName, String fileName) {
        FileUtils.deleteIfExists(resolveFile(baseDir, cacheFileType, directoryName, fileName));
    }

    /**
     * The regex must match a whole name in the root, not part of one, and only plain files are
     * deleted, so a matching directory makes the result false; true means every match was removed.
     */
    public static boolean deleteAllMatching(File baseDir, String regex) {
        File root = getRootDirectory(baseDir);
        File[] files = FileUtils.listMatchingFiles(root, regex);
        int deletedCount = FileUtils.deleteFiles(files);

        return files.length == deletedCount;
    }

    public static boolean deleteSubDirectory(File baseDir, String subDirName) {
        File root = getRootDirectory(baseDir);
        File dir = new File(root, subDirName);

        // A missing directory counts as success; otherwise the result is whether the directory
        // itself was removed after its contents.
        return !dir.exists() || FileUtils.deleteRecursively(dir);
    }

    public static byte[] readFile(File baseDir, CacheFileType cacheFileType, String directoryName, String fileName, int bufferSize) {
        readLock.lock();
        try {
            File targetFile = resolveFile(baseDir, cacheFileType, directoryName, fileName);

            // Covers bytes 0 to length - 1, the whole file, read in steps of bufferSize, or in one
            // call when bufferSize is 0 or less.
            return FileUtils.readRange(targetFile, 0, targetFile.length() - 1, bufferSize);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns null, not an empty list, when the type directory has no sub directories or cannot be
     * listed; resolving the path creates the type directory as a side effect.
     */
    public static List<String> listDirectoryNames(File baseDir, CacheFileType cacheFileType) {
        File dir = new File(baseDir, resolveDirectoryPath(baseDir, cacheFileType, null));
        File[] subDirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (subDirs == null || subDirs.length == 0) {
            return null;
        } else {
            List<String> subDirNames = new ArrayList<String>();
            for (File subDir : subDirs) {
                subDirNames.add(subDir.getName());
            }

            return subDirNames;
        }
    }

    /**
     * Example: a type with directory name "meta" and extension "json", directory "u1" and file
     * "abc" give baseDir/sos/meta/u1/abc.json; an empty extension adds no dot.
     */
    private static File resolveFile(File baseDir, CacheFileType cacheFileType, String directoryName, String fileName) {
        StringBuffer sb = new StringBuffer(resolveDirectoryPath(baseDir, cacheFileType, directoryName));
        sb.append(File.separator);
        sb.append(fileName);
        if (!TextUtils.isEmpty(cacheFileType.getExtension())) {
            sb.append(".");
            sb.append(cacheFileType.getExtension());
        }

        return new File(baseDir, sb.toString());
    }

    /**
     * The result is relative to baseDir, not to the root, because callers pass it to new
     * File(baseDir, ...). When the type has no directory name, directoryName is ignored and only
     * "sos" plus a separator is returned. mkdir makes one level only, which works because the root
     * is made first and the type directory before the sub directory.
     */
    private static String resolveDirectoryPath(File baseDir, CacheFileType cacheFileType, String directoryName) {
        File parent = getRootDirectory(baseDir);
        char separator = File.separatorChar;

        StringBuffer sb = new StringBuffer();
        sb.append("sos");
        sb.append(separator);
        if (TextUtils.isEmpty(cacheFileType.getDirectoryName())) {

        } else {
            File dir = new File(parent, cacheFileType.getDirectoryName());
            if (!dir.exists()) {
                dir.mkdir();
            }
            sb.append(cacheFileType.getDirectoryName());

            if (!TextUtils.isEmpty(directoryName)) {
                dir = new File(dir, directoryName);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                sb.append(separator);
                sb.append(directoryName);
            }
        }

        return sb.toString();
    }

    /**
     * Package-private so CacheManager can size the whole store; mkdirs also creates baseDir if it
     * is missing.
     */
    static File getRootDirectory(File baseDir) {
        File root = new File(baseDir, "sos");

        if (!root.exists()) {
            root.mkdirs();
        }

        return root;
    }

    /**
     * A video's cache is the sub directory named by its UUID under the root.
     */
    public static boolean hasCache(File baseDir, String uuid) {
        // Tests existence only, so a plain file bearing the UUID also counts as a cache.
        return FileUtils.isExistingFile(new File(getRootDirectory(baseDir), uuid));
    }

    public static boolean removeCache(File baseDir, String uuid) {
        return deleteSubDirectory(baseDir, uuid);
    }

    public static boolean fileExists(File baseDir, CacheFileType cacheFileType, String directoryName, String fileName) {
        return FileUtils.isExistingFile(resolveFile(baseDir, cacheFileType, directoryName, fileName));
    }

    /**
     * Replaces the whole content under the exclusive lock, so no readFile call sees it half
     * written.
     */
    public static void writeFile(File baseDir, CacheFileType cacheFileType, String directoryName, String fileName, byte[] bytes) {
        writeLock.lock();
        try {
            FileUtils.writeBytes(resolveFile(baseDir, cacheFileType, directoryName, fileName), bytes);
        } finally {
            writeLock.unlock();
        }
    }

}
