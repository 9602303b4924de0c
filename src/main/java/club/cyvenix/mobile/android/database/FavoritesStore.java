/*
 * Keeps a set of favorited music track ids in the shared "cyvenix" database, with one primary-key
 * column per row. addFavorite creates the table on demand and then inserts. removeFavorite and
 * isFavorite treat a missing table as an empty set and return true and false respectively. Each
 * call opens and closes its own connection.
 */
package club.cyvenix.mobile.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares the "cyvenix" file and version with the other stores. The favorites table is created
 * on the first add if it is missing.
 */
public class FavoritesStore extends SQLiteOpenHelper {

    public FavoritesStore(Context context) {
        super(context, "cyvenix", null, 100);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY); ", "favorites", "musictrackid"));
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // As in the other stores, only this table is rebuilt, and the rebuild runs in whichever
        // helper opens the file first.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS favorites");
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
    public boolean addFavorite(String musicTrackId) {
        if(musicTrackId == null || musicTrackId.isEmpty())
            return false;

        boolean result = false;
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            if (!TableHelper.tableExists(db, "favorites")) {
                this.onCreate(db);
            }

            ContentValues values = new ContentValues();
            values.put("musictrackid", musicTrackId);

            // Adding an id that is already present breaks the primary key, so insert returns -1
            // and the method returns false. A false here can therefore mean the id is already a
            // favorite.
            if ((int) db.insert("favorites", null, values) > -1)
                result = true;
        } catch (Exception ex) {
            result = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    public boolean removeFavorite(String musicTrackId) {
        boolean result = true;
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            // Removing an id that was never added deletes zero rows and still returns true; only
            // an exception gives false.
            if(!TableHelper.tableExists(db, "favorites"))
                return true;

            db.delete("favorites", String.format("%s = ?", "musictrackid"), new String[] { musicTrackId });
        }
        catch (Exception ex) {
            result = false;
        }
        finally {
            if(db != null)
                db.close();
        }

        return result;
    }

    public boolean isFavorite(String musicTrackId) {
        boolean result = false;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = this.getReadableDatabase();

            c = db.query("favorites", new String[] { "Count(*)" }, String.format("%s = ?", "musictrackid"), new String[] { musicTrackId }, null, null, null);

            // Count(*) always yields exactly one row, and the primary key keeps the count at 0 or
            // 1 for a given id.
            if(c.moveToFirst())
                result = c.getInt(0) > 0;
        }
        catch (Exception ex) {
            result = false;
        }
        finally {
            if(c != null)
                c.close();

            if(db != null)
                db.close();
        }

        return result;
    }
}
