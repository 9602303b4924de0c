/*
 * Stores a day-by-day schedule of track plays in the broadcasts table of a SQLite file and answers
 * which tracks are playing now and which comes next. Each instance is bound to one day, normalized
 * in the constructor. Every per-day query and delete filters broadcastdate by that day's
 * toNumber(true) value, while playsecond counts seconds from the start of the day. Each public
 * method opens the helper's connection and closes it in its finally block, so no connection is
 * held between calls except by BroadcastCursor, which keeps one open from its construction until
 * its close. Rows are turned back into TrackInfo objects by column position.
 */
package club.cyvenix.mobile.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.TrackInfo;
import club.cyvenix.mobile.android.utils.CacheUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 播放信息数据库对象
 *
 */
public class BroadcastDatabase extends SQLiteOpenHelper {
    private Context context = null;
    private Date date = null;
    /**
     * Set only by importIfNeeded, so it stays false when the constructor is told to skip the
     * import check.
     */
    private boolean imported;
    /**
     * The one BroadcastCursor handed out by getBroadcastCursor; its close callback resets this to
     * null.
     */
    private BroadcastCursor iterator = null;

    /**
     * @param context 环境对象
     * @param date 播放日期
     * @param skipImportCheck 是否跳过导入检查
     */
    public BroadcastDatabase(Context context, Date date, boolean skipImportCheck) {
        // Shares the "cyvenix" file and version with ConfigDatabase, so SQLite calls onCreate
        // only for whichever helper opens it first. That is why every writer here checks
        // tableExists and creates the table itself.
        super(context, "cyvenix", null, 100);
        this.context = context;
        this.date = date;
        if (this.date == null) {
            this.date = new Date();
        }
        // Every per-day query keys on date.toNumber(true), so saved rows match this day only when
        // their TrackInfo dates give the same number.
        this.date.convertToIstanbul().truncateToDay();
        if (!skipImportCheck) {//检查导入选项是否跳过
            importIfNeeded();//检查并导入当前播放日期的数据
        }
    }

