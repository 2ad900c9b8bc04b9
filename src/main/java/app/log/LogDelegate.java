package app.log;

import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Where the instance methods of app.util.Logger write to. The default writes to android.util.Log.
 */
public interface LogDelegate {

    void verbose(@Nullable String log);

    void debug(@Nullable String log);

    void warn(@Nullable String log);

    void error(@Nullable String log);

    static LogDelegate getDefault() {
        return AndroidLogDelegate.INSTANCE;
    }

    final class AndroidLogDelegate implements LogDelegate {
        private static final String TAG = "Logger";
        static final AndroidLogDelegate INSTANCE = new AndroidLogDelegate();

        @Override
        public void verbose(@Nullable String log) {
            Log.v(TAG, String.valueOf(log));
        }

        @Override
        public void debug(@Nullable String log) {
            Log.d(TAG, String.valueOf(log));
        }

        @Override
        public void warn(@Nullable String log) {
            Log.w(TAG, String.valueOf(log));
        }

        @Override
        public void error(@Nullable String log) {
            Log.e(TAG, String.valueOf(log));
        }
    }
}
