package app.util;

import android.database.Cursor;

/**
 * Closes cursors that may be null or already closed.
 */
public class CursorUtils {

    /**
     * Does nothing for a null or closed cursor; an error while closing is only logged.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        try {
            cursor.close();
        } catch (Exception e) {
            Logger.warn("CursorUtils", "failed to close cursor", e);
        }
    }

    public static void close(Cursor cursor) {
        closeQuietly(cursor);
    }

    public static void closeCursor(Cursor cursor) {
        closeQuietly(cursor);
    }
}
