package logging;

import app.log2.LogSink;

/**
 * Hands out the LogSink of a class (named by its simple name) or of a free name such as
 * "SipAccessLog".
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static LogSink getLogger(Class<?> clazz) {
        return new LogSink(clazz.getSimpleName());
    }

    public static LogSink getNamedLogger(String name) {
        return new LogSink(name);
    }
}
