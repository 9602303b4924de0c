/*
 * Caches one DJ message and its post time per music track id in the shared "cyvenix" database.
 * saveDjMessage first removes any existing row for the id through deleteDjMessage and then
 * inserts, so the table holds at most one message per track. getDjMessage turns the stored row
 * back into a CommentResponse. Each method opens and closes its own connection, so no handle is
 * held between calls, and failures come back as false or null rather than being thrown.
 */
package club.cyvenix.mobile.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import club.cyvenix.mobile.android.responses.CommentResponse;

/**
 * All three stores open the same "cyvenix" file at version 100, so SQLiteOpenHelper runs
 * onCreate only for whichever helper creates the file first. That is why each method checks for
 * its own table and creates it when needed.
 */
public class DjMessageStore extends SQLiteOpenHelper {

    public DjMessageStore(Context context) {
        super(context, "cyvenix", null, 100);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s INTEGER); ", "djmessages", "musictrackid", "djmessage", "postdatetime"));
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only this store's table is dropped. The three helpers share version 100, so during a
        // downgrade the helper that opens the file first runs its onDowngrade, and the file is
        // already at 100 when the others open it.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS djmessages");
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public boolean saveDjMessage(String musicTrackId, String djMessage, Long postDateTime) {
        if(musicTrackId == null || musicTrackId.isEmpty() || djMessage == null || djMessage.isEmpty())
            return false;

        boolean result = false;
        SQLiteDatabase db = null;

        // The delete opens and closes its own connection before this one opens. Without it, a
        // second save for the same id would break the primary key, insert would return -1 and the
        // method would return false.
        this.deleteDjMessage(musicTrackId);

        try {
            db = this.getWritableDatabase();

            if (!TableHelper.tableExists(db, "djmessages")) {
                this.onCreate(db);
            }

            ContentValues values = new ContentValues();
            values.put("musictrackid", musicTrackId);
            values.put("djmessage", djMessage);
            values.put("postdatetime", postDateTime);

            // insert reports failure, including a primary key conflict, as -1 rather than
            // throwing.
            if ((int) db.insert("djmessages", null, values) > -1)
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

    public CommentResponse getDjMessage(String musicTrackId) {
        CommentResponse result = null;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = this.getReadableDatabase();

            c = db.query("djmessages", new String[] { "djmessage", "postdatetime" }, String.format("%s = ?", "musictrackid"), new String[] { musicTrackId }, null, null, null);

            // There is no table check here: a missing table makes query throw, and the catch
            // returns null, the same result as an id with no row.
            if(c.moveToFirst())
                result = new CommentResponse(c.getString(0), c.getLong(1));
        }
        catch (Exception ex) {
            result = null;
        }
        finally {
            if(c != null)
                c.close();

            if(db != null)
                db.close();
        }

        return result;
    }

    public boolean deleteDjMessage(String musicTrackId) {
        boolean result = true;
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            if(!TableHelper.tableExists(db, "djmessages"))
                return true;

            db.delete("djmessages", String.format("%s = ?", "musictrackid"), new String[] { musicTrackId });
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
}
