package file.util;

/**
 * FileSystemConstants defines common System constants
 */
public interface FileSystemConstants {
  /**
   * Read once when the interface is initialized; null if the property is absent.
   */
  String fileEncoding = System.getProperty("file.encoding");
  String fileSeparator = System.getProperty("file.separator");
}
