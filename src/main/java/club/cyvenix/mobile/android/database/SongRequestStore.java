/*
 * Holds song requests queued on the device until they are sent. saveSongRequest inserts a row with
 * hassent 0 and a timestamp taken from Date. getPendingRequests reads every row still at 0 as a
 * map keyed by column name. markSent sets a row to 1 so later reads skip it, and deleteSongRequest
 * removes a row outright. Like the other stores, each call opens and closes its own connection and
 * turns errors into false or null.
 */
package club.cyvenix.mobile.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import club.cyvenix.mobile.android.objects.Date;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues song requests locally in the shared "cyvenix" file. hassent is 0 until markSent sets
 * it to 1, and getPendingRequests returns only rows still at 0.
 */
public class SongRequestStore extends SQLiteOpenHelper {

    public SongRequestStore(Context context) {
        super(context, "cyvenix", null, 100);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER); ",
                "songrequests", "requestid", "artistname", "titlename", "songurl", "message", "hassent", "datetime"));
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS songrequests");
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public boolean saveSongRequest(String requestId, String artistName, String titleName, String songUrl, String message) {
        // songUrl and message are optional: null values are stored as SQL NULL and come back as
        // null in getPendingRequests.
        if(requestId == null || requestId.isEmpty() || artistName == null || artistName.isEmpty() || titleName == null || titleName.isEmpty())
            return false;

        boolean result = false;
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            if (!TableHelper.tableExists(db, "songrequests")) {
                this.onCreate(db);
            }

            ContentValues values = new ContentValues();
            values.put("requestid", requestId);
            values.put("artistname", artistName);
            values.put("titlename", titleName);
            values.put("songurl", songUrl);
            values.put("message", message);
            values.put("hassent", 0);
            // The time is set here rather than by the caller, so every row carries the moment it
            // was queued.
            values.put("datetime", new Date().convertToIstanbul().toNumber(false));

            // A repeated requestId breaks the primary key, so insert returns -1 and the method
            // returns false without touching the existing row.
            if ((int) db.insert("songrequests", null, values) > -1)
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

    public Map<String, Object>[] getPendingRequests() {
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = this.getReadableDatabase();

            // The bound "0" is text, but SQLite applies the column's INTEGER affinity before
            // comparing, so it matches rows that hold the integer 0.
            c = db.query("songrequests", new String[] { "requestid", "artistname", "titlename", "songurl", "message", "datetime" }, String.format("%s = ?", "hassent"), new String[] { "0" }, null, null, null);

            // No ORDER BY is given, so rows come back in whatever order the query yields them.
            List<Map<String, Object>> results = new ArrayList<>();

            while(c.moveToNext()) {
                Map<String, Object> item = new HashMap<>();

                item.put("requestid", c.getString(0));
                item.put("artistname", c.getString(1));
                item.put("titlename", c.getString(2));
                item.put("songurl", c.getString(3));
                item.put("message", c.getString(4));
                item.put("datetime", c.getLong(5));

                results.add(item);
            }

            // When no rows are pending the result is an empty array. null comes only from the
            // catch, for example when the table does not exist yet because nothing has been saved.
            return results.toArray(new Map[results.size()]);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            if(c != null)
                c.close();

            if(db != null)
                db.close();
        }
    }

    public boolean markSent(String requestId) {
        if(requestId == null || requestId.isEmpty())
            return false;

        boolean result = false;
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            if (!TableHelper.tableExists(db, "songrequests")) {
                this.onCreate(db);
            }

            ContentValues values = new ContentValues();
            values.put("hassent", 1);

            // update returns the number of changed rows, so true means the statement ran. An
            // unknown requestId changes 0 rows and still gives true.
            if (db.update("songrequests", values, String.format("%s = ?", "requestid"), new String[] { requestId }) > -1)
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

    public boolean deleteSongRequest(String requestId) {
        boolean result = true;
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            // A missing table means there is nothing to delete, so this counts as success.
            if(!TableHelper.tableExists(db, "songrequests"))
                return true;

            db.delete("songrequests", String.format("%s = ?", "requestid"), new String[] { requestId });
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
