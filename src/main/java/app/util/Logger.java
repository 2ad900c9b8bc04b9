/*
 * Routes app log messages to two separate outputs, each behind its own gate. The instance path
 * hands plain or pre-formatted text to a LogDelegate, but only while that instance's enabled flag
 * is true. The static path sends every call through write, which compares the priority with the
 * shared sLevel and prints to android.util.Log. The static path shares two process-wide values,
 * sTag and sLevel, which any thread may change at any time. With the default level, the static
 * path writes nothing until setLevel or setLogLevel lowers it.
 */
package app.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import app.log.LogDelegate;

import java.util.Locale;

/**
 * Logger utility
 */
public class Logger {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built Logger.
     */
    private static volatile Logger instance;

    /**
     * Logging is off until setEnabled(true). Every method checks this flag first.
     */
    private boolean enabled = false;
    private final LogDelegate delegate;

    /**
     * Passing null here makes the delegating constructor pick LogDelegate.getDefault(), so the
     * singleton always uses the default delegate.
     */
    private Logger() {
        this(null);
    }

    /**
     * Each Logger built here has its own enabled flag, starting false, and sits apart from the
     * singleton returned by getInstance.
     */
    @VisibleForTesting
    public Logger(@Nullable LogDelegate delegate) {
        // A null delegate falls back to the default.
        this.delegate = (delegate == null) ? LogDelegate.getDefault() : delegate;
    }

