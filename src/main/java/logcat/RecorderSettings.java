/*
 * Supplies the recorder's log directory, file naming, size and flush limits, tag filters and log
 * level. It also receives the recorder's start (0) and stop (1) state callbacks.
 */
package logcat;

import android.content.pm.PackageInfo;

import java.io.File;

public interface RecorderSettings {
    public int getFlushThreshold();

    public File getLogDir();

    public String getFileNamePrefix();

    public String getFileSuffix();

    public int getMaxFileSize();

    public int getRotationCount();

    public String[] getFilterTags();

    public int getLogLevel();

    public void onRecorderState(int state);

    public PackageInfo getPackageInfo();

}
