/*
 * Records the device's logcat output into rotating files from a background daemon thread. The
 * public start, pause, resume and stop methods act on one RecorderThread. That thread runs a
 * `logcat -v time` process, parses each line into a LogEntry and buffers the lines that pass the
 * priority and tag filters. It appends the buffer to the current log file once the buffer reaches
 * the settings' flush threshold. While the thread runs, a media receiver pauses flushing when
 * primary storage is unmounted and resumes it after a media scan, and start and stop states are
 * posted to the callback handler.
 */
package logcat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import app.util.AppUtils;
import app.util.DeviceProfile;
import app.util.FileUtils;
import app.util.Logger;
import app.util.WakeLockManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class LogcatRecorder {
    /**
     * The only recording thread. It stays set after the thread ends, so isRecording and
     * startRecord can still inspect it.
     */
    private RecorderThread recorderThread = null;
    private Context appContext;
    /**
     * Several getters here are read again on each line, flush or logcat restart, so the threshold,
     * file size limit and logcat level can change mid-recording.
     */
    private RecorderSettings settings;
    private MediaMountReceiver mediaReceiver = new MediaMountReceiver();
    /**
     * Minimum LogEntry priority a logcat line needs to be buffered. Each RecorderThread
     * constructor overwrites it from settings.
     */
    private int minPriority = Log.ERROR;
    /**
     * Exact tags and star-stripped prefix tags, rebuilt by each RecorderThread constructor. They
     * stay null until the first thread is built.
     */
    private String[] filterTags = null;
    private String[] prefixTags = null;
    private WakeLockManager wakeLockManager;
    /**
     * Receives the onRecorderState callbacks so they run on the handler's thread rather than the
     * recorder thread. When it is null, no callbacks are posted.
     */
    private Handler handler;

    public LogcatRecorder(RecorderSettings recorderSettings, Context context, Handler callbackHandler) {
        settings = recorderSettings;
        appContext = context.getApplicationContext();
        handler = callbackHandler;
        if (wakeLockManager == null) {
            Logger.warn("LogcatRecorder", "WakeLockManager is null");
        }

    }

    // maps a log priority to the logcat filter spec; unknown values fall back to info
    private static String levelToFilterSpec(int level) {
        // Example: Log.WARN yields "*:W", so logcat reports warnings and errors for every tag.
        switch (level) {
            case Log.ERROR:
                return "*:E";
            case Log.WARN:
                return "*:W";
            case Log.INFO:
                return "*:I";
            case Log.DEBUG:
                return "*:D";
            case Log.VERBOSE:
            // A level of 0 is treated like verbose, so every level is reported.
            case 0:
                return "*:V";
        }
        return "*:I";
    }

    /**
     * Static, so it is shared by all instances and threads. Each parse attempt consumes one
     * number, including lines that are later filtered out or that fail to parse.
     */
    private static long sequenceCounter;

    /**
     * Returns true when the tag equals any exact tag or starts with any prefix. Example:
     * prefixTags {"Net"} matches "NetworkSvc", but filterTags {"Net"} does not.
     */
    public static boolean matchesTag(String tag, String[] filterTags, String[] prefixTags) {
        if ((filterTags == null || filterTags.length == 0) && (prefixTags == null || prefixTags.length == 0)) {
            return true;
        }

        // Once any filter exists, a null or empty tag never matches.
        if (TextUtils.isEmpty(tag)) {
            return false;
        }

        if (filterTags != null && filterTags.length > 0) {
            for (String filtertag : filterTags) {
                if (tag.equals(filtertag)) {
                    return true;
                }
            }
        }
        if (prefixTags != null && prefixTags.length > 0) {
            for (String prefixtag : prefixTags) {
                if (tag.startsWith(prefixtag)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * A null uri, or an unavailable external files dir, counts as primary. Otherwise the uri path
     * must be a prefix of the app's external files path, so "/a" matches "/a/b/files".
     */
    public static boolean isPrimaryStorage(Context context, Uri uri) {
        File primaryDir = context.getExternalFilesDir(null);
        if (primaryDir == null) {
            return true;
        }
        String primaryPath = primaryDir.getPath();
        String currentPath = null;
        if (uri != null) {
            currentPath = uri.getPath();
        }
        Logger.debug("LogcatRecorder", "isPrimaryStorage: Primary path=" + primaryPath + " Current path=" + currentPath);

        if (uri != null && !primaryPath.startsWith(currentPath)) {
            Logger.warn("LogcatRecorder", "isPrimaryStorage: Not the primary storage.");
            return false;
        }
        return true;
    }


    /**
     * RecorderThread.run registers this receiver and its cleanup unregisters it. Only events whose
     * data uri passes isPrimaryStorage are acted on, and of those only unmount and
     * scanner-finished change state; the other registered actions are only logged.
     */
    private class MediaMountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("LogcatRecorder", "MediaMountReceiver: action=[" + action + "]");

            if (!isPrimaryStorage(context, intent.getData())) {
                Logger.warn("LogcatRecorder", "MediaMountReceiver: Ignore the media event");
                return;
            }
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                // Pausing only stops flushBuffer from writing. Lines keep accumulating in the
                // buffer up to its 3000-line cap.
                pauseRecord();
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                if (FileUtils.isExternalStorageMounted()) {
                    resumeRecord();
                }
            }
        }
    }

    public boolean isMediaMounted() {
        return FileUtils.isExternalStorageMounted();
    }

    /**
     * A thread that has been interrupted but has not yet left its loop still counts as recording.
     */
    public boolean isRecording() {
        boolean isRecording = false;
        if (recorderThread != null) {
            isRecording = recorderThread.isAlive();
        }
        Logger.info("LogcatRecorder", "isRecording=[" + isRecording + "]");
        return isRecording;
    }

    /**
     * Returns false when there is no thread or when it is already paused.
     */
    public boolean pauseRecord() {
        if (recorderThread == null)
        {
            Logger.info("LogcatRecorder", "pauseRecord: no recorder thread found.");
            return false;
        }

        return recorderThread.pauseRecord();
    }


    /**
     * Returns false when there is no thread or when it is not paused.
     */
    public boolean resumeRecord() {
        if (recorderThread == null)
        {
            Logger.info("LogcatRecorder", "resumeRecord: no recorder thread found.");
            return false;
        }

        return recorderThread.resumeRecord();
    }

    /**
     * An alive thread that has not been asked to stop is resumed instead of a second one being
     * started; a stopping thread is waited for first. A new thread appends to
     * the last file in the log dir. true only means the thread was started.
     */
    public boolean startRecord() {
        if (recorderThread != null && recorderThread.isAlive() && !recorderThread.isInterrupted()) {
            Logger.debug("LogcatRecorder", "recorder thread is already running");
            return recorderThread.resumeRecord();
        } else {
            try {
                if (recorderThread != null) {
                    // Blocks the caller until the old thread has done its final flush and cleanup.
                    // An InterruptedException here falls into the catch and the method returns
                    // false.
                    recorderThread.join();
                }
                Logger.info("LogcatRecorder", "start new recorder thread");
                // Building the thread reloads minPriority and the tag arrays from settings, so a
                // restart picks up changed filters.
                recorderThread = new RecorderThread(true);
                recorderThread.start();
                return true;
            } catch (Exception ex) {
                Logger.error("LogcatRecorder", "failed to start record logging", ex);
            }
            return false;
        }
    }

    /**
     * Only sets the interrupt flag and does not wait. The thread notices it at the top of its
     * loop, or through an interrupted sleep, then writes a closing marker, flushes and cleans up.
     */
    public void stopRecord() {
        if (recorderThread == null)
        {
            Logger.info("LogcatRecorder", "stopRecord: no recorder thread found.");
            return;
        }

        recorderThread.interrupt();
    }

    /**
     * Owns the logcat child process, its two readers, the line buffer and the current output file.
     * Its run loop alternates between reading available lines and checking whether logcat has
     * exited.
     */
    private class RecorderThread extends Thread {
        /**
         * Counts checkLogcatExit calls since the last exit poll. It is reset to 0 after each poll.
         */
        private long checkCounter = 0;
        /**
         * Lines waiting to be written, including markers and header lines. Access is synchronized
         * on the list itself, and appendLine caps it at 3000 entries.
         */
        private List<String> buffer = new LinkedList<>();
        private BufferedReader stdoutReader;
        private BufferedReader stderrReader;
        private boolean stopOnNullLine = false;
        /**
         * While true, flushBuffer writes nothing and lines stay buffered.
         */
        private boolean paused = false;
        private boolean append;
        /**
         * Limits the overflow message to one per flush cycle. It is cleared when the buffer is
         * written or when the thread ends.
         */
        private boolean overflowWarned = false;
        /**
         * The current output file. A new timestamped file replaces it when a flush leaves it at or
         * above the maximum file size.
         */
        private File logFile;
        private Process logcatProcess = null;
        /**
         * Last exit value seen by checkLogcatExit, reported in the restart reason.
         */
        private int exitCode = 0;

        /**
         * Runs on the caller's thread and writes the outer class's shared filter fields. Tags
         * ending in "*" become prefixes with the star removed, other non-empty tags are matched
         * exactly, and null or empty entries are skipped. A first pass counts entries so the
         * arrays are sized exactly. Example: {"App", "Net*", ""} gives filterTags {"App"} and
         * prefixTags {"Net"}.
         */
        RecorderThread(boolean append) {
            super("RecorderThread");
            // A daemon thread does not by itself keep the JVM from exiting.
            setDaemon(true);
            Logger.debug("LogcatRecorder", "RecorderThread: append=[" + append + "]");
            this.append = append;
            minPriority = settings.getLogLevel();
            final String[] tagStrs = settings.getFilterTags();
            if (tagStrs == null) {
                Logger.debug("LogcatRecorder", "no tags are specified. all logs will be recorded");
                filterTags = new String[0];
                prefixTags = new String[0];
            } else {
                int normalCount = 0;
                int prefixCount = 0;
                for (int i = 0; i < tagStrs.length; i++) {
                    String tag = tagStrs[i];
                    if (!TextUtils.isEmpty(tag)) {
                        if (tag.endsWith("*")) {
                            ++prefixCount;
                        } else {
                            ++normalCount;
                        }
                    }
                }
                filterTags = new String[normalCount];
                prefixTags = new String[prefixCount];
                normalCount = 0;
                prefixCount = 0;
                for (int i = 0; i < tagStrs.length; i++) {
                    String tag = tagStrs[i];
                    if (!TextUtils.isEmpty(tag)) {
                        if (tag.endsWith("*")) {
                            prefixTags[prefixCount++] = tag.substring(0, tag.length() - 1);
                        } else {
                            filterTags[normalCount++] = tag;
                        }
                    }
                }
            }
            if (Logger.getLogLevel() <= 3) {
                // Each list is printed as bracketed, comma-separated entries, for example
                // "filterTags=[App], [Sys]".
                StringBuffer b = new StringBuffer();
                b.append("filterTags=");
                for (int i = 0; i < filterTags.length; i++) {
                    if (i > 0) {
                        b.append(", ");
                    }
                    b.append("[");
                    b.append(filterTags[i]);
                    b.append("]");
                }
                Logger.debug("LogcatRecorder", b.toString());
                b = new StringBuffer();
                b.append("prefixTags=");
                for (int i = 0; i < prefixTags.length; i++) {
                    if (i > 0) {
                        b.append(", ");
                    }
                    b.append("[");
                    b.append(prefixTags[i]);
                    b.append("]");
                }
                Logger.debug("LogcatRecorder", b.toString());
            }
        }

        // polls the exit status when stderr had output or on every 15th call
        private boolean checkLogcatExit() throws IOException {
            boolean logcatExited = false;
            boolean doCheckExit = false;
            // Drains and logs every available stderr line. Any stderr output forces an exit poll
            // on this call.
            while (stderrReader.ready()) {
                doCheckExit = true;
                Logger.warn("LogcatRecorder", "Error on logcat process: " + stderrReader.readLine());
            }
            // With no stderr output, an exit poll happens on every 15th call. Because any poll
            // resets the counter, the next periodic poll comes 15 calls later.
            if ((++checkCounter % 15 == 0)) {
                doCheckExit = true;
            }
            if (doCheckExit) {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, in which case the method returns false.
                    exitCode = logcatProcess.exitValue();
                    logcatExited = true;
                } catch (IllegalThreadStateException ex) {
                }
                checkCounter = 0;
            }
            return logcatExited;
        }

        /**
         * Adds build fields, package info and any app exit reasons to the buffer, each section
         * closed by "----". Nothing reaches the file until the first flush.
         */
        private void writeHeader() {
            buffer.add("[Build]");
            buffer.add("Build.DEVICE=[" + Build.DEVICE + "]");
            buffer.add("Build.DISPLAY=[" + Build.DISPLAY + "]");
            buffer.add("Build.MODEL=[" + Build.MODEL + "]");
            buffer.add("Build.PRODUCT=[" + Build.PRODUCT + "]");
            buffer.add("Build.VERSION.CODENAME=[" + Build.VERSION.CODENAME + "]");
            buffer.add("Build.VERSION.RELEASE=[" + Build.VERSION.RELEASE + "]");
            buffer.add("Build.VERSION.SDK_INT=[" + Build.VERSION.SDK_INT + "]");
            buffer.add("----");
            buffer.add("[PackageInfo]");
            buffer.add("TAG=[" + Logger.getTag() + "]");
            PackageInfo packageInfo = settings.getPackageInfo();
            if (packageInfo != null) {
                buffer.add("packageName=[" + packageInfo.packageName + "]");
                buffer.add("versionName=[" + packageInfo.versionName + "]");
                buffer.add("versionCode=[" + DeviceProfile.getVersionCode(appContext) + "]");
            } else {
                buffer.add("no package info");
            }
            buffer.add("----");
            ArrayList<String> exitInfo = AppUtils.getAppExitReasons(appContext, true);
            if (exitInfo != null && exitInfo.size() > 0) {
                buffer.add("[ApplicationExitInfo]");
                for (String item : exitInfo) {
                    buffer.add(item);
                }
                buffer.add("----");
            }
        }

        private BufferedReader openErrorReader(Process logcatProc) {
            return new BufferedReader(new InputStreamReader(logcatProc.getErrorStream()),
                    1024);
        }

        private Process startLogcatProcess() throws IOException {
            // The level is read from settings on every start, so a restart uses the current level.
            // minPriority, by contrast, stays fixed at construction.
            String cmds = levelToFilterSpec(settings.getLogLevel());
            // The "-v time" format produces the fixed positions that LogEntry parses.
            String[] command = new String[]{"logcat", "-v", "time", cmds};
            Process logcatProc = Runtime.getRuntime().exec(command);
            Logger.info("LogcatRecorder", "starting...: logcat -v time " + levelToFilterSpec(settings.getLogLevel()));
            return logcatProc;
        }

        private BufferedReader openInputReader(Process logcatProc) {
            return new BufferedReader(new InputStreamReader(logcatProc.getInputStream()),
                    1024);
        }

        /**
         * Called when stdout reaches end of stream or logcat has exited. When a reason is given, a
         * timestamped marker with that reason is buffered first. The old readers and process are
         * discarded before the new process starts.
         */
        private void restartLogcat(String reason) throws IOException {
            if (reason != null) {
                Logger.warn("LogcatRecorder", "restartLogcat: " + reason);
                appendLine("--------- Logcat Recorder restart "
                        + "[" + DateFormat.format("yyyy MM/dd kk:mm:ss", new Date()) + "]"
                        + " "
                        + reason
                        + " ---------", false);
            }
            stdoutReader.close();
            stderrReader.close();
            logcatProcess.destroy();
            logcatProcess = startLogcatProcess();
            stdoutReader = openInputReader(logcatProcess);
            stderrReader = openErrorReader(logcatProcess);

        }

        /**
         * Logcat lines are parsed with LogEntry and kept only when their priority is at least
         * minPriority and their tag matches. Lines passed with the flag off, such as markers, are
         * always kept.
         */
        boolean appendLine(String line, boolean isLogcaLine) {
            boolean flushRequested = false;
            synchronized (buffer) {
                // Dropping the oldest line first keeps the buffer at 3000 lines or fewer.
                if (buffer.size() >= 3000) {
                    if (!overflowWarned) {
                        Logger.info("LogcatRecorder", "buffer overflowing");
                        overflowWarned = true;
                    }
                    buffer.remove(0);
                }

                // The threshold is checked before the new line is added. Example: with a threshold
                // of 100 and 100 buffered lines, this returns true and the caller flushes 101
                // lines.
                if (buffer.size() >= settings.getFlushThreshold()) {
                    flushRequested = true;
                }
                if (isLogcaLine) {
                    try {
                        final LogEntry entry = new LogEntry(line, sequenceCounter++);
                        if (minPriority <= entry.getPriority()) {
                            if (matchesTag(entry.getTag(), filterTags, prefixTags)) {
                                buffer.add(line);
                            }
                        }
                    } catch (Exception ex) {
                        // lines that cannot be parsed are dropped
                    }
                } else {
                    buffer.add(line);
                }
            }
            return flushRequested;
        }

        /**
         * When paused, or when external storage is not mounted, the buffer is left untouched so
         * its lines are written on a later flush.
         */
        void flushBuffer() {
            if (paused) {
                Logger.warn("LogcatRecorder", "flushBuffer is aborted on pause.");
                return;
            }
            if (!FileUtils.isExternalStorageMounted()) {
                Logger.warn("LogcatRecorder", "flushBuffer is aborted on external card is not mounted.");
                return;
            }
            FileOutputStream out = null;
            BufferedWriter writer = null;
            try {
                // Opens the file in append mode, so each flush adds to the existing content.
                out = new FileOutputStream(logFile, true);
                writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"), 8 * 1024);
                synchronized (buffer) {
                    Logger.info("LogcatRecorder", "flush buffer lines=[" + buffer.size() + "]");
                    for (String line : buffer) {
                        writer.write(line);
                        writer.newLine();
                    }
                    // The buffer is cleared only after every line has reached the writer. An
                    // IOException before this point leaves it intact for the next flush.
                    buffer.clear();
                    overflowWarned = false;
                }
                writer.flush();
                // The size is measured after this batch is written, so a file can exceed the
                // maximum by up to one flush before later flushes go to a new file.
                long size = logFile.length();
                if (settings.getMaxFileSize() <= size) {
                    File newFile = FileUtils.createTimestampedFile(settings.getLogDir(),
                            settings.getRotationCount(),
                            settings.getFileNamePrefix(),
                            settings.getFileSuffix());
                    Logger.info("LogcatRecorder", "rotate log file. [" + logFile.getName() + "]->[" + newFile.getName() + "]");
                    logFile = newFile;
                }
            } catch (IOException writeError) {
                Logger.error("LogcatRecorder", "got IOException", writeError);
            } finally {
                if (writer != null) {
                    try {
                        // Closing the writer also closes the wrapped stream. out is closed
                        // separately for the case where the writer was never created.
                        writer.close();
                    } catch (IOException closeError) {
                        /* ok I give up */
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException closeError) {
                        /* ok I give up */
                    }
                }
            }

            Logger.info("LogcatRecorder", "flush buffer done");
        }

        /**
         * Returns true only when this call changed the state.
         */
        boolean pauseRecord() {
            Logger.debug("LogcatRecorder", "pauseRecord : current pause=[" + paused + "]");
            if (paused) {
                return false;
            }
            paused = true;
            return true;
        }

        /**
         * Returns true only when this call cleared a pause.
         */
        boolean resumeRecord() {
            Logger.debug("LogcatRecorder", "resumeRecord : current pause=[" + paused + "]");
            if (paused) {
                paused = false;
                return true;
            }
            return false;
        }

        /**
         * Posts state 0, buffers a start marker and the header, picks logFile, registers the media
         * receiver and takes the wake lock. It then clears the device log, starts logcat and loops
         * until interrupted or an IOException occurs. The finally block releases the readers,
         * process, wake lock and receiver, and state 1 is posted afterwards.
         */
        @Override
        public void run() {
            Logger.info("LogcatRecorder", "start logcat thread");
            String line;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        settings.onRecorderState(0);
                    }
                });
            }
            buffer.add("--------- Logcat Recorder start"
                    + " ["
                    + DateFormat.format("yyyy MM/dd kk:mm:ss", new Date())
                    + "]"
                    + " ---------");
            writeHeader();
            // startRecord always passes true, so it reuses the newest file in the log dir and
            // creates a new one only when the dir has none.
            if (!append) {
                logFile = FileUtils.createTimestampedFile(settings.getLogDir(),
                        settings.getRotationCount(),
                        settings.getFileNamePrefix(),
                        settings.getFileSuffix());
                Logger.debug("LogcatRecorder", "create new file. file=[" + logFile.getPath() + "]");
            } else {
                logFile = FileUtils.getLastFile(settings.getLogDir());
                if (logFile == null) {
                    logFile = FileUtils.createTimestampedFile(settings.getLogDir(),
                            settings.getRotationCount(),
                            settings.getFileNamePrefix(),
                            settings.getFileSuffix());
                    Logger.debug("LogcatRecorder", "no file found. create new file. file=[" + logFile.getPath() + "]");
                } else {
                    Logger.debug("LogcatRecorder", "append to existing file. file=[" + logFile.getPath() + "]");
                }
            }
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_MOUNTED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            f.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addAction(Intent.ACTION_MEDIA_CHECKING);
            // Media broadcasts carry a file: data uri, and the filter must name that scheme to
            // match them.
            f.addDataScheme("file");
            appContext.registerReceiver(mediaReceiver, f);
            if (wakeLockManager != null) {
                wakeLockManager.acquire("LogcatRecorder", 0);
            }
            try {
                final String[] cmds = new String[]{"logcat", "-c"};
                // Clears the device log buffer before the reader process starts. The returned
                // process is not waited for.
                Runtime.getRuntime().exec(cmds);
                logcatProcess = startLogcatProcess();
                stdoutReader = openInputReader(logcatProcess);
                stderrReader = openErrorReader(logcatProcess);

                Logger.info("LogcatRecorder", "start reading logcat");

                while (true) {
                    line = null;
                    synchronized (this.buffer) {
                        // On stop, a final marker is buffered and flushed. If that flush is
                        // skipped because recording is paused or storage is unmounted, finally
                        // discards the buffer.
                        if (isInterrupted()) {
                            Logger.info("LogcatRecorder", "stopping logcat thread");
                            appendLine("--------- Logcat Recorder done "
                                    + " ["
                                    + DateFormat.format("yyyy MM/dd kk:mm:ss", new Date())
                                    + "]"
                                    + " ---------", false);
                            flushBuffer();
                            break;
                        }
                    }
                    // Checking ready() first keeps the loop from blocking in readLine, so
                    // interrupts and exit checks still run.
                    if (stdoutReader.ready()) {
                        line = stdoutReader.readLine();

                        // A null line means logcat's stdout ended, so logcat is restarted.
                        if (line == null) {
                            restartLogcat("readLine() is null.");
                        } else if (line.length() == 0) {
                            Logger.warn("LogcatRecorder", "line.length()==[" + line.length() + "]");
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                // Restoring the interrupt flag makes the next pass through the
                                // loop stop the thread.
                                Thread.currentThread().interrupt();
                                Logger.info("LogcatRecorder", "interrupting logcat thread: line.length()==[" + line.length() + "]");
                                appendLine("--------- Logcat Recorder "
                                        + "interrupting logcat thread: line.length()==[" + line.length() + "]"
                                        + " ---------", false);
                            }
                        } else {
                            if (appendLine(line, true)) {
                                flushBuffer();
                            }
                        }


                    } else {
                        // When idle, the loop checks for exit about every 2 s. Without stderr
                        // output, the periodic exit poll then runs roughly every 30 s (15 × 2 s).
                        if (checkLogcatExit()) {
                            restartLogcat("logcat process suddenly exit: " + exitCode);
                        } else {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                Logger.info("LogcatRecorder", "interrupting logcat thread: Waiting until logcat readable.");
                                appendLine("--------- Logcat Recorder "
                                        + "interrupting logcat thread: Waiting until logcat readable."
                                        + " ---------", false);
                            }

                        }
                    }
                }
            } catch (IOException ex) {

                // An IOException from starting, restarting or reading logcat ends the thread, and
                // the cleanup below still runs.
                Logger.error("LogcatRecorder", "got IOE while reading process output", ex);
            } finally {
                if (stdoutReader != null) {
                    try {
                        stdoutReader.close();
                        stderrReader.close();
                    } catch (IOException ex) {
                        Logger.error("LogcatRecorder", "got IOE while closing reader", ex);
                    }
                }
                if (buffer != null) {
                    // Any lines not yet flushed are dropped here.
                    buffer.clear();
                }
                overflowWarned = false;
                if (logcatProcess != null) {
                    logcatProcess.destroy();
                    logcatProcess = null;
                }
                if (wakeLockManager != null) {
                    wakeLockManager.release("LogcatRecorder", 0);
                }
                try {
                    // A failure to unregister is logged and does not propagate.
                    appContext.unregisterReceiver(mediaReceiver);
                } catch (Exception ex) {
                    Logger.error("LogcatRecorder", "failed to unmount media mount receiver", ex);
                }
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        settings.onRecorderState(1);
                    }
                });
            }

            if (stopOnNullLine) {
                stopOnNullLine = false;
                Logger.warn("LogcatRecorder", "exiting logcat thread by getting null line");
            }
        }
    } //RecorderThread

}
