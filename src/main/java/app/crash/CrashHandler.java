/*
 * Installs a process-wide handler for uncaught exceptions that writes a plain-text crash report
 * and then passes the exception on to the default handler that was in place when this class was
 * initialized. install builds the single instance from a ReportConfig, usually made with
 * ReportConfigBuilder, and from the application context. The constructor resolves package info and
 * a private internal directory from the configured folder. On a crash, uncaughtException chooses
 * the report directory, which is the external files directory when storage is mounted. It then
 * creates a timestamped file limited by maxFiles and writes the time, build fields, package info,
 * memory figures and the stack trace. setMaxFiles changes the limit on the shared instance, so
 * install must run first.
 */
package app.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;

import app.util.IntentExtras;
import app.util.DeviceProfile;
import app.util.FileUtils;
import app.util.Logger;

import app.device.DeviceEnvironment;
import app.device.ObjectCache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured once in the static initializer, before install replaces the default, so even after
     * several install calls this never points at a CrashHandler and each crash is passed to the
     * earlier handler.
     */
    private static final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Set by install and read by setMaxFiles; it is null until install has run.
     */
    private static CrashHandler instance;
    private Context context;
    private File crashDir;
    private ReportConfig config;
    /**
     * Stays null when the package lookup fails; the report then prints "no package info" instead
     * of the package lines.
     */
    private PackageInfo packageInfo = null;

    static {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Holds the report settings; folder must be non-null because the CrashHandler constructor
     * calls contains on it, and maxFiles can still change after install through setMaxFiles.
     */
    public static final class ReportConfig {

        private String folder;
        private String prefix;
        private String suffix;
        private int maxFiles;

        public ReportConfig(String folder, String prefix,
                            String suffix, int maxFiles) {
            this.folder = folder;
            this.prefix = prefix;
            this.suffix = suffix;
            this.maxFiles = maxFiles;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("folder=[").append(folder)
                    .append("], prefix=[").append(prefix)
                    .append("], suffix=[").append(suffix)
                    .append("], maxFiles=[").append(maxFiles)
                    .append("]")
                    .toString();
        }
    }

    /**
     * Each setter returns this so calls chain; strings left unset stay null, and maxFiles starts
     * at 10.
     */
    public static final class ReportConfigBuilder {

        private String folder;
        private String prefix;
        private String suffix;
        private int maxFiles;

        public ReportConfigBuilder() {
            this.maxFiles = 10;
        }

        public ReportConfigBuilder setFolder(String folder) {
            this.folder = folder;
            return this;
        }

        public ReportConfigBuilder setMaxFiles(int maxFiles) {
            this.maxFiles = maxFiles;
            return this;
        }

        public ReportConfigBuilder setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public ReportConfigBuilder setSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        /**
         * Copies the current values, so setter calls made after build do not affect a config that
         * was already built.
         */
        public ReportConfig build() {
            return new ReportConfig(folder, prefix, suffix, maxFiles);
        }
    }

    /**
     * Private, so install is the only way in, and it always passes the application context.
     */
    private CrashHandler(ReportConfig config, Context appContext) {

        this.config = config;
        this.context = appContext;

        // A failed lookup is only logged; construction carries on with packageInfo left null.
        try {
            PackageManager pm = appContext.getPackageManager();
            packageInfo = IntentExtras.getPackageInfo(pm, appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warnWithCause("CrashHandler", "failed to get package info", e);
        }


        // "親/子" 形式のフォルダ名は親をアプリ用ディレクトリとして扱う
        final String separator = File.separator;
        if (config.folder.contains(separator)) {

            // Only the first separator splits: "logs/crash" gives idx 4, name "logs" and dir
            // "crash", while "a/b/c" gives name "a" and dir "b/c".
            int idx = config.folder.indexOf(separator);
            String name = config.folder.substring(0, idx);
            String dir = config.folder.substring(idx + 1);
            File parent = appContext.getDir(name, Context.MODE_PRIVATE);
            crashDir = new File(parent, dir);
        } else {

            // With no separator the whole folder name becomes the private app directory, which
            // getDir creates if it is missing.
            crashDir = appContext.getDir(config.folder,
                    Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns the directory to write into and creates it if it is missing; when mkdirs fails it
     * logs and still returns the path, leaving any later error to the try block in
     * uncaughtException.
     */
    private File prepareDirectory() {

        File crashDir = this.crashDir;
        // When external storage is mounted, the child folder (the part after the first separator,
        // as in the constructor) is used under the external files directory. Otherwise the
        // internal directory chosen in the constructor is used.
        if (FileUtils.isExternalStorageMounted()) {

            // The cast assumes the object cached under 10 is a DeviceEnvironment.
            DeviceEnvironment env = (DeviceEnvironment) ObjectCache.get(10);
            // With no separator, indexOf gives -1 and substring(0) keeps the whole folder name.
            crashDir = new File(env.getExternalFilesDirectory(context),
                    config.folder.substring(config.folder.indexOf(File.separator) + 1));
        }

        // Collects one log line that records which branch ran, followed by the config.
        StringBuilder msg = new StringBuilder();
        if (!crashDir.exists()) {
            if (!crashDir.mkdirs()) {

                msg.append("failed to mkdir. ");
                Logger.warn("CrashHandler", msg.append(config).toString());
                return crashDir;
            }
            msg.append("mkdir done. ");
        } else {

            msg.append("skip mkdir. ");
        }
        Logger.debug("CrashHandler", msg.append(config).toString());
        return crashDir;
    }

    /**
     * Takes the application context from whatever context is passed, so the handler does not keep
     * a shorter-lived one such as an Activity.
     */
    public static void install(Context appContext, ReportConfig config) {
        CrashHandler handler = new CrashHandler(config,
                appContext.getApplicationContext());
        instance = handler;
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Changes the limit used by later crash reports; instance must already be set by install.
     */
    public static void setMaxFiles(int maxFiles) {

        Logger.debug("CrashHandler",
                new StringBuilder("updateMaxFiles: maxFile=[")
                        .append(maxFiles)
                        .append("]")
                        .toString());
        instance.config.maxFiles = maxFiles;
    }

    /**
     * Runs on the crashing thread. The report steps share one try block, so an Exception while
     * writing is only logged and execution still reaches the hand-off at the end.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        PrintWriter out;
        try {

            final File crashDir = prepareDirectory();
            // Uses the current maxFiles, which setMaxFiles may have changed since install.
            final File crashFile = FileUtils.createTimestampedFile(crashDir,
                    config.maxFiles, config.prefix, config.suffix);

            Logger.info("CrashHandler",
                    new StringBuilder()
                    .append("writing crash report. path=[")
                    .append(crashFile.getPath()).append("]")
                    .toString());

            // FileWriter without the append flag truncates any existing file with the same name.
            out = new PrintWriter(new BufferedWriter(new FileWriter(crashFile)));

            // In Android's DateFormat, kk is the hour of the day from 1 to 24, so midnight prints
            // as 24.
            out.println(DateFormat.format("yyyy/MM/dd kk:mm:ss",
                    System.currentTimeMillis()));
            out.println();

            out.println("[Build]");
            out.println(new StringBuilder()
                    .append("Build.DEVICE=[").append(Build.DEVICE).append("]")
                    .toString());
            out.println(new StringBuilder()
                    .append("Build.DISPLAY=[").append(Build.DISPLAY).append("]")
                    .toString());
            out.println(new StringBuilder()
                    .append("Build.MODEL=[").append(Build.MODEL).append("]")
                    .toString());
            out.println(new StringBuilder()
                    .append("Build.PRODUCT=[").append(Build.PRODUCT).append("]")
                    .toString());
            out.println(new StringBuilder()
                    .append("Build.VERSION.CODENAME=[").append(Build.VERSION.CODENAME).append("]")
                    .toString());
            out.println(new StringBuilder()
                    .append("Build.VERSION.RELEASE=[").append(Build.VERSION.RELEASE).append("]")
                    .toString());
            out.println(new StringBuilder()
                    .append("Build.VERSION.SDK_INT=[").append(Build.VERSION.SDK_INT).append("]")
                    .toString());
            out.println();
            out.println("[PackageInfo]");
            out.println(new StringBuilder()
                    .append("TAG=[").append(Logger.getTag()).append("]")
                    .toString());
            if (packageInfo != null) {

                out.println(new StringBuilder()
                            .append("packageName=[")
                            .append(packageInfo.packageName)
                            .append("]").toString());
                out.println(new StringBuilder()
                            .append("versionName=[")
                            .append(packageInfo.versionName)
                            .append("]").toString());
                // The version code comes from DeviceProfile and not from packageInfo.
                out.println(new StringBuilder()
                            .append("versionCode=[")
                            .append(DeviceProfile.getVersionCode(context))
                            .append("]").toString());
            } else {

                out.println("no package info");
            }

            out.println();
            // Each memory section has its own try block, so a failure loses only that section, and
            // its header is already written.
            try {

                out.println("[Runtime Memory]");
                // Byte counts are divided by 1024 with integer division, e.g. 5,000,000 bytes
                // prints as 4882 KB.
                out.println(new StringBuilder()
                        .append("total=[")
                        .append(Runtime.getRuntime().totalMemory() / 1024)
                        .append("] KB").toString());
                out.println(new StringBuilder().append("free =[")
                        .append(Runtime.getRuntime().freeMemory() / 1024)
                        .append("] KB").toString());
                // Used memory comes from new calls to total and free, so it can differ slightly
                // from the two lines above.
                out.println(new StringBuilder()
                        .append("used =[")
                        .append((Runtime.getRuntime().totalMemory() -
                                Runtime.getRuntime().freeMemory()) / 1024)
                        .append("] KB").toString());
            } catch (Exception e) {

                Logger.warnWithCause("CrashHandler", "failed to get runtime memory info", e);
            }

            out.println();
            try {

                out.println("[MemoryInfo]");
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                ActivityManager am = (ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
                am.getMemoryInfo(memInfo);

                out.println(new StringBuilder()
                        .append("availMem=[")
                        .append(memInfo.availMem / 1024)
                        .append("] KB").toString());
                out.println(new StringBuilder()
                        .append("lowMemory=[").append(memInfo.lowMemory)
                        .append("]").toString());
            } catch (Exception e) {

                Logger.warnWithCause("CrashHandler", "failed to get activity memory info", e);
            }

            out.println();
            out.println("[StackTrace]");
            // The stack trace, with its causes, is written last; close flushes the buffered
            // writer, and without it the buffered text could be lost.
            throwable.printStackTrace(out);
            out.close();
        } catch (Exception e) {
            Logger.error("CrashHandler", "failed to save crash report", e);
        }

        // Passed on after the report so the previously installed handler still deals with the
        // crash; this line also runs when writing the report failed with an Exception.
        defaultHandler.uncaughtException(thread, throwable);
    }
}