    public static Logger getInstance() {
        // The unlocked check skips the lock on every call after the first. The second check inside
        // the lock stops two threads that both saw null from each building a Logger.
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    /**
     * The text goes to the delegate unchanged, null included.
     */
    public void verbose(@Nullable String log) {
        if (enabled) {
            delegate.verbose(log);
        }
    }

    public void verboseFormat(@NonNull String logFormat, @Nullable Object... args) {
        // String.format runs only inside this branch, so a format string that does not match its
        // arguments throws only while logging is enabled. For example, ("%d items", 3) becomes "3
        // items".
        if (enabled) {
            // Locale.ENGLISH keeps numbers formatted the same on every device. While disabled, the
            // arguments are never formatted.
            delegate.verbose(String.format(Locale.ENGLISH, logFormat, args));
        }
    }

    public void debug(@Nullable String log) {
        if (enabled) {
            delegate.debug(log);
        }
    }

    public void debugFormat(@NonNull String logFormat, @Nullable Object... args) {
        // Same gate and formatting as verboseFormat, sent to the delegate's debug output.
        if (enabled) {
            delegate.debug(String.format(Locale.ENGLISH, logFormat, args));
        }
    }

    public void warn(@Nullable String log) {
        if (enabled) {
            delegate.warn(log);
        }
    }

    public void warnFormat(@NonNull String logFormat, @Nullable Object... args) {
        // Same gate and formatting as verboseFormat, sent to the delegate's warn output.
        if (enabled) {
            delegate.warn(String.format(Locale.ENGLISH, logFormat, args));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // This flag affects only this instance's methods; the static methods filter on sLevel
        // alone.
        this.enabled = enabled;
    }

    public void error(@Nullable String log) {
        if (enabled) {
            delegate.error(log);
        }
    }

    public void errorFormat(@NonNull String logFormat, @Nullable Object... args) {
        // Same gate and formatting as verboseFormat, sent to the delegate's error output.
        if (enabled) {
            delegate.error(String.format(Locale.ENGLISH, logFormat, args));
        }
    }

    // ---- tag-based static logging, used across the app ----

    /** Process-wide logcat tag (e.g. "050App"); null until set. The caller's tag then leads the text. */
    private static volatile String sTag;
    /**
     * Lowest android.util.Log priority written. 10 (as LogLevels "none") writes nothing, 0 everything;
     * every process sets it on start and then from the settings.
     */
    private static volatile int sLevel = Log.ASSERT + 3;

    public static void init(String tag) {
        // init and setTag store the same field; passing null switches write back to using the
        // caller's tag directly.
        sTag = tag;
    }

    public static void setTag(String tag) {
        sTag = tag;
    }

    public static String getTag() {
        return sTag;
    }

    public static void setLevel(int level) {
        // setLevel and setLogLevel are interchangeable; the new level applies to the next write
        // call on any thread.
        sLevel = level;
    }

    public static void setLogLevel(int level) {
        sLevel = level;
    }

    public static int getLevel() {
        return sLevel;
    }

    public static int getLogLevel() {
        return sLevel;
    }

    private static boolean isLoggable(int priority) {
        // Priorities use the android.util.Log values, from VERBOSE 2 up to ASSERT 7. With sLevel 3
        // (DEBUG), a DEBUG call passes and a VERBOSE call is dropped; with 10, even ASSERT fails.
        return priority >= sLevel;
    }

    public static boolean isVerboseEnabled() {
        // Callers can test this before building an expensive message, so no work is wasted when
        // the message would be dropped.
        return isLoggable(Log.VERBOSE);
    }

    public static boolean isVerbose() {
        return isLoggable(Log.VERBOSE);
    }

    public static boolean isDebugEnabled() {
        return isLoggable(Log.DEBUG);
    }

    public static boolean isDebug() {
        return isLoggable(Log.DEBUG);
    }

    public static void v(String tag, String msg) {
        // Each short or long name below only picks a priority and whether a Throwable is passed;
        // all of them end in write.
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        write(Log.VERBOSE, tag, msg, tr);
    }

    public static void trace(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        write(Log.DEBUG, tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        write(Log.DEBUG, tag, msg, tr);
    }

    public static void debugException(String tag, String msg, Throwable tr) {
        write(Log.DEBUG, tag, msg, tr);
    }

    public static void debugError(String tag, String msg, Throwable tr) {
        write(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void log(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void notice(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void infoWithCause(String tag, String msg, Throwable tr) {
        write(Log.INFO, tag, msg, tr);
    }

    public static void infoTrace(String tag, String msg, Throwable tr) {
        write(Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        write(Log.WARN, tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        write(Log.WARN, tag, msg, tr);
    }

    public static void warning(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void warnException(String tag, String msg, Throwable tr) {
        write(Log.WARN, tag, msg, tr);
    }

    public static void warnTrace(String tag, String msg, Throwable tr) {
        write(Log.WARN, tag, msg, tr);
    }

    public static void warnWithCause(String tag, String msg, Throwable tr) {
        write(Log.WARN, tag, msg, tr);
    }

    public static void warnWithThrowable(String tag, String msg, Throwable tr) {
        write(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void exception(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void errorException(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void errorWithCause(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    public static void critical(String tag, String msg) {
        // critical logs at ERROR, the same priority as error, not at ASSERT.
        write(Log.ERROR, tag, msg, null);
    }

    public static void fatal(String tag, String msg) {
        // fatal is the only method here that uses ASSERT, the highest Log priority.
        write(Log.ASSERT, tag, msg, null);
    }

    /**
     * Writes one line when priority reaches the level. Under the process tag the caller's tag
     * leads the text as "[tag] ", so logcat filters on the process tag still see it.
     */
    static void write(int priority, String tag, String msg, Throwable tr) {
        // Filtering happens first, so dropped messages never pay for building the stack-trace
        // string.
        if (!isLoggable(priority)) {
            return;
        }
        // A null msg becomes the text "null" rather than stopping the call.
        String text = String.valueOf(msg);
        if (tr != null) {
            // The full stack trace follows the message after a newline, inside the same println
            // call.
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        // sTag is read once into a local, so the null check and the printed tag agree even if
        // setTag runs at the same time.
        String processTag = sTag;
        if (processTag == null) {
            // With no process tag, the caller's tag is used; a null tag is printed as "null".
            Log.println(priority, String.valueOf(tag), text);
        } else {
            // With sTag "050App", tag "Net" and msg "timeout", logcat shows tag "050App" and text
            // "[Net] timeout".
            Log.println(priority, processTag, "[" + tag + "] " + text);
        }
    }
}
