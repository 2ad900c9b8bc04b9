/*
 * Captures a throwable's localized message, class name and trimmed stack trace, and does the same
 * recursively for its cause chain with the same trimmer.
 */
package app.stacktrace;

/**
 * 例外情報
 */
public class ThrowableInfo {
    /**
     * メッセージ
     */
    public final String message;
    /**
     * 例外クラス名
     */
    public final String className;
    /**
     * トリム済みスタックトレース
     */
    public final StackTraceElement[] stackTrace;
    /**
     * 原因の例外情報
     */
    public final ThrowableInfo cause;

    /**
     * @param t 例外
     * @param trimmer スタックトレーストリマー
     */
    public ThrowableInfo(Throwable t, StackTraceTrimmer trimmer) {
        this.message = t.getLocalizedMessage();
        this.className = t.getClass().getName();
        this.stackTrace = trimmer.trim(t.getStackTrace());
        Throwable c = t.getCause();
        // Recursion stops at a null cause, and each level of the chain gets its own instance.
        this.cause = (c != null) ? new ThrowableInfo(c, trimmer) : null;
    }
}
