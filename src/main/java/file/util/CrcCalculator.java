package file.util;

import errors.CrcException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import progress.ProgressCallback;

/**
 * This class can be used to calculate CRC of a file <br>
 *
 */
public class CrcCalculator {

  /**
   * This function calculates and returns CRC
   *
   * @param filePathName the file name
   * @return the crc value
   * @throws CrcException signals that an exception while calculating CRC <br>
   */
  public static long computeCrc(String filePathName) throws CrcException {
    // Passing a null callback is fine, since the callback is never used.
    return computeCrcWithCallback(filePathName, (ProgressCallback) null);
  }

  /**
   * This function calculates and returns CRC <br>
   *
   * @param filePathName the file name
   * @param container the progress callback, not used
   * @return the crc value
   * @throws CrcException signals that an exception while calculating CRC <br>
   */
  public static long computeCrcWithCallback(String filePathName, ProgressCallback container)
      throws CrcException {
    // A null or empty path is rejected before any file is touched.
    if (FileValidator.isNotEmpty(filePathName) == false) {
      throw new CrcException(
          "input file is null or empty, cannot calculate CRC for the file");
    }
    long value = 0;

    InputStream is = null;
    int readSize;

    byte[] buf = new byte[16384];
    CRC32 crcEngine = new CRC32();

    try {
      FileValidator.validatePath(filePathName);
      is = new FileInputStream(new File(filePathName));

      // read may return fewer bytes than the buffer holds, so only readSize bytes are fed in.
      while ((readSize = is.read(buf)) != -1) {
        crcEngine.update(buf, 0, readSize);
      }

      // A CRC32 value uses only the low 32 bits of the long, giving 0..4294967295. An empty file
      // gives 0.
      value = crcEngine.getValue();
    } catch (IOException e) {
      throw new CrcException(e);
    } catch (Exception e) {
      // Every failure, including from validatePath, reaches the caller as a CrcException.
      throw new CrcException(e);
    } finally {
      try {
        if (is != null) {
          is.close();
          is = null;
        }
      } catch (IOException ie) {
        // An exception thrown here replaces any exception already leaving the try block.
        throw new CrcException("error while closing the file after calculating crc");
      }
    }

    return value;
  }
}
