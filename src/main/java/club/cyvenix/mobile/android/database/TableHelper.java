package club.cyvenix.mobile.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table checks shared by the stores that keep their tables in the "cyvenix" file.
 */
public class TableHelper {

    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName });

        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
