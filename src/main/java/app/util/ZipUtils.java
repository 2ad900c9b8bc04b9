/*
 * Builds zip archives from files with java.util.zip, one flat entry per file named by its file
 * name. zipFolder and zipLogFolder choose the files and call zipFiles, which rewrites the
 * destination from scratch on each call. zipLogFolder calls it repeatedly until the archive fits a
 * size limit.
 */
package app.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    
    public static void zipFiles(File[] srcFiles, File dstFile) throws IOException {
        // Per-file path logging runs only when the logger level is DEBUG or lower.
        if (Logger.getLevel() <= Log.DEBUG) {
            for (int i = 0; i < srcFiles.length; i++) {
                Logger.d("ZipUtils", "zipFiles: src file(" + i + ")=[" + srcFiles[i].getPath() + "]");
            }
            Logger.d("ZipUtils", "zipFiles: dst file=[" + dstFile.getPath() + "]");    
        }
        

        if (dstFile.exists()) {
            dstFile.delete();
        }

        ZipOutputStream zip = null;

        // One 10240-byte buffer is reused for every file.
        byte[] buffer = new byte[10240];

        try {
            zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dstFile)));
            zip.setMethod(ZipOutputStream.DEFLATED);

            for (File file : srcFiles) {
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(new FileInputStream(file), 10240);

                    // The entry is opened only after the input stream opens, so a file that cannot
                    // be opened, such as a directory, leaves no empty entry. Two sources with the
                    // same name make putNextEntry throw a ZipException, which is rethrown below.
                    zip.putNextEntry(new ZipEntry(file.getName()));

                    while (true) {
                        int readSize = bis.read(buffer, 0, 10240);
                        if (readSize == -1) {
                            break;
                        }

                        zip.write(buffer, 0, readSize);
                    }

                    zip.closeEntry();
                } catch (FileNotFoundException fnfe) {
                    // a file that cannot be opened is skipped
                    Logger.w("ZipUtils", "failed to open file", fnfe);
                } catch (IOException ioe) {
                    Logger.w("ZipUtils", "failed to access file", ioe);
                    // Read or write errors other than an unopenable file stop the whole archive
                    // and propagate to the caller once the finally blocks have closed the streams.
                    throw ioe;
                } finally {
                    try {
                        if (bis != null) {
                            bis.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        } catch (FileNotFoundException fnfe) {
            // Here the exception comes from opening the destination file, so it is rethrown.
            Logger.w("ZipUtils", "failed to open file", fnfe);
            throw fnfe;
        } finally {
            try {
                if (zip != null) {
                    // finish writes the central directory before close; IOExceptions from either
                    // call are ignored.
                    zip.finish();
                    zip.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static void zipFolder(File srcFolder, File dstFile) throws IOException {
        Logger.d("ZipUtils", "zipFolder: src folder=[" + srcFolder.getPath() + "], dst file=[" + dstFile.getPath()
                + "]");
        // Subdirectories are not descended into; zipFiles skips each one as a file that cannot be
        // opened.
        zipFiles(srcFolder.listFiles(), dstFile);
    }

    public static void zipLogFolder(File srcFolder, File dstFile, String prefix, long maxSize) throws IOException {
        Logger.d("ZipUtils", "zipLogFolder: src folder=[" + srcFolder.getPath() + "], dst file=[" + dstFile.getPath()
                + "]");

        File[] srcFiles = srcFolder.listFiles();
        // Orders files by name, so first() is the lowest name, which the log lines below treat as
        // the oldest.
        TreeSet<File> logFiles = new TreeSet<>(new NameComparator());
        for (File srcFile : srcFiles) {
            if (srcFile.getName().startsWith(prefix)) {
                logFiles.add(srcFile);
            }
        }

        File[] filteredSrcFiles = logFiles.toArray(new File[0]);
        zipFiles(filteredSrcFiles, dstFile);

        // Each pass drops the lowest-named file and rebuilds the archive from scratch. With log_1,
        // log_2 and log_3 over maxSize, the next archive holds log_2 and log_3, and so on until it
        // fits.
        while (dstFile.length() > maxSize) {
            Logger.d("ZipUtils", "zipLogFolder: too big zip file. length=[" + dstFile.length() + "], maxSize=["
                    + maxSize + "]");
            Logger.d("ZipUtils", "zipLogFolder: remove oldest file. name=[" + logFiles.first().getName() + "]");
            logFiles.remove(logFiles.first());

            filteredSrcFiles = logFiles.toArray(new File[0]);
            zipFiles(filteredSrcFiles, dstFile);
        }
    }

    private static class NameComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            return o1.getName().compareTo(o2.getName());
        }

    }
}