    /**
     * Keeps a day's rows only if they exist and CacheUtils.verifyCachedTracks reports success. If
     * there are no rows, the load returns false, or anything throws, imported stays false and the
     * whole day is deleted.
     */
    private void importIfNeeded() {
        imported = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();

            // 检查当前播放日期播放记录数
            cursor = db.query("broadcasts", new String[]{"Count(*)"}, String.format("%s = ?", "broadcastdate"), new String[]{String.valueOf(date.toNumber(true))}, null, null, null);
            //判断当前播放日期播放记录数>0
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                // Runs while this method's cursor and connection are still open; both are closed
                // in the finally block only after the check returns.
                imported = CacheUtils.verifyCachedTracks(context, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // 未导入时，清空对应播放日期数据
        if (!imported) {
            // Runs after the read connection is closed; deleteForDate opens and closes its own
            // writable connection.
            deleteForDate();
        }
    }

    /**
     * @param songid 歌曲ID
     * @return 指定歌曲的播放记录
     */
    public TrackInfo findByTrackId(String songid) {
        SQLiteDatabase db = null;
        TrackInfo info = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();

            // Newest play first: ordered by day, then by second, both descending. For example, a
            // track played on two days yields the row from the later day. Only that first row is
            // read.
            cursor = db.query("broadcasts", null, String.format("%s = ?", "musictrackid"), new String[]{songid}, null, null, String.format("%s DESC, %s DESC", "broadcastdate", "playsecond"));
            if (cursor.moveToNext()) {
                // Builds the result from column positions in onCreate order, with the play's own
                // date. Returns null when the track has no rows or the query fails.
                info = new TrackInfo(
                        cursor.getString(0),// musictrackid
                        cursor.getString(1),// tracktype
                        new Date(cursor.getLong(2)).markConverted(),// broadcastdate
                        cursor.getInt(3),// playsecond
                        cursor.getInt(4),// duration
                        cursor.getString(5),// transitiontype
                        cursor.getLong(6),// streamfilesize
                        cursor.getInt(7),// currentrating
                        cursor.getInt(8),// userrating
                        "00000000-0000-0000-0000-000000000000",
                        cursor.getInt(9)); // incloud
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return info;
    }
    //db初始化是否导入数据的标志位，true：导入成功
    public boolean isImported() {
        return this.imported;
    }

    /**
     * @param broadcasts 一天的播放列表
     * @return db保存播放列表的结果
     */
    public boolean saveBroadcasts(TrackInfo[] broadcasts) {
        // A null array returns false without opening the database. An empty array still opens it,
        // creates the table if needed, commits an empty transaction and returns true.
        boolean result = false;

        if (broadcasts != null) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                if (!TableHelper.tableExists(db, "broadcasts")) {
                    onCreate(db);//创建db
                }

                try {
                    // The table has no unique constraint, so saving the same plays twice stores
                    // them twice.
                    db.beginTransaction();

                    for (int i = 0; i < broadcasts.length; i++) {
                        TrackInfo info = broadcasts[i];
                        ContentValues values = new ContentValues();
                        // Readers rebuild TrackInfo by position, so this mapping, onCreate and
                        // every reader must stay in step.
                        values.put("musictrackid", info.getId());
                        values.put("tracktype", info.getKind().toString());
                        values.put("broadcastdate", info.getDate().toNumber(true));
                        values.put("playsecond", info.getStartOffset());
                        values.put("duration", info.getDuration());
                        values.put("transitiontype", info.getTransition().toString());
                        values.put("streamfilesize", info.getDownloadSize());
                        values.put("currentrating", info.getCurrentRating());
                        values.put("userrating", info.getUserRating());
                        values.put("incloud", info.isInCloud() ? 1 : 0);
                        // insert returns -1 on failure, or the new row id otherwise.
                        if ((int) db.insert("broadcasts", null, values) == -1) {
                            // Throwing skips setTransactionSuccessful, so endTransaction rolls
                            // back every row of this call and the outer catch leaves result false.
                            throw new Exception();
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Reached only when the inner block finishes without throwing, that is, after a
                // committed transaction.
                result = true;
            } catch (Exception e) {

            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }

        return result;
    }

    public Date getDate() {
        // The normalized day set in the constructor, not the day that was passed in.
        return this.date;
    }

    /**
     * @return 数据库中所有导入的播放记录所对应的日期
     */
    public Date[] getBroadcastDates() {
        SQLiteDatabase db = null;
        ArrayList<Date> dates = new ArrayList<Date>();
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            // Grouping by broadcastdate yields one row per stored day, in ascending order. If the
            // table is missing, the exception is caught and an empty array is returned.
            cursor = db.query("broadcasts", new String[]{"broadcastdate"}, null, null, "broadcastdate", null, String.format("%s ASC", "broadcastdate"));
            while (cursor.moveToNext()) {
                dates.add(new Date(cursor.getLong(0)).markConverted());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return dates.toArray(new Date[dates.size()]);
    }

    /**
     * Synchronized with getNextBroadcast: the service calls both from several threads, and each
     * call closes the helper's one shared connection when it is done.
     *
     * @return 当前日期播放记录
     */
    public synchronized TrackInfo[] getBroadcastsOfDay() {
        ArrayList<TrackInfo> broadcasts = new ArrayList<TrackInfo>();
        SQLiteDatabase db = null;

        // now has this instance's day with the current time of day.
        Date now = new Date(date);//初始化日期
        now.setTimeOfDayToNow();//当前时间的时、分、秒
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now.getValue());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Seconds since midnight of now in the Calendar's default time zone. For example, 14:30:05
        // gives 14*3600 + 30*60 + 5 = 52205.
        long secondsOfNow = (now.getValue().getTime() - calendar.getTime().getTime()) / 1000;

        Cursor cursor = null;
        try {
            db = getReadableDatabase();

            // 查询前5条当前日期播放记录
            cursor = db.query("broadcasts", null, String.format("%s = ? and %s <= ?", "broadcastdate", "playsecond"), new String[]{String.valueOf(date.toNumber(true)), String.valueOf(secondsOfNow)}, null, null, String.format("%s DESC", "playsecond"), "5");
            while (cursor.moveToNext()) {
                //查询结果
                TrackInfo info = new TrackInfo(
                        cursor.getString(0),// musictrackid
                        cursor.getString(1),// tracktype
                        new Date(cursor.getLong(2)).markConverted(),// broadcastdate
                        cursor.getInt(3),// playsecond
                        cursor.getInt(4),// duration
                        cursor.getString(5),// transitiontype
                        cursor.getLong(6),// streamfilesize
                        cursor.getInt(7),// currentrating
                        cursor.getInt(8),// userrating
                        "00000000-0000-0000-0000-000000000000",
                        cursor.getInt(9)); // incloud
                //当前时间在查询结果的播放时间之间
                if (info.getStartTime().getValue().compareTo(now.getValue()) <= 0 && now.getValue().compareTo(info.getEndTime().getValue()) < 0) {
                    // Inserting at the front reverses the cursor's descending order, so the result
                    // is sorted by ascending playsecond. For example, rows read as 300 then 280
                    // give [280, 300].
                    broadcasts.add(0, info);
                    continue;//继续下一条记录
                }
                // The scan stops at the first row that does not cover now; older rows are not
                // checked.
                break;
            }

            //当前时间不在任何查询结果的播放时间之间
            if (broadcasts.size() == 0) {
                // Closed before the reassignment, because the finally block closes only the cursor
                // the variable holds at the end.
                cursor.close();
                // 查询当前日期之前的最后一条播放记录
                cursor = db.query("broadcasts", null, String.format("%s < ?", "broadcastdate"), new String[]{String.valueOf(date.toNumber(true))}, null, null, String.format("%s DESC, %s DESC", "broadcastdate", "playsecond"), "1");
                if (cursor.moveToFirst()) {
                    //查询结果
                    TrackInfo info = new TrackInfo(
                            cursor.getString(0),// musictrackid
                            cursor.getString(1),// tracktype
                            new Date(cursor.getLong(2)).markConverted(),// broadcastdate
                            cursor.getInt(3),// playsecond
                            cursor.getInt(4),// duration
                            cursor.getString(5),// transitiontype
                            cursor.getLong(6),// streamfilesize
                            cursor.getInt(7),// currentrating
                            cursor.getInt(8),// userrating
                            "00000000-0000-0000-0000-000000000000",
                            cursor.getInt(9)); // incloud
                    //当前时间在查询结果的播放时间之间
                    if (info.getStartTime().getValue().compareTo(now.getValue()) <= 0 && now.getValue().compareTo(info.getEndTime().getValue()) < 0) {
                        broadcasts.add(0, info);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // Returns null rather than an empty array when nothing covers now.
        return broadcasts.size() == 0 ? null : broadcasts.toArray(new TrackInfo[broadcasts.size()]);
    }

    /**
     * @return 当前播放的下一条音乐
     */
    public synchronized TrackInfo getNextBroadcast() {
        SQLiteDatabase db = null;
        TrackInfo info = null;
        Cursor cursor = null;

        Date now = new Date(date);//date
        now.setTimeOfDayToNow();//hours,minutes,seconds
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now.getValue());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Computed the same way as in getBroadcastsOfDay.
        long secondsOfNow = (now.getValue().getTime() - calendar.getTime().getTime()) / 1000;

        try {
            db = getReadableDatabase();

            // 查询当前播放的下一条音乐
            cursor = db.query("broadcasts", null, String.format("(%s = ? and %s > ?) or (%s > ? and %s >= 0)", "broadcastdate", "playsecond", "broadcastdate", "playsecond"), new String[]{String.valueOf(date.toNumber(true)), String.valueOf(secondsOfNow), String.valueOf(date.toNumber(true))}, null, null, String.format("%s ASC, %s ASC", "broadcastdate", "playsecond"), "1");
            if (cursor.moveToFirst()) {
                //查询结果
                info = new TrackInfo(
                        cursor.getString(0),// musictrackid
                        cursor.getString(1),// tracktype
                        new Date(cursor.getLong(2)).markConverted(),// broadcastdate
                        cursor.getInt(3),// playsecond
                        cursor.getInt(4),// duration
                        cursor.getString(5),// transitiontype
                        cursor.getLong(6),// streamfilesize
                        cursor.getInt(7),// currentrating
                        cursor.getInt(8),// userrating
                        "00000000-0000-0000-0000-000000000000",
                        cursor.getInt(9));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return info;
    }

    /**
     * @return 删除指定日期的播放数据
     */
    public boolean deleteForDate() {
        boolean delete = false;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            // A missing table is not an error here: the method still returns true.
            if (TableHelper.tableExists(db, "broadcasts")) {
                //删除播放列表
                db.delete("broadcasts", String.format("%s = ?", "broadcastdate"), new String[]{String.valueOf(date.toNumber(true))});
            }
            delete = true;
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }

        return delete;
    }

    /**
     * 清空所有播放数据
     */
    public void deleteAll() {
        SQLiteDatabase db = null;
        try {
            // Failures are only printed; unlike deleteForDate, the caller gets no result.
            db = getWritableDatabase();

            if (TableHelper.tableExists(db, "broadcasts")) {
                //删除播放列表表格元组
                db.delete("broadcasts", null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public BroadcastCursor getBroadcastCursor() {
        // Only one cursor is created per helper until that cursor's close runs the callback below.
        if (this.iterator == null) {
            this.iterator = new BroadcastCursor(new Runnable() {
                @Override
                public void run() {
                    // Clears the cache so the next getBroadcastCursor call opens a new connection
                    // instead of returning a closed cursor.
                    iterator = null;
                }
            });
        }

        return this.iterator;
    }

    /**
     * 播放记录游标类
     */
    public class BroadcastCursor {
        /**
         * Opened in the constructor and held until close, unlike the helper's other methods, which
         * close their connection before returning.
         */
        private SQLiteDatabase db = null;
        private Cursor cursor = null;
        private Runnable onClose = null;

        public BroadcastCursor(Runnable onClose) {
            this.onClose = onClose;
            db = getReadableDatabase();
        }
        public TrackInfo nextBroadcast() {
            TrackInfo info = null;

            // With no earlier loadFromSecond call, the first call loads the whole day from second
            // 0.
            if (cursor == null) {
                loadFromSecond(0);
            }

            // Returns null once the loaded rows are used up; calling loadFromSecond again restarts
            // the sequence.
            if (cursor.moveToNext()) {
                info = new TrackInfo(
                        cursor.getString(0),
                        cursor.getString(1),
                        new Date(cursor.getLong(2)).markConverted(),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getString(5),
                        cursor.getLong(6),
                        cursor.getInt(7),
                        cursor.getInt(8),
                        "00000000-0000-0000-0000-000000000000",
                        cursor.getInt(9));
            }

            return info;
        }

        // 获取当前日期从指定秒数开始的播放列表
        public void loadFromSecond(int second) {
            // Ascending by playsecond. The previous cursor, if any, is closed and replaced.
            if (cursor != null) {
                cursor.close();
            }
            // The bound is inclusive, so a play that starts exactly at second is included, unlike
            // the strict comparison in getNextBroadcast.
            cursor = db.query("broadcasts", null, String.format("%s = ? and %s >= ?", "broadcastdate", "playsecond"), new String[]{String.valueOf(date.toNumber(true)), String.valueOf(second)}, null, null, String.format("%s ASC", "playsecond"));
        }

        public void close() {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }

            if (onClose != null) {
                // Lets the owning helper forget this cursor.
                onClose.run();
            }
        }
    }

    /**
     * 第一次创建数据库，创建数据库表格
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here sets the positions 0 to 9 that every reader uses to rebuild a
        // TrackInfo.
        db.execSQL(String.format("CREATE TABLE %s (" +
            "%s TEXT," +
            "%s TEXT," +
            "%s INTEGER," +
            "%s INTEGER," +
            "%s INTEGER," +
            "%s TEXT," +
            "%s INTEGER," +
            "%s INTEGER," +
            "%s INTEGER," +
            "%s INTEGER); CREATE INDEX broadcast_idx ON %s (%s, %s);",
                "broadcasts",
                "musictrackid",
                "tracktype",
                "broadcastdate",
                "playsecond",
                "duration",
                "transitiontype",
                "streamfilesize",
                "currentrating",
                "userrating",
                "incloud",
                "broadcasts", "broadcastdate", "playsecond"));
    }

    /**
     * Does nothing, so raising the version keeps the existing schema and rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards every stored play. Like onCreate, this runs only for whichever helper opens the
        // shared file first after the version drops, so the other helper's table is left as it
        // was.
        db.execSQL("DROP TABLE IF EXISTS broadcasts");
        onCreate(db);
    }
}
