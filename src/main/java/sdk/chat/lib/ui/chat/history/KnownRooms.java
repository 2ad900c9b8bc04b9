package sdk.chat.lib.ui.chat.history;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The rooms this device has opened before, in the chat database.
 */
public final class KnownRooms {
    private KnownRooms() {
    }

    private static void ensureTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS known_rooms (room_id TEXT PRIMARY KEY)");
    }

    public static boolean isKnown(SQLiteDatabase db, String roomId) {
        ensureTable(db);
        Cursor cursor = db.rawQuery("SELECT 1 FROM known_rooms WHERE room_id=?", new String[] { roomId });
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static void add(SQLiteDatabase db, String roomId) {
        ensureTable(db);
        db.execSQL("INSERT OR IGNORE INTO known_rooms (room_id) VALUES (?)", new Object[] { roomId });
    }
}
