/*
 * File helpers for timestamped output directories. createTimestampedFile prepares a directory,
 * trims it to fewer than limit entries and names a new file, while getLastFile picks the entry
 * whose name sorts last. getStorageDir chooses between external and private storage, and
 * deleteRecursively and isNonEmptyDirectory clear or inspect directories.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;

import java.io.File;
import java.util.Date;
import java.util.TreeSet;

public class FileUtils {

    /**
     * Only a File object is returned; nothing is created on disk for the new name. The name is the
     * prefix, a dash, the local time as yyyyMMdd-kkmmss and the extension, with a dot added when
     * missing. For example, "log" and "txt" give log-<yyyyMMdd>-<kkmmss>.txt.
     */
    public static final File createTimestampedFile(File rootDir, int limit,
            String prefix, String extension) {

        String message;
        if (rootDir.exists()) {
            if (rootDir.isDirectory()) {
                message = "reuse existing dir. path=[" + rootDir.getPath() + "]";
            } else {
                // A plain file at the directory path is removed and replaced by a directory. The
                // results are only logged, so the method continues even after a failure.
                boolean bval = rootDir.delete();
                Logger.debug("FileUtils", "deleting existing file. path=["
                        + rootDir.getPath() + "], bval=[" + bval + "]");
                bval = rootDir.mkdirs();
                message = "make dir. path=[" + rootDir.getPath()
                        + "], bval=[" + bval + "]";
            }
        } else {
            boolean bval = rootDir.mkdirs();
            message = "make dir. path=[" + rootDir.getPath()
                    + "], bval=[" + bval + "]";
        }

        Logger.debug("FileUtils", message);
        

        // list returns null when rootDir is not a directory, which skips the cleanup.
        String[] filenames = rootDir.list();

        // delete old files
        if (filenames != null && filenames.length >= limit) {
            // Entries are deleted in name order. With limit 5 and 6 entries, two are removed,
            // leaving 4, so the new file brings the count back to 5. A failed delete does not
            // count toward the total.
            TreeSet<String> orderedNames = new TreeSet<String>();
            for (int i = 0; i < filenames.length; i++) {
                orderedNames.add(filenames[i]);
            }
            int numFiles = filenames.length;
            for (String name : orderedNames) {
                File f = new File(rootDir, name);
                boolean ret = f.delete();
                Logger.log("FileUtils", "delete old file. path=["
                        + f.getPath() + "], ret=[" + ret + "]");
                if (!ret) {
                    continue;
                }
                numFiles--;
                if (numFiles < limit) {
                    break;
                }
            }
        }

        CharSequence date = DateFormat.format("yyyyMMdd-kkmmss", new Date());

        StringBuilder sb = new StringBuilder(prefix);
        sb.append("-");
        sb.append(date);
        if (!extension.startsWith(".")) {
            sb.append(".");
        }
        sb.append(extension);
        String filename = sb.toString();

        return new File(rootDir, filename);
    }

    public static void deleteRecursively(File rootDir) {
        // If there are no entries, or rootDir cannot be listed, rootDir itself is deleted.
        // Otherwise only its entries are deleted: files directly, and subdirectories through a
        // recursive call.
        File[] files = rootDir.listFiles();
        if (files == null || files.length == 0) {
            rootDir.delete();
            return;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleteRecursively(files[i]);
            } else {
                files[i].delete();
            }
        }
    }

    public static final File getLastFile(File rootDir) {
        String[] filenames = rootDir.list();

        if (filenames == null || filenames.length == 0) {
            // no file.
            return null;
        }

        TreeSet<String> orderedNames = new TreeSet<String>();
        for (int i = 0; i < filenames.length; i++) {
            orderedNames.add(filenames[i]);
        }

        // TreeSet orders names by String comparison, so last is the lexicographically greatest
        // name. The method returns null when the directory is empty or cannot be listed.
        return new File(rootDir, orderedNames.last());
    }

    /**
     * Returns (dataDirName) under the external files directory when external
     * storage is mounted, otherwise under the app's private "files" directory.
     *
     * @param context
     * @param dataDirName name of the data directory
     * @return Directory
     */
    public static final File getStorageDir(Context context, String dataDirName) {
        if (isExternalStorageMounted()) {
            DeviceEnvironment env =
                    (DeviceEnvironment)ObjectCache.get(10);
            return new File(env.getExternalFilesDirectory(context), dataDirName);
        }
        return new File(context.getDir("files", Context.MODE_PRIVATE), dataDirName);
    }

    public static boolean isNonEmptyDirectory(File dir) {
        if(!dir.exists()) {
            return false;
        }
        if(!dir.isDirectory()) {
            return false;
        }
        String[] files = dir.list();
        if(files == null || files.length == 0) {
            return false;
        }
        return true;
    }

    public static final boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as mounted. Read-only or absent storage makes getStorageDir
        // use the private directory.
        return state.equals(Environment.MEDIA_MOUNTED);
    }
}
