package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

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

    private Logger() {
        this(null);
    }

    @VisibleForTesting
    public Logger(@Nullable LogDelegate delegate) {
        // A null delegate falls back to the default.
        this.delegate = (delegate == null) ? LogDelegate.getDefault() : delegate;
    }

    public static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    public void verbose(@Nullable String log) {
        if (enabled) {
            delegate.verbose(log);
        }
    }

    public void verboseFormat(@NonNull String logFormat, @Nullable Object... args) {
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
        if (enabled) {
            delegate.warn(String.format(Locale.ENGLISH, logFormat, args));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void error(@Nullable String log) {
        if (enabled) {
            delegate.error(log);
        }
    }

    public void errorFormat(@NonNull String logFormat, @Nullable Object... args) {
        if (enabled) {
            delegate.error(String.format(Locale.ENGLISH, logFormat, args));
        }
    }
}
