/*
 * Packs files into a password-protected zip using zip4j, one entry per source file, all sharing
 * one ZipParameters. zipFolder hands a directory listing straight to zipFiles, while zipLogFolder
 * picks files by name prefix, orders them by name and rebuilds the archive, dropping the first
 * name each time, until it fits a size limit.
 */
package app.storage;

import app.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeSet;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.CRCUtil;

public class ZipUtils {
	public static File zipFiles(
		File[] srcFiles,
		File dstFile,
		String password) throws IOException
	{
		// Source and destination paths are logged only when the logger level is 3 or lower, which
		// skips the string building otherwise.
		if (Logger.getLevel() <= 3) {
			for (int i = 0; i < srcFiles.length; i++) {
				Logger.debug(TAG, "zipFiles: src file(" +
					i + ")=[" + srcFiles[i].getPath() + "]");
			}
			Logger.debug(TAG, "zipFiles: dst file=[" + dstFile.getPath() + "]");
		}

		// An existing archive is deleted first so the output holds only this call's entries.
		if (dstFile.isFile()) {
			dstFile.delete();
		}

		ZipOutputStream zos = null;

		try {
			zos = new ZipOutputStream(
				new BufferedOutputStream(
					new FileOutputStream(dstFile)));

			ZipParameters zipParameters = new ZipParameters();
			zipParameters.setCompressionMethod(8);
			zipParameters.setCompressionLevel(5);
			zipParameters.setEncryptFiles(true);
			zipParameters.setEncryptionMethod(99);
			zipParameters.setAesKeyStrength(3);
			zipParameters.setPassword(password);

			byte[] buf = new byte[10 * 1024];

			for (File src : srcFiles) {
				BufferedInputStream bis = null;

				try {
					// encrypted entries without compression get their CRC computed up front
					if (zipParameters.isEncryptFiles() &&
						zipParameters.getCompressionMethod() == 0)
					{
						zipParameters.setSourceFileCRC(
							(int)CRCUtil.computeFileCRC(src.getAbsolutePath()));
					}

					zos.putNextEntry(src, zipParameters);

					bis = new BufferedInputStream(
						new FileInputStream(src), 10 * 1024);

					int len;
					// Copies the file through the shared 10 KB buffer until end of stream.
					while ((len = bis.read(buf, 0, buf.length)) != -1) {
						zos.write(buf, 0, len);
					}
					zos.closeEntry();
				} catch (ZipException e) {
					// A zip4j error aborts the whole archive and reaches the caller as a plain
					// IOException carrying the message.
					Logger.error(TAG, "failed to create zip file", e);
					throw new IOException(
						"failed to create zip file: " + e.getMessage());
				} catch (FileNotFoundException e) {
					// files that cannot be opened are skipped
					Logger.warn(TAG, "failed to open file", e);
				} catch (IOException e) {
					// Other read or write errors also abort, unlike a file that cannot be opened,
					// which is logged and skipped.
					Logger.warn(TAG, "failed to access file", e);
					throw e;
				} finally {
					if (bis != null) {
						try { bis.close(); } catch (IOException ie) { }
					}
				}
			}

			return dstFile;
		} catch (FileNotFoundException e) {
			Logger.warn(TAG, "failed to open file", e);
			throw e;
		} finally {
			if (zos != null) {
				// finish() writes the archive's closing records before close(); errors here are
				// swallowed so they do not replace an exception already leaving the try.
				try { zos.finish(); zos.close(); } catch (Exception e) { }
			}
		}
	}

	public static void zipFolder(
		File srcDir,
		File dstFile,
		String password) throws IOException
	{
		Logger.debug(TAG, "zipFolder: src folder=[" + srcDir.getPath() +
			"], dst file=[" + dstFile.getPath() + "]");

		zipFiles(srcDir.listFiles(), dstFile, password);
	}

	public static void zipLogFolder(
		File srcDir,
		File dstFile,
		String password,
		String prefix,
		long maxDstFileSize) throws IOException
	{
		Logger.debug(TAG, "zipLogFolder: src folder=[" + srcDir.getPath() +
			"], dst file=[" + dstFile.getPath() + "]");

		File[] srcFiles = srcDir.listFiles();
		// Name order makes first() the smallest name, which the loop below drops as the oldest.
		TreeSet<File> orderedFiles = new TreeSet<File>(new FileNameComparator());

		for (File file : srcFiles) {
			if (file.getName().startsWith(prefix)) {
				orderedFiles.add(file);
			}
		}

		boolean retry;
		do {
			retry = false;
			// Each pass zips the remaining set from scratch; e.g. log_1, log_2 and log_3 giving
			// 1200 bytes against a 1000 limit lose log_1, and log_2 and log_3 are zipped again.
			zipFiles(orderedFiles.toArray(new File[] { }), dstFile, password);
			if (dstFile.length() > maxDstFileSize) {
				Logger.debug(TAG, "zipLogFolder: too big zip file. length=[" +
					dstFile.length() + "], maxSize=[" + maxDstFileSize + "]");
				retry = true;
				Logger.debug(TAG, "zipLogFolder: remove oldest file. name=[" +
					orderedFiles.first().getName() + "]");
				orderedFiles.remove(orderedFiles.first());
			}
		} while (retry);
	}

	private static class FileNameComparator implements Comparator<File> {
		@Override
		public int compare(File lhs, File rhs) {
			// Plain String order, so "log10" sorts before "log9"; files with equal names would
			// count as one entry in the TreeSet.
			return lhs.getName().compareTo(rhs.getName());
		}
	}

	private static final String TAG = "ZipUtils2";
}
