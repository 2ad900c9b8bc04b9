package app.log2;

import android.util.Log;

import app.util.Logger;

/**
 * A named log channel handed out by logging.LoggerFactory. Each call writes through app.util.Logger
 * under this sink's name at the level its name gives, so Logger's process tag and level apply.
 */
public final class LogSink {

    private final String name;

    public LogSink(String name) {
        this.name = name;
    }

    public boolean isVerboseEnabled() {
        return Logger.getLevel() <= Log.VERBOSE;
    }

    public boolean isDebugEnabled() {
        return Logger.getLevel() <= Log.DEBUG;
    }

    public boolean isErrorEnabled() {
        return Logger.getLevel() <= Log.ERROR;
    }

    public void logTrace(String msg) {
        Logger.verbose(name, msg);
    }

    public void logDebug(String msg) {
        Logger.debug(name, msg);
    }

    public void logInfo(String msg) {
        Logger.info(name, msg);
    }

    public void logNotice(String msg) {
        Logger.notice(name, msg);
    }

    public void logWarning(String msg, Throwable tr) {
        Logger.warn(name, msg, tr);
    }

    public void logError(String msg, Throwable tr) {
        Logger.error(name, msg, tr);
    }

    public void logException(String msg, Throwable tr) {
        Logger.exception(name, msg, tr);
    }

    public void logCritical(String msg, Throwable tr) {
        Logger.error(name, msg, tr);
    }

    public void logFatal(String msg) {
        Logger.fatal(name, msg);
    }
}
