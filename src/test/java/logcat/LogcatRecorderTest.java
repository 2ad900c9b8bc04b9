package logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import app.storage.AppConfigProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The recorder runs logcat and writes the lines that pass its level and tag filters to its log
 * file. A stand-in logcat is put into the test-bin folder that the test run has on its PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class LogcatRecorderTest {

    private static class Settings implements RecorderSettings {
        final File dir;
        final Context context;

        Settings(Context context, File dir) {
            this.context = context;
            this.dir = dir;
        }

        @Override public int getFlushThreshold() { return 100; }
        @Override public File getLogDir() { return dir; }
        @Override public String getFileNamePrefix() { return "logcat"; }
        // the app's own, as the log service's AppConfigProvider gives it to the recorder
        @Override public String getFileSuffix() { return new AppConfigProvider(context).getFileSuffix(); }
        @Override public int getMaxFileSize() { return 1024 * 1024; }
        @Override public int getRotationCount() { return 3; }
        @Override public String[] getFilterTags() { return new String[]{"App", "Net*"}; }
        @Override public int getLogLevel() { return Log.WARN; }
        @Override public void onRecorderState(int state) { }

        @Override
        public PackageInfo getPackageInfo() {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    private static File testBin() {
        for (String entry : System.getenv("PATH").split(File.pathSeparator)) {
            if (entry.endsWith("test-bin")) {
                return new File(entry);
            }
        }
        return null;
    }

    @Test
    public void recorderWritesFilteredLogcatLinesToItsFile() throws Exception {
        File bin = testBin();
        Assume.assumeTrue("needs <buildDir>/test-bin on the PATH of the test run", bin != null);
        bin.mkdirs();
        File logcat = new File(bin, "logcat");
        Files.write(logcat.toPath(), ("#!/bin/sh\n"
                + "case \"$*\" in *-c*) exit 0;; esac\n"
                + "echo '01-02 03:04:05.678 E/App(123): kept error'\n"
                + "echo '01-02 03:04:05.679 D/App(123): dropped debug'\n"
                + "echo '01-02 03:04:05.680 W/NetMonitor(123): kept by prefix'\n"
                + "echo '01-02 03:04:05.681 E/Other(123): dropped by tag'\n"
                + "exec sleep 30\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(logcat.setExecutable(true));

        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(context.getExternalFilesDir(null), "logcat");
        LogcatRecorder recorder = new LogcatRecorder(new Settings(context, dir), context, null);

        assertTrue(recorder.startRecord());
        // The recorder reads what logcat printed, then stops and flushes on request.
        Thread.sleep(3000);
        recorder.stopRecord();
        long deadline = System.currentTimeMillis() + 10000;
        while (recorder.isRecording() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(recorder.isRecording());

        File[] files = dir.listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("logcat-\\d{8}-\\d{6}\\.log"));
        String log = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("--------- Logcat Recorder start"));
        assertTrue(log.contains("packageName=[" + context.getPackageName() + "]"));
        assertTrue(log.contains("E/App(123): kept error"));
        assertTrue(log.contains("W/NetMonitor(123): kept by prefix"));
        assertFalse(log.contains("dropped"));
        assertTrue(log.contains("--------- Logcat Recorder done"));
    }
}
