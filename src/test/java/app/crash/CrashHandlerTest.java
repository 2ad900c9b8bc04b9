package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * An uncaught exception leaves a report where the handler's settings say, then reaches the handler
 * that was installed before.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** Installed before CrashHandler is first loaded, so it is the handler the crash is passed on to. */
    private static final Previous PREVIOUS = new Previous();

    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final Object environment = ObjectCache.get(10);

    private static class Previous implements Thread.UncaughtExceptionHandler {
        Throwable last;

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            last = e;
        }
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        ObjectCache.put(10, environment);
    }

    private static Thread.UncaughtExceptionHandler install(Context context, String folder, int maxFiles) {
        Thread.setDefaultUncaughtExceptionHandler(PREVIOUS);
        CrashHandler.install(context, new CrashHandler.ReportConfigBuilder()
                .setFolder(folder).setPrefix("crash").setSuffix("txt").setMaxFiles(maxFiles).build());
        return Thread.getDefaultUncaughtExceptionHandler();
    }

    @Test
    public void crashWritesReportIntoConfiguredFolderAndPassesItOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Thread.UncaughtExceptionHandler handler = install(context, "crash/reports", 10);

        RuntimeException boom = new RuntimeException("boom");
        handler.uncaughtException(Thread.currentThread(), boom);

        // "crash/reports" is the app directory "crash" with the child "reports".
        File[] reports = new File(context.getDir("crash", Context.MODE_PRIVATE), "reports").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().matches("crash-\\d{8}-\\d{6}\\.txt"));
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("packageName=[" + context.getPackageName() + "]"));
        assertTrue(report.contains("[StackTrace]\njava.lang.RuntimeException: boom"));
        assertSame(boom, PREVIOUS.last);
    }

    @Test
    public void mountedStorageTakesReportsAndOldestGoBeyondMaxFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ObjectCache.put(10, new DeviceEnvironment());
        // the child folder "reports" under the external files directory, as without external storage
        File dir = new File(context.getExternalFilesDir(null), "reports");
        dir.mkdirs();
        for (String name : new String[]{"crash-20000101-000000.txt", "crash-20010101-000000.txt"}) {
            new File(dir, name).createNewFile();
        }
        Thread.UncaughtExceptionHandler handler = install(context, "crash/reports", 2);

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("again"));

        // With two reports kept at most, the oldest name goes to make room for the new one.
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertEquals("crash-20010101-000000.txt", names[0]);
        assertTrue(new String(Files.readAllBytes(new File(dir, names[1]).toPath()), StandardCharsets.UTF_8)
                .contains("java.lang.IllegalStateException: again"));
    }
}
